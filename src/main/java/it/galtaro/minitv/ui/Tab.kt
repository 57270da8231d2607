/*
 * Lists the app's top-level destinations, pairing each with the text and Material filled icon
 * shown for it; declaration order fixes each constant's ordinal and its position in `entries`.
 */
package it.galtaro.minitv.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/** The five top-level tabs, each with its label and icon. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declared first, so TV has ordinal 0 and comes first in `entries`.
     */
    TV("TV", Icons.Filled.Tv),
    RADIO("Radio", Icons.Filled.Radio),
    SEARCH("Cerca", Icons.Filled.Search),
    SOURCES("Sorgenti", Icons.Filled.VideoLibrary),
    INFO("Info", Icons.Filled.Info),
}
