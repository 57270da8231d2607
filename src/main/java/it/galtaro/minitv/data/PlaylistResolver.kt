/*
 * Turns a playlist source into a PlaylistLoadResult, with all I/O run on Dispatchers.IO. Remote
 * sources are downloaded with OkHttp, local ones are read from the file at the source path, and a
 * single-channel source becomes one entry built from its notes. All M3U text goes through
 * parseM3u, which rejects content that is not a playlist. Failures surface as PlaylistError
 * exceptions.
 */
package it.galtaro.minitv.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Ottiene il contenuto e lo trasforma in [PlaylistEntry].
 *
 *  - remoti: scarica i byte e decide in base a [PlaylistSourceType] il formato;
 *  - locali / canale singolo: nessuna rete.
 */
class PlaylistResolver(
    private val http: OkHttpClient = defaultClient(),
) {
    suspend fun resolve(source: PlaylistSource, cookie: String = ""): PlaylistLoadResult =
        withContext(Dispatchers.IO) { load(source, cookie) }

    private fun load(source: PlaylistSource, cookie: String): PlaylistLoadResult {
        // A source without a URL gives an empty result rather than an error.
        val url = source.url ?: return PlaylistLoadResult()
        return when (source.type) {
            PlaylistSourceType.REMOTE_M3U -> parseM3u(fetch(url, cookie).toString(Charsets.UTF_8), url)
            PlaylistSourceType.REMOTE_JSON -> JsonPlaylistParser.parse(fetch(url, cookie), url)
            // Unlike the remote case, no base URL is passed to the parser.
            PlaylistSourceType.LOCAL_M3U ->
                parseM3u(utf8Text(File(url).readBytes()), baseUrl = null)
            PlaylistSourceType.LOCAL_JSON -> JsonPlaylistParser.parse(File(url).readBytes())
            PlaylistSourceType.SINGLE_CHANNEL -> {
                // A "name" note overrides the source title, and request headers also come from the
                // notes.
                val notes = SourceNotes.decode(source.notes)
                PlaylistLoadResult(
                    listOf(
                        PlaylistEntry(
                            notes["name"] ?: source.title,
                            url,
                            notes["group"],
                            notes["logo"],
                            notes["audio"],
                            ChannelHeaders.headersFromNotes(notes),
                        ),
                    ),
                )
            }
        }
    }

    private fun parseM3u(text: String, baseUrl: String?): PlaylistLoadResult {
        // Text whose first non-blank character is '<', such as an HTML page, is refused before
        // parsing.
        if (text.trimStart().startsWith("<")) throw PlaylistError.NotAPlaylist()
        val result = M3uParser.parse(text, baseUrl)
        // With no entries, skipped lines raise NoValidEntries. If neither #EXTM3U nor #EXTINF
        // appears, NotAPlaylist is raised. A file with markers but no entries returns empty.
        if (result.entries.isEmpty()) {
            when {
                result.skipped.isNotEmpty() -> throw PlaylistError.NoValidEntries(result.skipped)
                !text.contains("#EXTM3U") && !text.contains("#EXTINF") -> throw PlaylistError.NotAPlaylist()
            }
        }
        return result
    }

    private fun fetch(url: String, cookie: String): ByteArray {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", HttpProfiles.SAFARI_UA)
            .header("Accept", "*/*")
            .header("Cache-Control", "no-cache")
            .apply { if (cookie.isNotBlank()) header("Cookie", cookie.trim()) }
            .build()
        // use closes the response. A non-2xx status throws Http with its code, and a missing body
        // yields zero bytes.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw PlaylistError.Http(response.code)
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    companion object {
        /**
         * With cache(null) and the no-cache header, every load hits the network.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .cache(null)
            .build()
    }
}
