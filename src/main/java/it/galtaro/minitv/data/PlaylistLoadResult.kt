package it.galtaro.minitv.data

/** Risultato di un caricamento: canali validi + righe scartate. */
data class PlaylistLoadResult(
    val entries: List<PlaylistEntry> = emptyList(),
    val skipped: List<SkippedEntry> = emptyList(),
)
