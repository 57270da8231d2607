package it.galtaro.minitv.data

/**
 * Gradient palette for channels, with a hash-seeded pick per channel name and color helpers.
 */
object ChannelPalette {
    val gradients: List<Pair<String, String>> = listOf(
        "#3A7BD5" to "#2753A8",   // blue
        "#7B5FE0" to "#4B34A6",   // violet
        "#D6558B" to "#9B2A5E",   // pink
        "#E4574B" to "#A52B2B",   // red
        "#E8873A" to "#B0521A",   // orange
        "#D9A02B" to "#9A6C0E",   // amber
        "#3DA878" to "#1F6F4E",   // green
        "#2AA9A9" to "#17727A",   // teal
        "#5B8DEF" to "#3558C9",   // sky
        "#A3568F" to "#6B2F5E",   // plum
        "#6C7A89" to "#3E4A57",   // slate
        "#8C6E4E" to "#5A4129",   // mocha
    )

    /** Deterministic FNV-1a 32-bit hash, lowercased so casing doesn't change the bucket. */
    fun index(name: String): Int {
        var h = 0x811c9dc5u
        for (b in name.lowercase().trim().toByteArray(Charsets.UTF_8)) {
            // Masking undoes the sign extension of bytes above 0x7F, such as those in multi-byte
            // UTF-8 characters.
            h = h xor (b.toUInt() and 0xFFu)
            h *= 16777619u
        }
        // Unsigned modulo keeps the result in 0..11 even when the top hash bit is set.
        return (h % gradients.size.toUInt()).toInt()
    }

    /** Initials derived from a channel name. */
    fun initials(name: String): String {
        // Split on whitespace, hyphens and underscores; "Rai - 1" gives R1, and symbol-only names
        // give "?".
        val parts = name.split(Regex("[\\s\\-_]+")).filter { it.any(Char::isLetterOrDigit) }
        val first = parts.firstOrNull() ?: return "?"
        return if (parts.size >= 2) {
            val a = first.first(Char::isLetterOrDigit)
            val b = parts[1].first(Char::isLetterOrDigit)
            "$a$b".uppercase()
        } else {
            first.filter(Char::isLetterOrDigit).take(2).uppercase()
        }
    }

    /** Validates/normalizes a "#RRGGBB", "#RRGGBBAA", or "#RGB" string. Returns null if invalid. */
    fun normalizedHex(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val body = if (trimmed.startsWith("#")) trimmed.substring(1) else trimmed
        if (body.any { !it.isDigit() && !(it in 'a'..'f') && !(it in 'A'..'F') }) {
            return null
        }
        val expandedBody = when (body.length) {
            // For example, "f0a" becomes "FF00AA".
            3 -> body.map { "$it$it" }.joinToString("").uppercase()
            6 -> body.uppercase()
            // The alpha pair is checked as hex but dropped, so output is always #RRGGBB.
            8 -> body.take(6).uppercase()
            else -> return null
        }
        return "#$expandedBody"
    }

    /** WCAG relative luminance (0=dark, 1=light). */
    fun luminance(hex: String): Double? {
        val body = normalizedHex(hex)?.substring(1) ?: return null
        val rgb = body.toLong(16)
        val r = ((rgb shr 16) and 0xFF)
        val g = ((rgb shr 8) and 0xFF)
        val b = (rgb and 0xFF)
        fun channel(v: Long): Double {
            val c = v / 255.0
            return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * channel(r) + 0.7152 * channel(g) + 0.0722 * channel(b)
    }

    /** Returns true when text on this background should be dark. */
    fun prefersDarkText(hex: String): Boolean = (luminance(hex) ?: 0.0) > 0.45
}
