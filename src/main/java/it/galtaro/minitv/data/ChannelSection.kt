package it.galtaro.minitv.data

/**
 * A titled group of channels.
 */
data class ChannelSection(val title: String, val channels: List<Channel>)
