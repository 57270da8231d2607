package it.galtaro.minitv.data

import java.net.URI
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * A single channel entry.
 */
@Serializable
data class Channel(
    /** Channel name. */
    val name: String,

    /** Group this channel belongs to (one playlist category). */
    val group: String = "",

    /** Direct URL to the stream. */
    val streamUrl: String,

    /** URL of the channel logo image. */
    val logoUrl: String? = null,

    /**
     * Primary background hex color, e.g. "#FF0A0A0A".
     */
    val backgroundHex: String? = null,

    /**
     * Secondary background hex color, e.g. "#FF3d5afe".
     */
    val backgroundHex2: String? = null,

    /** Optional separate audio stream. */
    val audioUrl: String? = null,

    /**
     * Optional per-channel HTTP request headers, added on top of the default
     * playback headers.
     */
    val httpHeaders: Map<String, String> = emptyMap(),

    /** Whether the channel title is hidden. */
    val hideTitle: Boolean = false,
) {
    /** Stable identity: the stream URL. */
    val id: String get() = streamUrl

    val isRadio: Boolean get() = group.equals("radio", ignoreCase = true)

    /**
     * Returns this channel with every non-null [ChannelOverride] field applied.
     * A blank name falls back to the playlist's; blank logo or color values
     * clear the playlist's ones.
     */
    fun applying(o: ChannelOverride): Channel = copy(
        name = o.name?.trim()?.takeIf { it.isNotEmpty() } ?: name,
        group = o.group?.trim() ?: group,
        logoUrl = o.logoUrl.let { if (it != null) it.trim().ifEmpty { null } else logoUrl },
        backgroundHex = o.backgroundHex.let { if (it != null) it.ifEmpty { null } else backgroundHex },
        backgroundHex2 = o.backgroundHex2.let { if (it != null) it.ifEmpty { null } else backgroundHex2 },
        hideTitle = o.hideTitle ?: hideTitle,
    )

    /** Dailymotion embed URL to use when [streamUrl] is a Dailymotion video URL. */
    val dailymotionEmbedUrl: String? get() = dailymotionVideoId?.let { id ->
        val sourceUri = runCatching { URI(streamUrl) }.getOrNull()
        val host = sourceUri?.host?.lowercase(Locale.ROOT)
        // A link that is already a geo player URL is returned unchanged, keeping its own query
        // parameters.
        if (sourceUri?.host != null && host == "geo.dailymotion.com" &&
            sourceUri.path.orEmpty().startsWith("/player")) {
            streamUrl
        } else {
            "https://geo.dailymotion.com/player.html?video=$id"
        }
    }

    /** Alphanumeric Dailymotion video id extracted from [streamUrl], or null. */
    val dailymotionVideoId: String? get() = runCatching {
        // A malformed URL throws here, and runCatching turns that into null.
        val uri = URI(streamUrl)
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        val segments = uri.path.orEmpty().split("/").filter { it.isNotEmpty() }
        val rawId = when {
            host == "dai.ly" -> segments.firstOrNull()
            // Matches the bare domain and any subdomain such as "www".
            host == "dailymotion.com" || host.endsWith(".dailymotion.com") -> {
                val videoIndex = segments.indexOf("video")
                if (videoIndex >= 0 && segments.size > videoIndex + 1) {
                    segments[videoIndex + 1]
                } else {
                    // Falls back to a "video=" query parameter when there is no "/video/<id>"
                    // path. The raw query is not decoded.
                    uri.rawQuery.orEmpty().split("&")
                        .firstOrNull { it.startsWith("video=") }
                        ?.substringAfter("=")
                }
            }
            else -> null
        }
        // Drops any slug after an underscore, so "x7abc_title" becomes "x7abc". An id with other
        // non-alphanumeric characters gives null.
        rawId?.substringBefore("_")
            ?.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() } }
    }.getOrNull()

    fun playbackHeaders(globalCookie: String = ""): Map<String, String> = buildMap {
        put("User-Agent", ChannelHeaders.DEFAULT_USER_AGENT)
        // A blank cookie sends no Cookie header at all.
        if (globalCookie.isNotBlank()) put("Cookie", globalCookie.trim())
        // Added last, so a per-channel header with the same key spelling replaces the default
        // User-Agent or Cookie.
        putAll(httpHeaders)
    }
}
