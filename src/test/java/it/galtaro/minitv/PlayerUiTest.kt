/*
 * Drives playback from the channel grid under Robolectric. It covers header-profile retries
 * against a mock server, the readable error, fullscreen and picture-in-picture, the radio surface,
 * handing Dailymotion links to a browser and the missing Cast button. Assertions read
 * PlaybackManager.state and the shadow application's started and stopped services, so they check
 * the shared player state as well as the screen.
 */
package it.galtaro.minitv

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.galtaro.minitv.data.HttpProfiles
import it.galtaro.minitv.player.PlaybackManager
import it.galtaro.minitv.player.PlaybackService
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The player: header profiles in turn, the readable error, radio, Dailymotion, back, and Cast. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerUiTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The stream path has no route, which the error text reports as 404.
     */
    @Test fun playTriesEachHeaderProfileThenShowsAReadableErrorAndBackStops() = Server().use { server ->
        val stream = server.url("/live/stream.m3u8")
        seedLibrary(channel("Rai News", "News", stream))
        launch().use { scenario ->
            compose.waitForTile("Rai News")
            compose.onNodeWithContentDescription("Rai News").performClick()
            compose.waitForText("Rai News")
            // The channel id is the stream URL, and it is set as soon as the tile is tapped, along
            // with starting PlaybackService.
            assertEquals(stream, PlaybackManager.state.value.channelId)
            assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            compose.waitForText("[Riproduzione] Canale non trovato (404).")
            // The seeded channel has no headers of its own, so only the two fixed profiles are
            // tried, in order, before the error appears.
            val agents = server.requests.map { it.getHeader("User-Agent") }.distinct()
            assertEquals(listOf(HttpProfiles.SAFARI_UA, HttpProfiles.VLC_UA), agents)
            compose.onNodeWithContentDescription("Schermo pieno").performClick()
            // In fullscreen the back control is hidden.
            assertTrue(compose.onAllNodesWithContentDescription("Indietro").fetchSemanticsNodes().isEmpty())
            compose.onNodeWithContentDescription("Esci da schermo pieno").performClick()
            compose.onNodeWithContentDescription("Picture in Picture").performClick()
            scenario.onActivity { assertTrue(it.isInPictureInPictureMode) }
            compose.onNodeWithContentDescription("Indietro").performClick()
            compose.waitForTile("Rai News")
            // Back clears the current channel and stops the service started above.
            assertNull(PlaybackManager.state.value.channelId)
            assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
    }

    @Test fun radioShowsThePlayPauseSurface() = Server().use { server ->
        server.routes["/radio.mp3"] = MockResponse().setResponseCode(404)
        seedLibrary(channel("Radio Uno", "Radio", server.url("/radio.mp3")))
        launch().use {
            compose.tab("Radio")
            compose.waitForTile("Radio Uno")
            compose.onNodeWithContentDescription("Radio Uno").performClick()
            // The failing 404 stream may leave either control showing, so the wait accepts Play or
            // Pause.
            compose.waitUntil {
                compose.onAllNodesWithContentDescription("Riproduci").fetchSemanticsNodes().isNotEmpty() ||
                    compose.onAllNodesWithContentDescription("Pausa").fetchSemanticsNodes().isNotEmpty()
            }
            // An audio-only channel gets no fullscreen button.
            assertFalse(compose.onAllNodesWithContentDescription("Schermo pieno").fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test fun dailymotionOpensInTheBrowser() {
        // The _titolo suffix is dropped from the id, so the browser receives the geo player URL
        // for x7abc.
        seedLibrary(channel("Dm", "News", "https://www.dailymotion.com/video/x7abc_titolo"))
        launch().use { scenario ->
            compose.waitForTile("Dm")
            compose.onNodeWithContentDescription("Dm").performClick()
            compose.waitForText("Apri il video")
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("https://geo.dailymotion.com/player.html?video=x7abc", started.dataString)
            }
        }
    }

    @Test fun withoutPlayServicesCastStaysLocal() {
        seedLibrary(channel("Rai News", "News"))
        launch().use {
            compose.waitForTile("Rai News")
            compose.onNodeWithContentDescription("Rai News").performClick()
            compose.waitForText("Rai News")
            // Without a Cast context the state never becomes cast-ready and no cast button is
            // offered.
            assertFalse(PlaybackManager.state.value.castReady)
            assertNull(PlaybackManager.currentCastContext())
            assertTrue(compose.onAllNodesWithContentDescription("Trasmetti su un dispositivo").fetchSemanticsNodes().isEmpty())
        }
    }
}
