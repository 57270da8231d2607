/*
 * Renders a "Ripristina tutti" text button whose click delegates to the view model's
 * restoreHiddenChannels.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import it.galtaro.minitv.viewmodel.PlaylistViewModel

internal class RestoreHiddenChannelsItem(private val vm: PlaylistViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // No channel id is passed, so which channels get restored is left entirely to
        // restoreHiddenChannels.
        TextButton(onClick = { vm.restoreHiddenChannels() }) { Text(text = "Ripristina tutti") }
    }
}
