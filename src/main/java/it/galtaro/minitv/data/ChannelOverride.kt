/*
 * Holds optional per-channel overrides; a null field sets no override, and isEmpty reports when no
 * field is set.
 */
package it.galtaro.minitv.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class ChannelOverride(
    val name: String? = null,
    val group: String? = null,
    val logoUrl: String? = null,
    val backgroundHex: String? = null,
    val backgroundHex2: String? = null,
    val hideTitle: Boolean? = null,
) {
    /** True if every field is null. */
    fun isEmpty(): Boolean =
        name == null && group == null && logoUrl == null &&
            backgroundHex == null && backgroundHex2 == null && hideTitle == null
}
