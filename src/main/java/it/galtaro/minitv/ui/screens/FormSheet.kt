/*
 * Provides the shared pieces of the modal forms in Sources: a bottom sheet that holds the fields,
 * a full-width text field and a section heading. Callers own all field state and pass it in.
 * FormSheet only lays out the title, the caller's content and the two buttons. It enables
 * confirmation from the canConfirm flag the caller computes on each recomposition. Swiping away,
 * tapping outside and Annulla all go through the same onDismiss.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Foglio a scomparsa con un modulo: titolo, campi scorrevoli e in fondo "Annulla" e il bottone di
 * conferma, attivo solo quando [canConfirm] è vero.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormSheet(
    title: String,
    confirmLabel: String,
    canConfirm: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With skipPartiallyExpanded the sheet opens fully at once, so the buttons at the end of the
    // column are never left below a half-open sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The whole column scrolls, buttons included, so a long form such as the single-channel
        // one can still be confirmed on a short screen.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            // Caller fields go between the title and the buttons and get the same 12 dp spacing as
            // the fixed parts.
            content()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            ) {
                TextButton(onClick = onDismiss) { Text("Annulla") }
                // Confirming does not close the sheet here. The Sources sheets call their own
                // dismiss callback inside onConfirm before acting.
                Button(onClick = onConfirm, enabled = canConfirm) { Text(confirmLabel) }
            }
        }
    }
}

/** Campo di testo a tutta larghezza di un [FormSheet]. */
@Composable
fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    supportingText: String? = null,
) {
    // A multi-line field starts three lines tall. The placeholder and supporting-text slots are
    // filled only when a string is given; with null they stay empty.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        isError = isError,
        supportingText = supportingText?.let { { Text(it) } },
    )
}

/** Titolo di una sezione di elenco. */
@Composable
fun SectionTitle(text: String) {
    // The top padding separates the heading from the list item before it.
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp),
    )
}
