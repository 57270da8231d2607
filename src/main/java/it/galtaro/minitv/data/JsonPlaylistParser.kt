/*
 * Turns the raw bytes of a JSON IPTV playlist into a PlaylistLoadResult that holds the accepted
 * entries and the skipped ones with a reason for each. parse decodes UTF-8, strips the BOM and
 * surrounding whitespace, and rejects HTML. It then removes trailing commas with
 * removingTrailingCommas and parses the text with the shared lenient Json instance. Each array
 * element is checked in order: its URL is resolved against baseUrl, and optional fields are read
 * through str and webUrl. Per-entry problems are recorded as skipped entries, not thrown.
 */
package it.galtaro.minitv.data

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/** Parsa liste JSON IPTV (oggetto con `entries`/`channels`, o array di oggetti). */
object JsonPlaylistParser {

    private val json = Json {
        isLenient = true          // tollera chiavi non quotate e altri trucchi frequenti
        ignoreUnknownKeys = true  // i campi che non conosciamo non fanno fallire il parsing
    }

    @Throws(
        PlaylistError.InvalidJson::class,
        PlaylistError.NoValidEntries::class,
        PlaylistError.NotUtf8::class,
        PlaylistError.UnrecognizedJson::class
    )
    fun parse(bytes: ByteArray, baseUrl: String? = null): PlaylistLoadResult {
        val text = utf8Text(bytes)
            .removePrefix("\uFEFF")
            .trim()

        // The check runs after the BOM and whitespace are stripped, so an HTML page with leading
        // blank lines is still reported as a web page instead of as a JSON syntax error.
        if (text.startsWith("<")) {
            throw PlaylistError.InvalidJson("la risposta è una pagina web, non un file JSON.")
        }

        val root = try {
            json.parseToJsonElement(removingTrailingCommas(text))
        } catch (e: Exception) {
            // Only the first line of the exception message is kept, and a null message falls back
            // to a fixed text.
            val description = e.message?.lineSequence()?.firstOrNull() ?: "formato non leggibile"
            throw PlaylistError.InvalidJson(description)
        }

        // "entries" wins over "channels". If "entries" exists but is not an array, "channels" is
        // never tried and the root is reported as unrecognized, because the elvis only falls
        // through on null.
        val array = when (root) {
            is JsonObject -> (root["entries"] ?: root["channels"]) as? JsonArray
                ?: throw PlaylistError.UnrecognizedJson()
            is JsonArray -> root
            else -> throw PlaylistError.UnrecognizedJson()
        }

        val entries = mutableListOf<PlaylistEntry>()
        val skipped = mutableListOf<SkippedEntry>()

        array.forEachIndexed { index, rawElement ->
            val number = index + 1
            // The number is the 1-based array position, and it appears in skipped reports and in
            // the default name.
            val obj = rawElement as? JsonObject
            if (obj == null) {
                skipped.add(SkippedEntry(number, null, "non è un oggetto"))
                return@forEachIndexed
            }

            val name = obj["name"].str()
            // "url" takes precedence over "streamURL". Null, blank or non-primitive values count
            // as missing, because str returns null for them.
            val streamURL = obj["url"].str() ?: obj["streamURL"].str()
            if (streamURL == null) {
                skipped.add(SkippedEntry(number, name, "URL mancante"))
                return@forEachIndexed
            }
            val cleanURL = Urls.resolve(streamURL, baseUrl)
            if (cleanURL == null) {
                skipped.add(SkippedEntry(number, name, "URL non valido ($streamURL)"))
                return@forEachIndexed
            }

            // header personalizzati: tenuti solo quelli accettati da ChannelHeaders.make
            val headers = mutableMapOf<String, String>()
            (obj["headers"] as? JsonObject)?.forEach { (key, value) ->
                (value as? JsonPrimitive)?.contentOrNull?.let { raw ->
                    ChannelHeaders.make(key, raw)?.let { (cleanName, cleanValue) ->
                        headers[cleanName] = cleanValue
                    }
                }
            }

            val hideTitle = obj["hideTitle"]

            // The name falls back from the explicit name, to the host of the web form of the URL,
            // to a numbered label. For example, a fifth element with no name and no usable host
            // becomes "Canale 5". runCatching turns a URI syntax error into null, so the label is
            // used.
            val finalName = name
                ?: Urls.web(cleanURL)?.let { runCatching { URI(it).host }.getOrNull() }
                ?: "Canale $number"

            val group = obj["group"].str()

            // logo: logoURL, poi "logo"
            val logo = (obj["logoURL"].str() ?: obj["logo"].str())?.let { webUrl(it, baseUrl) }

            // audio alternativo: audioURL, poi audioSlaveURL; tenuto solo se è un URL web
            val audio = (obj["audioURL"].str() ?: obj["audioSlaveURL"].str())?.let { webUrl(it, baseUrl) }

            entries.add(
                PlaylistEntry(
                    name = finalName,
                    url = cleanURL,
                    group = group,
                    logoUrl = logo,
                    audioUrl = audio,
                    httpHeaders = headers,
                    backgroundHex = obj["backgroundHex"].str(),
                    backgroundHex2 = obj["backgroundHex2"].str(),
                    hideTitle = (hideTitle as? JsonPrimitive)?.let {
                        // A JSON boolean is taken directly. Any other primitive goes to
                        // PlaylistFlags.isTrue as text, and a missing or non-primitive value gives
                        // false.
                        it.booleanOrNull ?: PlaylistFlags.isTrue(it.contentOrNull)
                    } ?: false
                )
            )
        }

        // An empty array returns an empty result without error. The exception is raised only when
        // elements existed and every one was skipped.
        if (entries.isEmpty() && skipped.isNotEmpty()) {
            throw PlaylistError.NoValidEntries(skipped)
        }
        return PlaylistLoadResult(entries, skipped)
    }

    /**
     * Numbers come back as their text. JsonNull, objects, arrays and whitespace-only strings all
     * become null.
     */
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)
        ?.takeIf { it !is JsonNull }
        ?.contentOrNull
        ?.trim()
        ?.ifEmpty { null }

    /** URL risolto rispetto a [base] se è un URL web, altrimenti null. */
    fun webUrl(raw: String, base: String?): String? {
        // Both a failed resolution and a non-web result give null.
        val resolved = Urls.resolve(raw, base) ?: return null
        return if (Urls.isWeb(resolved)) resolved else null
    }

    /**
     * kotlinx non digerisce le virgole finali ("[a, b,]"). Le rimuoviamo fuori dalle
     * stringhe, senza toccare virgole dentro le stringhe.
     */
    fun removingTrailingCommas(text: String): String {
        val out = StringBuilder(text.length)
        // escaped records that the previous character inside a string was a backslash, so an
        // escaped quote does not close the string.
        var inString = false
        var escaped = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                inString -> {
                    out.append(c)
                    if (escaped) escaped = false
                    else if (c == '\\') escaped = true
                    else if (c == '"') inString = false
                }
                c == '"' -> { out.append(c); inString = true }
                c == ',' -> {
                    // guarda il prossimo carattere non-spazio
                    var j = i + 1
                    // Whitespace is skipped only to look ahead, and it is still copied later
                    // through the else branch. For example, "[1, 2 ,\n]" becomes "[1, 2 \n]". A
                    // comma at the very end of the text is kept.
                    while (j < text.length && text[j].isWhitespace()) j++
                    if (j < text.length && (text[j] == '}' || text[j] == ']')) {
                        // virgola finale: la scartiamo
                    } else {
                        out.append(c)
                    }
                }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }
}
