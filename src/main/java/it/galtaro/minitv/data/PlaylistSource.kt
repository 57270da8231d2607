package it.galtaro.minitv.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Una sorgente di canali salvata nella libreria: playlist remota, file importato o canale singolo.
 * [url] è l'indirizzo remoto, il percorso del file importato o lo stream del canale singolo;
 * [notes] contiene i metadati codificati da [SourceNotes].
 */
@Serializable
data class PlaylistSource(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val type: PlaylistSourceType,
    val url: String? = null,
    val notes: String? = null,
    val lastStatus: SourceStatus? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
