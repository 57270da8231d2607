/*
 * Serializable channel ordering choices, each with an Italian display title.
 */
package it.galtaro.minitv.data

import kotlinx.serialization.Serializable

@Serializable
enum class ChannelSortMode(val title: String) {
    ALPHABETICAL("Alfabetico"),
    MANUAL("Manuale"),
    BY_GROUP("Raccogli per gruppo")
}
