package it.galtaro.minitv.data

import java.net.URI

/** Controllo e risoluzione degli URL letti dalle playlist e digitati dall'utente. */
object Urls {

    /**
     * URL assoluto con schema e host, o risolto rispetto a [base] quando è relativo; null quando
     * il testo non è un URL utilizzabile.
     */
    fun resolve(raw: String, base: String?): String? = runCatching {
        val uri = URI(raw.trim())
        val absolute = when {
            uri.isAbsolute -> uri
            base != null -> URI(base.trim()).resolve(uri)
            else -> return null
        }
        absolute.takeIf { !it.isOpaque && !it.host.isNullOrEmpty() }?.toString()
    }.getOrNull()

    /** URL http o https, oppure null. */
    fun web(raw: String): String? =
        resolve(raw, null)?.takeIf { it.substringBefore(':').lowercase() in setOf("http", "https") }

    fun isWeb(url: String): Boolean = web(url) != null
}
