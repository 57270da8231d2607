/*
 * Shared helpers for the Robolectric and Compose tests: a local HTTP server that serves bodies per
 * path, a sample M3U playlist, a way to seed the saved library, a launcher for MainActivity, and
 * wait and lookup shortcuts. A test usually seeds or serves data first, then calls launch, then
 * drives the UI through the ComposeTestRule extensions or polls view model state with until.
 * Server routes and the recorded requests are shared between the test thread and the server
 * thread.
 */
package it.galtaro.minitv

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.Library
import it.galtaro.minitv.data.LibraryStore
import it.galtaro.minitv.data.PlaylistSource
import it.galtaro.minitv.data.PlaylistSourceType
import it.galtaro.minitv.data.UpdateChecker
import it.galtaro.minitv.viewmodel.PlaylistViewModel
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * A getter rather than a stored value, so each call returns the Application of the test that is
 * running now.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** A server on 127.0.0.1 that answers each path with the body (or status) set for it. */
class Server : AutoCloseable {
    // Keyed by the full request path, query included; a test can swap an entry between requests,
    // as the failed-reload test does.
    val routes = HashMap<String, MockResponse>()
    // The dispatcher adds to this on the server's thread while tests read it, so a list with safe
    // concurrent iteration is used.
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // Any path with no route set gets a 404 instead of an exception.
                return routes[request.path] ?: MockResponse().setResponseCode(404)
            }
        }
        // Started inside apply, so url() works as soon as the object exists.
        start()
    }

    fun url(path: String): String = web.url(path).toString()
    fun serve(path: String, body: String): String {
        routes[path] = MockResponse().setBody(body)
        return url(path)
    }
    override fun close() = web.shutdown()
}

/**
 * Two channels in two groups, one name with an accented letter; the stream URLs are never fetched
 * by these helpers.
 */
const val M3U = "#EXTM3U\n" +
    "#EXTINF:-1 group-title=\"News\",Rai News\nhttp://127.0.0.1:9/news.m3u8\n" +
    "#EXTINF:-1 group-title=\"Sport\",Città Sport\nhttp://127.0.0.1:9/sport.m3u8\n"

fun channel(name: String, group: String, url: String = "http://127.0.0.1:9/${name.replace(' ', '_')}.m3u8") =
    Channel(name = name, group = group, streamUrl = url)

/** Writes files/MiniTV/library.json with one active source holding [channels]. */
fun seedLibrary(vararg channels: Channel, url: String = "http://127.0.0.1:9/list.m3u"): PlaylistSource {
    val source = PlaylistSource(id = "s1", title = "Lista", type = PlaylistSourceType.REMOTE_M3U, url = url)
    // One source, its channel list indexed under the same id "s1", and "s1" marked active.
    LibraryStore(app).save(Library(listOf(source), mapOf("s1" to channels.toList()), setOf("s1")))
    return source
}

/** Starts MainActivity as a launcher (or with [intent]); the automatic update check is off. */
fun launch(intent: Intent? = null, autoUpdate: Boolean = false): ActivityScenario<MainActivity> {
    // Set before the activity starts, so the value is already stored when it is read.
    UpdateChecker.setAutoCheck(app, autoUpdate)
    // Robolectric makes a new Application for each test, while this factory keeps the first one.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    // setClass sends any given intent to MainActivity while keeping its action and extras.
    val start = (intent ?: Intent(Intent.ACTION_MAIN)).setClass(app, MainActivity::class.java)
    return ActivityScenario.launch(start)
}

val ActivityScenario<MainActivity>.vm: PlaylistViewModel
    get() {
        var vm: PlaylistViewModel? = null
        // onActivity runs the block on the main thread before returning, so vm is set when the
        // getter returns; the provider returns the activity's existing instance.
        onActivity { vm = ViewModelProvider(it)[PlaylistViewModel::class.java] }
        return vm!!
    }

/**
 * Polls for up to 10 seconds; with substring true a partial match is enough.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Channel tiles are found by content description, not by visible text.
 */
fun ComposeTestRule.waitForTile(name: String) =
    waitUntil(10_000) { onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.exists(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/**
 * onNode needs exactly one clickable node with this text, otherwise the action fails.
 */
fun ComposeTestRule.click(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

/**
 * Matches the editable node whose text includes the label.
 */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/** Selects a tab of the bottom bar. */
fun ComposeTestRule.tab(label: String) = onNode(isSelectable() and hasText(label)).performClick()

fun ComposeTestRule.openSourcesAndAdd(choice: String) {
    // Goes to the sources tab, opens the add menu, then picks the given entry, in that order.
    tab("Sorgenti")
    click("Aggiungi sorgente")
    click(choice)
}

/** Runs the main looper until [condition] holds (view model work outside Compose). */
fun until(condition: () -> Boolean) {
    // 400 rounds with 25 ms sleeps give about ten seconds before failing.
    repeat(400) {
        // Runs the work queued on the main looper, so view model updates posted there are applied
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("condition not met in time")
}
