/*
 * Renders the tappable "add source" card: a tinted, bordered row whose click sets the shared
 * dialog state to SourceDialog.Chooser. Inside the row are a filled add badge, a title with a
 * subtitle, and a trailing arrow. All colours are taken from MaterialTheme, so the card follows
 * the active colour scheme.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Aggiungi sorgente
internal class SourcesAddSourceItem(private val dialog: MutableState<SourceDialog?>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Modifier order matters here. Background and border come before padding, so they cover
        // the whole card. Clickable also comes before padding, so the padded margin is tappable
        // too. Fill and outline use the same 14.dp rounded shape, so their corners line up.
        Row(modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
                RoundedCornerShape(14.dp)
            )
            .border(
                1.dp,
                MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
                RoundedCornerShape(14.dp)
            )
            .clickable { dialog.value = SourceDialog.Chooser }
            .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(
                14.dp
            )
        ) {
            // The badge is a 38.dp circle with 8.dp inner padding, which leaves 22.dp for the add
            // glyph. Its contentDescription is null, so only the texts beside it are announced.
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier
                    .size(38.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape)
                    .padding(8.dp)
            )
            // weight(1f) gives the texts all the width left after both icons and the 14.dp gaps,
            // which pushes the arrow to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "Aggiungi sorgente", fontWeight = FontWeight.SemiBold)
                Text(
                    text = "Playlist o canale singolo",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The arrow icon is auto-mirrored, so it still points toward the end side in
            // right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
