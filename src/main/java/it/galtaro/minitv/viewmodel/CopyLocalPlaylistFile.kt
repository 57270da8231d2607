package it.galtaro.minitv.viewmodel

import android.net.Uri

import java.io.File

/** Copia il file scelto dall'utente in una copia locale. */
internal fun PlaylistViewModel.copyLocalPlaylistFile(uri: Uri): File =
    importedFiles.copyReplacing(uri)
