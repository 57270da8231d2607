/*
 * Defines the exceptions raised while loading a playlist, each carrying an Italian user-facing
 * message. It also holds utf8Text, whose fresh decoder reports malformed bytes instead of
 * replacing them, so bad input surfaces as NotUtf8.
 */
package it.galtaro.minitv.data

import java.nio.ByteBuffer

sealed class PlaylistError(message: String) : Exception(message) {
    /**
     * The message shows at most three skipped summaries; with 5 skipped it lists three and adds "
     * (+2 altre)".
     */
    class NoValidEntries(skipped: List<SkippedEntry>) : PlaylistError(
        "Nessun canale valido: " + skipped.size + " voci scartate. " +
            skipped.take(3).joinToString("; ") { it.summary } +
            (if (skipped.size > 3) " (+${skipped.size - 3} altre)" else "")
    )

    class InvalidJson(detail: String) : PlaylistError("JSON non valido: $detail")
    class NotAPlaylist : PlaylistError("Il contenuto non sembra una playlist M3U (potrebbe essere una pagina web).")
    class NotUtf8 : PlaylistError("Il file non è in formato testo UTF-8.")
    class UnrecognizedJson : PlaylistError("Formato JSON non riconosciuto: manca l'elenco \"entries\".")
    class Http(status: Int) : PlaylistError("Il server ha risposto con errore HTTP $status.")
}

/** Testo UTF-8 dei byte; byte non validi danno [PlaylistError.NotUtf8]. */
internal fun utf8Text(bytes: ByteArray): String =
    runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString() }
        .getOrElse { throw PlaylistError.NotUtf8() }
