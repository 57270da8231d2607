package it.galtaro.minitv.data

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Parses raw "Name: Value" override headers (one per line), sanitizes them, allowlists the names,
 * and (de)serializes them through the channel note. Stored in the note as entries
 * "hdr.<Canonical-Name>" -> URL-encoded value.
 */
object ChannelHeaders {

    /** The only header names we'll take. */
    val allowedNames = listOf("User-Agent", "Referer", "Origin", "Cookie")

    const val DEFAULT_USER_AGENT = "MiniTV"

    /** Prefix that marks a note token as a header. */
    const val NOTE_PREFIX = "hdr."

    private fun canonicalName(raw: String): String? {
        val n = raw.trim().lowercase()
        // The "referrer" spelling is also accepted as Referer.
        if (n == "referrer") return "Referer"
        return allowedNames.firstOrNull { it.lowercase() == n }
    }

    /** Strip CR/LF/NUL/control chars and surrounding whitespace. */
    private fun sanitize(value: String): String =
        value.filter { !it.isISOControl() }.trim()

    /** Parse a multiline "Name: value" block into a canonicalized, deduped map. Unknown names dropped. */
    fun parse(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (line in text.lines()) {
            val idx = line.indexOf(':')
            // Lines without a colon are ignored. The split is at the first colon, so values may
            // contain colons, such as a URL.
            if (idx < 0) continue
            val name = canonicalName(line.substring(0, idx)) ?: continue
            val value = sanitize(line.substring(idx + 1))
            // A repeated name overwrites the earlier value. An empty value is skipped rather than
            // clearing an earlier one.
            if (value.isNotEmpty()) out[name] = value
        }
        return out
    }

    /** Render a header map back to the multiline "Name: value" block (canonical order). */
    fun format(headers: Map<String, String>): String =
        allowedNames.mapNotNull { name -> headers[name]?.let { "$name: $it" } }.joinToString("\n")

    /** Build one validated header entry from a name + value pair. Null if the name isn't allowlisted or the value is empty. */
    fun make(name: String, value: String): Pair<String, String>? {
        val canonical = canonicalName(name) ?: return null
        val v = sanitize(value)
        if (v.isEmpty()) return null
        return canonical to v
    }

    /**
     * URLEncoder writes spaces as "+"; switching them to %20 means a "+" in the note always stands
     * for a literal plus. Example: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
     */
    private fun encode(v: String): String = URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /** Map of note token -> URL-encoded value, for each present allowlisted header. */
    fun noteEntries(headers: Map<String, String>): Map<String, String> =
        headers.filterKeys { it in allowedNames }.mapKeys { NOTE_PREFIX + it.key }
            .mapValues { encode(it.value) }

    /**
     * Recover a header map from a note's token map: keys with the "hdr." prefix, URL-decoded.
     * A literal "+" in the stored value is kept as "+". Unknown names / empty values dropped.
     * Tokens without the prefix ignored.
     */
    fun headersFromNotes(meta: Map<String, String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for ((k, raw) in meta) {
            if (!k.startsWith(NOTE_PREFIX)) continue
            val name = k.removePrefix(NOTE_PREFIX)
            // URLDecoder turns "+" into a space, so a literal "+" is escaped to %2B first. A
            // malformed escape throws, and the entry is skipped.
            val value = runCatching { URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8") }.getOrNull() ?: continue
            // Unlike parse, the name must already match the canonical spelling and case exactly.
            if (name in allowedNames && value.isNotEmpty()) out[name] = value
        }
        return out
    }
}
