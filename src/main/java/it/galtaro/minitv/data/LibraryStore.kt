/*
 * Keeps the whole Library as JSON in a single file under the app's files directory. load returns
 * an empty Library when the file is missing, save replaces the file's content, and clear deletes
 * it.
 */
package it.galtaro.minitv.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * Persistenza della libreria in `files/MiniTV/library.json`.
 *
 * Scrittura tramite file temporaneo + rename.
 */
class LibraryStore(context: Context) {

    private val file: File = File(context.filesDir, "MiniTV/library.json")
    /**
     * ignoreUnknownKeys lets load accept JSON holding keys that Library does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun load(): Library =
        if (file.exists()) json.decodeFromString(Library.serializer(), file.readText()) else Library()

    @Throws(IOException::class)
    fun save(library: Library) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "library.json.tmp")
        temporary.writeText(json.encodeToString(Library.serializer(), library))
        // If renaming over the existing file fails, the target is deleted and the rename is tried
        // once more.
        if (!temporary.renameTo(file)) {
            file.delete()
            temporary.renameTo(file)
        }
    }

    fun clear() {
        file.delete()
    }
}
