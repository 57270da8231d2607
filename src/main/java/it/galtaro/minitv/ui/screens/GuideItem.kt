/*
 * Renders a text button that opens the guide dialog by writing SourceDialog.Guide into the shared
 * dialog state.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Guida
internal class GuideItem(private val dialog: MutableState<SourceDialog?>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The state holds a single value, so assigning Guide replaces any dialog already set
        // there.
        TextButton(onClick = { dialog.value = SourceDialog.Guide }) { Text(text = "Guida a M3U e licenze") }
    }
}
