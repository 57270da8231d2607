package it.galtaro.minitv.data

import kotlinx.serialization.Serializable

/**
 * Esito dell'ultimo controllo di una sorgente.
 */
@Serializable
data class SourceStatus(
    val checkedAt: Long = System.currentTimeMillis(),
    /** Canali validi nella playlist al momento del check. */
    val channelCount: Int,
    /** Righe di canale scartate. */
    val skippedCount: Int = 0,
    /** Messaggio opzionale, null se assente. */
    val message: String? = null,
    val isError: Boolean = false
)
