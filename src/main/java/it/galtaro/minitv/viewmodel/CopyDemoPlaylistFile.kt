package it.galtaro.minitv.viewmodel

import android.app.Application

import java.io.File

/** Copia l'asset `demo_playlist.m3u` in filesDir/ImportedPlaylists/,
 *  sovrascrivendo ad ogni chiamata la copia precedente. */
internal fun PlaylistViewModel.copyDemoPlaylistFile(): File {
    val dest = File(getApplication<Application>().filesDir, "ImportedPlaylists/demo_playlist.m3u")
    // Needed the first time, otherwise outputStream fails because ImportedPlaylists does not exist
    // yet.
    dest.parentFile?.mkdirs()
    getApplication<Application>().assets.open("demo_playlist.m3u").use { input ->
        dest.outputStream().use { output -> input.copyTo(output) }
    }
    return dest
}
