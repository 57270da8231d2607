/*
 * Click handler that asks the view model to refresh one source, using the id captured when the
 * handler is built.
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.PlaylistSource
import it.galtaro.minitv.viewmodel.PlaylistViewModel

internal class RefreshSourceClick(private val vm: PlaylistViewModel, private val source: PlaylistSource) : () -> Unit {
    override fun invoke() {
        vm.refreshSource(source.id)
    }
}
