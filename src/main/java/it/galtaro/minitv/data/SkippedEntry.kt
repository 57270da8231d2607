package it.galtaro.minitv.data

/** Voce di playlist scartata: posizione (da 1), nome se noto, motivo. */
data class SkippedEntry(val number: Int, val name: String?, val reason: String) {
    /** Per esempio "voce 3 (Rai 1): URL mancante". */
    val summary: String get() = "voce $number" + (name?.let { " ($it)" } ?: "") + ": $reason"
}
