package it.galtaro.minitv.viewmodel

/** Richiesta di deep link: URL oppure errore, con un id distinto per ogni richiesta. */
data class DeepLinkRequest(val url: String?, val error: String?, val id: Long = System.nanoTime())
