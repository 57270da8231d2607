/*
 * Closed set of dialog states for the source screen, so a when over it can cover all six.
 */
package it.galtaro.minitv.ui.screens

internal sealed interface SourceDialog {
    data object Chooser : SourceDialog
    data object AddUrl : SourceDialog
    data object Guide : SourceDialog
    /**
     * Edit and ConfirmDelete carry the id of the source they act on.
     */
    data class Edit(val id: String) : SourceDialog
    data class ConfirmDelete(val id: String) : SourceDialog
    data object Single : SourceDialog
}
