package it.galtaro.minitv.data

import kotlinx.serialization.Serializable

/** Contenitore persistito di sorgenti, canali e layout. */
@Serializable
data class Library(
    val sources: List<PlaylistSource> = emptyList(),
    val channelsIndex: Map<String, List<Channel>> = emptyMap(),
    val activeSourceIds: Set<String> = emptySet(),
    val layout: ChannelLayout = ChannelLayout()
)
