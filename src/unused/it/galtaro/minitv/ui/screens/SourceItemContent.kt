/*
 * Renders one playlist-source row for a lazy list by looking up items[index] and passing it to
 * SourceRow with three remembered callbacks; dialogState is shared by the run and edit actions.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import it.galtaro.minitv.data.PlaylistSource
import it.galtaro.minitv.viewmodel.PlaylistViewModel

private class SourceItemContent(val items: List<PlaylistSource>, val vm: PlaylistViewModel, val dialogState: MutableState<PlaylistSource?>) : @Composable (LazyItemScope, Int)->Unit {
    

	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index)
        // Each callback is keyed only on the inputs it uses, so a new vm rebuilds onPlay alone.
        val onRun = remember(item) { sourceAction1(item, dialogState) }
        val onPlay = remember(vm, item) { sourceAction2(vm, item) }
        val onEdit = remember(item) { sourceAction3(item, dialogState) }
        SourceRow(item = item, onRun = onRun, onPlay = onPlay, onEdit = onEdit)
	}

}
