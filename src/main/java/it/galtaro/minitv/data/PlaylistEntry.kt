/*
 * Holds one parsed playlist item and converts it to a Channel. A missing group becomes an empty
 * string, and both colour strings pass through ChannelPalette.normalizedHex.
 */
package it.galtaro.minitv.data

data class PlaylistEntry(
    val name: String,
    val url: String,
    val group: String? = null,
    val logoUrl: String? = null,
    val audioUrl: String? = null,
    val httpHeaders: Map<String, String> = emptyMap(),
    val backgroundHex: String? = null,
    val backgroundHex2: String? = null,
    val hideTitle: Boolean = false
) {
    fun toChannel(): Channel = Channel(
        name,
        group ?: "",
        url,
        logoUrl,
        ChannelPalette.normalizedHex(backgroundHex),
        ChannelPalette.normalizedHex(backgroundHex2),
        audioUrl,
        httpHeaders,
        hideTitle
    )
}
