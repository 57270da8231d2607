/*
 * Turns M3U playlist text into PlaylistEntry values, plus SkippedEntry records for URL lines that
 * could not be used. The text is normalized and read line by line. #EXTINF and #EXTVLCOPT lines
 * fill pending metadata and headers, and the next line that is not a tag is taken as a URL that
 * consumes them. Both pending values are reset after every URL line, kept or skipped, so tags
 * apply only to the one entry that follows.
 */
package it.galtaro.minitv.data

object M3uParser {

    fun parse(text: String, baseUrl: String? = null): PlaylistLoadResult {
        // Drops a leading BOM and turns CRLF and lone CR into LF, so splitting on "\n" works for
        // any line-ending style.
        val normalized = text
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n").replace("\r", "\n")
            .trim()

        val playlistEntries = mutableListOf<PlaylistEntry>()
        val skipped = mutableListOf<SkippedEntry>()
        // Counts URL lines, both kept and skipped, starting at 1; the count is the position stored
        // in SkippedEntry.
        var index = 0

        var pendingMeta: Meta? = null
        var pendingHeaders = mutableMapOf<String, String>()

        for (rawLine in normalized.split("\n")) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTINF:") -> pendingMeta = parseExtInf(line)
                line.startsWith("#EXTVLCOPT:") -> {
                    val content = line.removePrefix("#EXTVLCOPT:")
                    val sep = content.indexOf('=')
                    // sep > 0 requires a non-empty key. Only the three http- options mapped below
                    // become headers, and a later option for the same header replaces an earlier
                    // one.
                    if (sep > 0) {
                        val key = content.substring(0, sep).lowercase()
                        val value = content.substring(sep + 1)
                        val std = when (key) {
                            "http-user-agent" -> "User-Agent"
                            "http-referrer", "http-referer" -> "Referer"
                            "http-origin" -> "Origin"
                            else -> null
                        }
                        std?.let { ChannelHeaders.make(it, value)?.let { h -> pendingHeaders[h.first] = h.second } }
                    }
                }
                line.startsWith("#") -> Unit // altri tag: ignora
                else -> {
                    index += 1
                    // Lines beginning with "<" are never resolved, so they are always recorded as
                    // skipped.
                    val url = if (line.startsWith("<")) null else Urls.resolve(line, baseUrl)
                    if (url == null) {
                        skipped += SkippedEntry(index, pendingMeta?.displayName, "URL non valido ($line)")
                        pendingHeaders = mutableMapOf()
                        pendingMeta = null
                        continue
                    }

                    val fallbackName = url.substringAfterLast('/').substringBefore('?').ifEmpty { url }
                    val name = pendingMeta?.displayName?.takeIf { it.isNotEmpty() } ?: fallbackName
                    val attrs = pendingMeta?.attributes
                    playlistEntries += PlaylistEntry(
                        name = name,
                        url = url,
                        group = (attrs?.get("group-title") ?: attrs?.get("group"))?.ifEmpty { null },
                        logoUrl = (attrs?.get("tvg-logo") ?: attrs?.get("logo"))?.let { Urls.resolve(it, baseUrl) },
                        httpHeaders = pendingHeaders,
                        backgroundHex = attrs?.get("tvg-color"),
                        backgroundHex2 = attrs?.get("tvg-color2"),
                        hideTitle = PlaylistFlags.isTrue(attrs?.get("tvg-hide-title"))
                    )
                    pendingHeaders = mutableMapOf()
                    pendingMeta = null
                }
            }
        }
        return PlaylistLoadResult(playlistEntries, skipped)
    }

    private class Meta(val displayName: String?, val attributes: Map<String, String>)

    private fun parseExtInf(line: String): Meta {
        val rest = line.removePrefix("#EXTINF:")
        var quoted = false
        /**
         * quoted flips at every double quote, so a comma inside a value such as tvg-name="A, B" is
         * not taken as the name separator.
         */
        val comma = rest.indexOfFirst { if (it == '"') quoted = !quoted; it == ',' && !quoted }
        val head = if (comma >= 0) rest.substring(0, comma) else rest
        /**
         * Only the text before the first comma outside quotes is searched for attributes.
         */
        val displayName = if (comma >= 0) rest.substring(comma + 1).trim() else null

        val attrs = HashMap<String, String>()
        val regex = Regex("([A-Za-z][A-Za-z0-9\\-]*)\\s*=\\s*\"([^\"]*)\"")
        for (match in regex.findAll(head)) {
            attrs[match.groupValues[1].lowercase()] = match.groupValues[2]
        }
        /**
         * Attribute keys are lowercased, and a repeated key keeps its last value; tvg-name, when
         * present, overrides the text after the comma.
         */
        return Meta(attrs["tvg-name"] ?: displayName, attrs)
    }
}
