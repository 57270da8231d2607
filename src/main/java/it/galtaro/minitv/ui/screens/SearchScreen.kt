/*
 * Implements the Search tab: it filters the view model's channel list by a typed fragment of the
 * name and shows the matches as tappable tiles. The query and every channel name both pass through
 * folded, so matching ignores case and combining accents. The filtered list is recomputed only
 * when the channel list or the folded key changes. The raw query survives recreation through
 * rememberSaveable, and the results are rebuilt from it.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.ui.components.ChannelTile
import it.galtaro.minitv.viewmodel.PlaylistViewModel
import java.text.Normalizer

/** Cerca: i canali il cui nome contiene il testo digitato, senza badare a maiuscole e accenti. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(vm: PlaylistViewModel, onPlay: (Channel) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    // Trimming before folding makes a query of only spaces count as empty, so it shows the hint
    // instead of every channel. For example, " Città " becomes "citta".
    val key = folded(query.trim())
    // The cache is keyed on the folded key, not the raw text. Typing "CITTA" after "citta" yields
    // the same key and reuses the cached list. An empty key skips the filter entirely.
    val results = remember(vm.channels, key) {
        if (key.isEmpty()) emptyList() else vm.channels.filter { folded(it.name).contains(key) }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Cerca") }) }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Nome del canale") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
            )
            // The branches are checked in order: an empty key shows the hint, a key with no match
            // shows the not-found text, and anything else shows the grid.
            when {
                key.isEmpty() -> Text(
                    "Scrivi una parte del nome di un canale.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                results.isEmpty() -> Text(
                    "Nessun canale trovato.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(GridMinCell),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Tiles are keyed by channel id, so each tile keeps its identity as the
                    // results narrow. The lazy grid throws if two channels share an id.
                    items(results, key = { it.id }) { ch ->
                        ChannelTile(ch, Modifier.clickable { onPlay(ch) })
                    }
                }
            }
        }
    }
}

/** Minuscolo e senza accenti: "Città" e "citta" coincidono. */
private fun folded(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()
