package it.galtaro.minitv.data

import java.net.URLDecoder

// Estrae un eventuale URL di playlist da un link profondo "minitv:".
//
// L'URL viene cercato nel parametro di query "url=" (minitv:open?url=<encoded>);
// in mancanza viene accettata anche la forma diretta "minitv://url=".
object DeepLink {

    fun playlistUrl(link: String): String? {
        // The scheme check ignores case.
        if (!link.lowercase().startsWith("minitv:")) return null

        // Only the first url= parameter counts; its key matches in any case, and substring(4)
        // drops "url=".
        val queryValue = link.substringAfter('?', "")
            .split("&")
            .firstOrNull { it.lowercase().startsWith("url=") }
            ?.substring(4)

        val raw = queryValue
            ?: link.indexOf("minitv://url=").takeIf { it >= 0 }
                ?.let { link.substring(it + "minitv://url=".length) }
            ?: return null

        // Decodifica l'eventuale percent-encoding fino a tre volte, finche'
        // non si ottiene un URL valido.
        var candidate = raw
        // At most three decoding rounds, so a doubly encoded value needs two.
        repeat(3) {
            Urls.web(candidate)?.let { return it }
            val decoded = runCatching {
                // "+" is escaped first so it stays literal instead of becoming a space.
                URLDecoder.decode(candidate.replace("+", "%2B"), "UTF-8")
            }.getOrNull() ?: return null
            // Decoding that changes nothing cannot produce a valid URL.
            if (decoded == candidate) return null
            candidate = decoded
        }
        return Urls.web(candidate)
    }
}
