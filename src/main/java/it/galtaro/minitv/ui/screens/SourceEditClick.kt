/*
 * Click handler that opens the edit dialog for one source by setting the shared dialog state to
 * Edit with its id.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.runtime.MutableState
import it.galtaro.minitv.data.PlaylistSource

internal class SourceEditClick(private val source: PlaylistSource, private val dialog: MutableState<SourceDialog?>) :
    () -> Unit {
    override fun invoke() {
        dialog.value = SourceDialog.Edit(source.id)
    }
}
