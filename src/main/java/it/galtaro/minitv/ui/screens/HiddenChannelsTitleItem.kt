/*
 * Renders the heading of the hidden-channels section, showing how many channels are hidden.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.galtaro.minitv.viewmodel.PlaylistViewModel

// Canali nascosti
internal class HiddenChannelsTitleItem(private val vm: PlaylistViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The count comes from vm.hiddenChannels.size; for example, three hidden channels give
        // "Canali nascosti (3)".
        SectionTitle("Canali nascosti (" + vm.hiddenChannels.size + ")")
    }
}
