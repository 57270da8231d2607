/*
 * Renders one channel row for a lazy list: called with an item scope and an index, it reads that
 * channel from items and shows its name beside a Play button.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.viewmodel.PlaylistViewModel

private class ChannelItemContent(val items: List<Channel>, val vm: PlaylistViewModel) : @Composable (LazyItemScope, Int)->Unit {
    

	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since get throws otherwise.
        val item = items.get(index)    
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 makes the name take all leftover width, which pushes the button to the
            // row's end.
            Text(text=  item.name, modifier = Modifier.weight(1f))
            // Keying remember on vm and item rebuilds the click handler only when one of them
            // changes.
            TextButton(
                onClick = remember(vm, item) { channelAction(vm, item) },
                content = { Text("Play") }
            )
        }
	}

}
