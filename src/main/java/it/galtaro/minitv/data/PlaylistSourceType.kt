package it.galtaro.minitv.data

import kotlinx.serialization.Serializable

/** Tipo di sorgente; per le playlist il formato (M3U o JSON) segue l'estensione del nome. */
@Serializable
enum class PlaylistSourceType {
    REMOTE_M3U, REMOTE_JSON, LOCAL_M3U, LOCAL_JSON, SINGLE_CHANNEL;

    val isRemote: Boolean get() = this == REMOTE_M3U || this == REMOTE_JSON

    companion object {
        /** Playlist remota: JSON se il percorso dell'URL finisce in ".json", altrimenti M3U. */
        fun remote(url: String): PlaylistSourceType = if (isJson(url)) REMOTE_JSON else REMOTE_M3U

        /** File importato: JSON se il nome finisce in ".json", altrimenti M3U. */
        fun local(fileName: String): PlaylistSourceType = if (isJson(fileName)) LOCAL_JSON else LOCAL_M3U

        private fun isJson(name: String): Boolean =
            name.substringBefore('?').substringBefore('#').trim().lowercase().endsWith(".json")
    }
}
