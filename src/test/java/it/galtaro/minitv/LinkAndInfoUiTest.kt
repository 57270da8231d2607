/*
 * Drives the deep-link flow and the Info tab's update check under Robolectric, with a mock server
 * acting as both playlist host and update feed. Before each test the update URL property points at
 * that server; afterwards the property is cleared and the server closed. The messages treat the
 * installed version as 2.0, which is what makes feed versions 2 and 3 read as current and newer.
 */
package it.galtaro.minitv

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.galtaro.minitv.data.UpdateChecker
import java.net.URLEncoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The minitv: deep link and the update check of the Info tab. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LinkAndInfoUiTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = Server()

    @Before fun pointAtServer() { System.setProperty("minitv.updateUrl", server.url("/android.json")) }
    @After fun stop() { System.clearProperty("minitv.updateUrl"); server.close() }

    /**
     * The target is URL-encoded once into the url parameter.
     */
    private fun link(url: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("minitv:open?url=" + URLEncoder.encode(url, "UTF-8")))

    /**
     * A null min is written as JSON null.
     */
    private fun update(code: Int, min: Int? = null) = server.serve(
        "/android.json",
        """{"versionCode": $code, "versionName": "$code.0", "minVersionCode": $min, "apkUrl": "http://127.0.0.1:9/a.apk", "notes": ["Novità"]}""",
    )

    @Test fun deepLinkAsksThenAddsThePlaylist() {
        val url = server.serve("/list.m3u", M3U)
        launch(link(url)).use {
            // The link first opens a confirmation showing the URL, and nothing is added until
            // Aggiungi is pressed.
            compose.waitForText("Aggiungi playlist")
            compose.waitForText(url)
            compose.click("Aggiungi")
            compose.waitForTile("Rai News")
        }
    }

    @Test fun deepLinkRefusesABadOrKnownLink() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("minitv:open?url=ftp%3A%2F%2Fx"))).use {
            compose.waitForText("Link non valido")
            compose.waitForText("Link non valido. Assicurati che l'URL sia http/https e correttamente codificato.")
        }
        val url = server.url("/list.m3u")
        // A source already seeded with this URL makes the same link report a duplicate.
        seedLibrary(url = url)
        launch(link(url)).use {
            compose.waitForText("Questa playlist è già presente.")
        }
    }

    @Test fun manualCheckShowsTheUpdateAndSkipSilencesOnlyTheAutomaticCheck() {
        update(3)
        launch().use {
            compose.tab("Info")
            compose.click("Controlla aggiornamenti")
            compose.waitForText("MiniTV 3.0 è pronta (hai la 2.0).")
            compose.waitForText("• Novità")
            compose.click("Non mostrare più")
            compose.waitUntil { !compose.exists("Non mostrare più") }
        }
        assertEquals(3, UpdateChecker.skippedVersion(app))
        // Clearing the last-check time makes the automatic check run again on the next launch.
        app.getSharedPreferences("minitv_prefs", 0).edit().remove("update_last_check").commit()
        launch(autoUpdate = true).use {
            // Two requests mean the automatic check has also reached the feed, so the absent
            // dialog shows that the skip silenced it.
            compose.waitUntil(5_000) { server.requests.size == 2 }
            compose.waitForIdle()
            assertFalse(compose.exists("Aggiornamento"))
        }
        // With minVersionCode 3 the update is required: the dialog returns despite the skip and
        // offers neither postponing nor skipping.
        update(3, min = 3)
        app.getSharedPreferences("minitv_prefs", 0).edit().remove("update_last_check").commit()
        launch(autoUpdate = true).use {
            compose.waitForText("Aggiornamento")
            assertFalse(compose.exists("Più tardi") || compose.exists("Non mostrare più"))
        }
    }

    @Test fun upToDateServerDownAndTheStartSwitch() {
        update(2)
        launch(autoUpdate = true).use {
            compose.tab("Info")
            compose.click("Controlla aggiornamenti")
            compose.waitForText("L'app è aggiornata (versione 2.0).")
            // With the server closed, the next manual check reports its failure.
            server.close()
            compose.click("Controlla aggiornamenti")
            compose.waitForText("Impossibile controllare gli aggiornamenti:", substring = true)
            // onNode needs a single match, so this is the tab's only toggle. Turning it off
            // disables the automatic check and makes it not due.
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil { !UpdateChecker.autoCheck(app) }
            assertFalse(UpdateChecker.isDue(app))
        }
    }
}
