package it.galtaro.minitv.data

import kotlinx.serialization.Serializable

/**
 * Disposizione dei canali della modalità gestione: modalità di ordinamento
 * attiva, ordine manuale (per modalità manuale), canali nascosti e
 * nomi/loghi personalizzati.
 */
@Serializable
data class ChannelLayout(
    val sortMode: ChannelSortMode = ChannelSortMode.ALPHABETICAL,
    /** Ordine manuale (id canale), usato dalla modalità manuale. */
    val manualOrder: List<String> = emptyList(),
    /** Id dei canali nascosti dall'elenco. */
    val hidden: Set<String> = emptySet(),
    /** Nome/logo personalizzati, per id canale. */
    val overrides: Map<String, ChannelOverride> = emptyMap(),
)
