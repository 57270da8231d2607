/*
 * Copies user-picked playlist documents into an app-private folder, and later recognises and
 * deletes those copies. copyReplacing gets a display name from the content resolver and sanitizes
 * the base name and extension. It then streams the content into that folder, so a later import
 * with the same name overwrites the earlier copy. isManaged and removeIfManaged act only on paths
 * inside that folder, while removeAll deletes the folder itself.
 */
package it.galtaro.minitv.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException

// Gestisce la copia locale dei file M3U importati da file.
class ImportedPlaylistFiles(private val context: Context) {

    private val dir = File(context.filesDir, "ImportedPlaylists")

    private fun sanitized(name: String): String {
        val allowed = name.map { c ->
            if (c in "/:\\?%*|\"<>") '_' else c
        }.joinToString("")
        return allowed.ifEmpty { "playlist" }
    }

    fun displayName(uri: Uri): String {
        context.contentResolver.query(
            uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(0)?.let { return it }
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/') ?: "playlist.m3u"
    }

    // Crea/sovrascrive la copia locale e restituisce il File salvato.
    fun copyReplacing(uri: Uri): File {
        dir.mkdirs()
        val filename = displayName(uri)
        // For "news.M3U" the base is "news" and the extension becomes "m3u"; a name with no dot
        // keeps the whole name as its base and gets "m3u".
        val rawBase = filename.substringBeforeLast('.', filename)
        val baseName = sanitized(rawBase)
        val rawExtension = filename.substringAfterLast('.', "")
        val extension = rawExtension.lowercase().ifEmpty { "m3u" }.let { sanitized(it) }
        val target = File(dir, "$baseName.$extension")

        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Impossibile aprire il file scelto.")
        input.use { source ->
            target.outputStream().use { sink -> source.copyTo(sink) }
        }
        return target
    }

    // True se il path appartiene alla cartella dei file importati.
    fun isManaged(path: String): Boolean {
        // Canonical paths resolve ".." segments first, and the appended separator stops a sibling
        // such as "ImportedPlaylistsOld" from matching.
        return File(path).canonicalPath.startsWith(dir.canonicalPath + File.separator)
    }

    fun removeIfManaged(path: String) {
        if (isManaged(path)) File(path).delete()
    }

    fun removeAll() {
        dir.deleteRecursively()
    }
}
