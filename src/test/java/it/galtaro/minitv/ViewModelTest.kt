/*
 * Drives PlaylistViewModel directly, without UI, against a local server, local files and the saved
 * library. Each test builds a view model, waits for its first load, calls one action and polls
 * with until, because the work finishes asynchronously and the state is read only after idling the
 * main looper. The tests cover remote M3U and JSON sources, errors from invalid playlists, HTTP
 * failures or a broken library file, imported files and their copies, clearing everything, and
 * editing a single channel's headers.
 */
package it.galtaro.minitv

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.galtaro.minitv.data.LibraryStore
import it.galtaro.minitv.data.PlaylistSourceType
import it.galtaro.minitv.viewmodel.PlaylistViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The view model's flows over the data layer, as the screens call them. */
@RunWith(AndroidJUnit4::class)
class ViewModelTest {
    /**
     * The trailing commas and the second entry with no group are part of the input; the first test
     * expects both entries to load.
     */
    private val json = """[{"name": "Uno", "url": "http://127.0.0.1:9/uno.m3u8", "group": "Radio"},
        {"name": "Due", "url": "http://127.0.0.1:9/due.m3u8",},]"""

    /**
     * Waits for the initial library load, so later actions don't race with it.
     */
    private fun loadedViewModel() = PlaylistViewModel(app).also { vm -> until { !vm.isLoading } }

    @Test fun remoteM3uAndJsonLoadAndTheLibrarySurvivesANewViewModel() = Server().use { server ->
        val vm = loadedViewModel()
        vm.addPlaylistUrl(null, server.serve("/list.m3u", M3U))
        vm.addPlaylistUrl("Json", server.serve("/list.json", json))
        // Four channels means both sources loaded: two from the M3U playlist and two from the JSON
        // list.
        until { vm.channels.size == 4 && !vm.isLoading }
        assertEquals(listOf(PlaylistSourceType.REMOTE_M3U, PlaylistSourceType.REMOTE_JSON), vm.sources.map { it.type })
        // Also waits for the saved file, because saving can finish after the in-memory state; the
        // fresh view model then reads the same channels and active ids.
        until { LibraryStore(app).load().channelsIndex.values.sumOf { it.size } == 4 }
        val again = loadedViewModel()
        assertEquals(vm.channels, again.channels)
        assertEquals(vm.activeSourceIds, again.activeSourceIds)
    }

    @Test fun aPlaylistWithOnlyInvalidLinesReportsNessunCanaleValido() = Server().use { server ->
        val vm = loadedViewModel()
        vm.addPlaylistUrl(null, server.serve("/bad.m3u", "#EXTM3U\n#EXTINF:-1,Rotto\nnon un url\n"))
        // A status set on the first source means the import finished, even though it failed.
        until { vm.sources.firstOrNull()?.lastStatus != null }
        val status = vm.sources.single().lastStatus!!
        assertTrue(status.isError)
        // The message counts the skipped entries and names each one by index and title, with the
        // reason and the bad value.
        assertEquals("Nessun canale valido: 1 voci scartate. voce 1 (Rotto): URL non valido (non un url)", status.message)
    }

    @Test fun aFailedReloadKeepsTheEarlierChannels() = Server().use { server ->
        val vm = loadedViewModel()
        vm.addPlaylistUrl("Lista", server.serve("/list.m3u", M3U))
        until { vm.channels.size == 2 && !vm.isLoading }
        // The reload now gets HTTP 500 on the same path.
        server.routes["/list.m3u"] = MockResponse().setResponseCode(500)
        vm.refreshActiveSources()
        // Two recorded requests prove the reload actually reached the server.
        until { server.requests.size == 2 && !vm.isLoading }
        assertEquals(2, vm.channels.size)
        assertEquals("Errore su «Lista»: Il server ha risposto con errore HTTP 500.", vm.errorMessage)
        // The status still counts the two channels from the last successful load.
        assertEquals(2, vm.sources.single().lastStatus!!.channelCount)
    }

    @Test fun reimportingAFileReusesItsSourceAndDeletingRemovesTheCopy() {
        val picked = Uri.fromFile(File(app.cacheDir, "mia.m3u").apply { writeText(M3U) })
        val vm = loadedViewModel()
        vm.importLocalPlaylist(picked)
        until { vm.channels.size == 2 && !vm.isLoading }
        // The same URI again, with a new title, updates the existing source instead of adding a
        // second one.
        vm.importLocalPlaylist(picked, "Rinominata")
        until { vm.sources.single().title == "Rinominata" && !vm.isLoading }
        val copy = File(vm.sources.single().url!!)
        // The source's url holds the path of a private copy in an ImportedPlaylists folder, not
        // the picked file.
        assertTrue(copy.exists() && copy.parentFile!!.name == "ImportedPlaylists")
        vm.deleteSource(vm.sources.single().id)
        until { !copy.exists() }
        assertTrue(vm.channels.isEmpty())
    }

    @Test fun aFailedLibraryLoadIsRetried() {
        // Writes malformed JSON where the library is stored, so the first load fails.
        val file = File(app.filesDir, "MiniTV/library.json").apply { parentFile!!.mkdirs(); writeText("{rotto") }
        val vm = loadedViewModel()
        assertTrue(vm.errorMessage!!.startsWith("Impossibile caricare la libreria:"))
        file.delete()
        seedLibrary(channel("Rai News", "News"))
        // A direct call after the file is fixed; the error message must clear and the seeded
        // channel appear.
        runBlocking { vm.loadLibrary() }
        assertNull(vm.errorMessage)
        assertEquals(listOf("Rai News"), vm.channels.map { it.name })
    }

    @Test fun clearLibraryDataEmptiesTheLibraryAndTheImportedFiles() {
        val vm = loadedViewModel()
        vm.importDemoPlaylist()
        // The demo playlist is expected to give three channels.
        until { vm.channels.size == 3 && !vm.isLoading }
        vm.clearLibraryData()
        // Polls the saved library, since clearing finishes asynchronously.
        until { LibraryStore(app).load().sources.isEmpty() }
        assertTrue(vm.channels.isEmpty() && vm.sources.isEmpty())
        assertFalse(File(app.filesDir, "ImportedPlaylists").exists())
    }

    @Test fun editingASingleChannelReplacesOrKeepsItsHeaders() {
        val vm = loadedViewModel()
        vm.addSingleChannel("Uno", "http://127.0.0.1:9/uno.m3u8", "News", null, null, mapOf("Referer" to "http://a/"))
        until { vm.channels.isNotEmpty() && !vm.isLoading }
        val id = vm.sources.single().id
        // Null headers keep the Referer set when the channel was added; the group change shows the
        // edit was applied.
        vm.updateSource(id, "Uno", "http://127.0.0.1:9/uno.m3u8", "Sport", null, null, null)
        until { vm.channels.singleOrNull()?.group == "Sport" && !vm.isLoading }
        assertEquals(mapOf("Referer" to "http://a/"), vm.channels.single().httpHeaders)
        // A non-null map replaces the old headers entirely.
        vm.updateSource(id, "Uno", "http://127.0.0.1:9/uno.m3u8", "Sport", null, null, mapOf("User-Agent" to "X"))
        until { vm.channels.singleOrNull()?.httpHeaders == mapOf("User-Agent" to "X") && !vm.isLoading }
        // A null stream URL is rejected and reported through errorMessage.
        vm.updateSource(id, "Uno", null, "Sport", null, null, null)
        until { vm.errorMessage != null }
        assertEquals("Inserisci un URL stream valido.", vm.errorMessage)
    }
}
