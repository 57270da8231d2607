/*
 * Drives the Sorgenti tab under Robolectric through each way a source enters, changes and leaves
 * the library. It covers adding a remote list, refusing non-web URLs, importing a local file via a
 * VIEW intent, the demo list, a single channel with headers, editing, toggling, refreshing,
 * deleting and the global cookie. Most steps wait for the channel-count text, then read
 * scenario.vm's sources and channels to confirm what the screen shows.
 */
package it.galtaro.minitv

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import it.galtaro.minitv.data.PlaylistSourceType
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Sorgenti tab: adding, importing, editing, switching, refreshing and deleting sources. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SourcesUiTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun addRemotePlaylistByUrl() = Server().use { server ->
        val url = server.serve("/list.m3u", M3U)
        launch().use {
            compose.openSourcesAndAdd("Playlist da URL")
            compose.field("URL playlist").performTextInput(url)
            compose.click("Aggiungi")
            // The served list holds two channels, shown as the count once the add completes.
            compose.waitForText("2 canali")
            compose.tab("TV")
            compose.waitForTile("Rai News")
        }
    }

    @Test fun aUrlThatIsNotWebCannotBeAdded() {
        launch().use {
            compose.openSourcesAndAdd("Playlist da URL")
            compose.field("URL playlist").performTextInput("ftp://127.0.0.1/list.m3u")
            // hasClickAction picks the button among nodes with the same text. An ftp URL keeps
            // that button disabled.
            compose.onNode(hasText("Aggiungi") and androidx.compose.ui.test.hasClickAction()).assertIsNotEnabled()
        }
    }

    @Test fun importAFileFromAViewIntentThenAgainReusesTheSource() {
        val file = File(app.cacheDir, "lista.m3u").apply { writeText(M3U) }
        val view = Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        launch(view).use { scenario ->
            compose.tab("Sorgenti")
            compose.waitForText("2 canali")
            val vm = scenario.vm
            val source = vm.sources.single()
            // A local file becomes a LOCAL_M3U source titled after the file name without its
            // extension.
            assertEquals(PlaylistSourceType.LOCAL_M3U to "lista", source.type to source.title)
            // After a third entry is appended, delivering the same intent again must re-read the
            // file into the existing source instead of adding a second one.
            file.appendText("#EXTINF:-1,Terzo\nhttp://127.0.0.1:9/terzo.m3u8\n")
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, view) }
            compose.waitForText("3 canali")
            assertEquals(listOf(source.id), vm.sources.map { it.id })
        }
    }

    @Test fun importDemoPlaylist() {
        launch().use {
            compose.openSourcesAndAdd("Playlist demo")
            compose.waitForText("Playlist Demo")
            compose.waitForText("3 canali")
            compose.tab("Radio")
            compose.waitForTile("BipBop Audio")
        }
    }

    @Test fun addSingleChannelWithHeaders() {
        launch().use { scenario ->
            compose.openSourcesAndAdd("Canale singolo")
            compose.field("Nome").performTextInput("Canale Uno")
            compose.field("URL stream").performTextInput("http://127.0.0.1:9/uno.m3u8")
            // The header field is scrolled into view before typing. Only Referer is expected to
            // survive; X-Altro is dropped.
            compose.field("Intestazioni HTTP").performScrollTo().performTextInput("Referer: http://127.0.0.1:9/\nX-Altro: no")
            compose.click("Aggiungi")
            compose.waitForText("Canale singolo")
            // The channel list fills asynchronously, so the test waits before reading it.
            compose.waitUntil { scenario.vm.channels.isNotEmpty() }
            val channel = scenario.vm.channels.single()
            assertEquals("Canale Uno", channel.name)
            assertEquals(mapOf("Referer" to "http://127.0.0.1:9/"), channel.httpHeaders)
        }
    }

    @Test fun editSwitchRefreshAndDeleteASource() = Server().use { server ->
        seedLibrary(channel("Vecchio", "News"), url = server.serve("/list.m3u", M3U))
        launch().use { scenario ->
            compose.waitForTile("Vecchio")
            compose.tab("Sorgenti")
            compose.onNodeWithContentDescription("Aggiorna").performClick()
            compose.waitForText("2 canali")
            // One refresh makes exactly one request, replacing the seeded Vecchio with the served
            // two channels.
            assertEquals(1, server.requests.size)

            compose.onNodeWithContentDescription("Modifica").performClick()
            compose.field("Titolo").performTextReplacement("Mia lista")
            compose.click("Salva")
            compose.waitForText("Mia lista")

            compose.onNodeWithContentDescription("Modifica").performClick()
            compose.field("URL playlist").performTextReplacement("non un url")
            compose.click("Salva")
            // An invalid playlist URL is refused with a message at save time.
            compose.waitForText("Inserisci un URL playlist valido.")

            // The first toggle disables the source and empties the channels. The second re-enables
            // it and reloads both, within up to 10 seconds.
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            compose.waitUntil { scenario.vm.channels.isEmpty() }
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            compose.waitUntil(10_000) { scenario.vm.channels.size == 2 }

            compose.onNodeWithContentDescription("Elimina").performClick()
            // The row's Elimina icon opens a confirmation whose button has the same text, and
            // deleting leaves no sources or channels.
            compose.click("Elimina")
            compose.waitUntil { compose.onAllNodesWithContentDescription("Elimina").fetchSemanticsNodes().isEmpty() }
            assertTrue(scenario.vm.sources.isEmpty() && scenario.vm.channels.isEmpty())
        }
    }

    @Test fun globalCookieIsSentAndTheGuideOpens() = Server().use { server ->
        seedLibrary(channel("Rai News", "News"), url = server.serve("/list.m3u", M3U))
        launch().use {
            compose.tab("Sorgenti")
            compose.field("Cookie globale").performTextInput("sessione=42")
            compose.onNodeWithContentDescription("Aggiorna").performClick()
            compose.waitForText("2 canali")
            // The cookie typed in the tab is sent as the Cookie header of the single refresh
            // request.
            assertEquals("sessione=42", server.requests.single().getHeader("Cookie"))
            compose.onNode(hasText("Guida a M3U e licenze") and androidx.compose.ui.test.hasClickAction()).performScrollTo().performClick()
            // The guide's text must contain #EXTM3U once opened.
            compose.waitForText("#EXTM3U", substring = true)
        }
    }
}
