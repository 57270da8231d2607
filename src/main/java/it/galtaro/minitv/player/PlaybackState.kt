package it.galtaro.minitv.player

/** Playback status of the current channel, including the cast state. */
data class PlaybackState(
    val channelId: String? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val errorMessage: String? = null,
    val notice: String? = null,
    val castReady: Boolean = false,
    val isCasting: Boolean = false,
    val castDeviceName: String? = null,
)
