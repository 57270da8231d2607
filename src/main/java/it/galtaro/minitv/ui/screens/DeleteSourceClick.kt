/*
 * Click handler that asks for delete confirmation by setting the shared dialog state to
 * ConfirmDelete with this source's id.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.runtime.MutableState
import it.galtaro.minitv.data.PlaylistSource

internal class DeleteSourceClick(private val source: PlaylistSource, private val dialog: MutableState<SourceDialog?>) :
    () -> Unit {
    override fun invoke() {
        dialog.value = SourceDialog.ConfirmDelete(source.id)
    }
}
