/*
 * Renders a scrollable about screen for the app, with its name, version, disclaimers and update
 * controls bound to a PlaylistViewModel. The screen keeps no state of its own: the switch, the
 * button label and the status line all read values from the view model while composing, and user
 * actions call back into it. An update check runs in a coroutine tied to this screen's
 * composition.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.galtaro.minitv.R
import it.galtaro.minitv.viewmodel.PlaylistViewModel
import kotlinx.coroutines.launch

/**
 * TopAppBar is an experimental Material3 API, so the opt-in is required for this function to
 * compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoScreen(vm: PlaylistViewModel) {
    // Coroutines launched from this scope are cancelled when InfoScreen leaves composition, so
    // navigating away cancels a running update check started here.
    val scope = rememberCoroutineScope()
    // Scaffold padding is applied before verticalScroll so the scroll area starts below the top
    // bar, while the 24dp padding is applied after it and so scrolls with the content.
    Scaffold(topBar = { TopAppBar(title = { Text("Info") }) }) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The null contentDescription marks the image as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(R.drawable.info_icon),
                contentDescription = null,
                modifier = Modifier.size(200.dp).clip(RoundedCornerShape(36.dp))
            )
            Text("MiniTV", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("Versione 2.0", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text("Un'applicazione per visionare flussi remoti radio/video.", textAlign = TextAlign.Center)
            Text("Avvertenze", style = MaterialTheme.typography.titleMedium)
            Text("L'app non fornisce canali proprietari. L'utente pu\u00f2 aggiungere sorgenti proprie (playlist o URL).", textAlign = TextAlign.Center)
            Text("L'uso di contenuti di terzi \u00e8 responsabilit\u00e0 dell'utente.", textAlign = TextAlign.Center)
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            Text("Aggiornamenti", style = MaterialTheme.typography.titleMedium)

            // Auto-check toggle
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) gives the label all width left over, which keeps the Switch at the
                // row's right edge.
                Text("Controlla all'avvio", Modifier.weight(1f))
                // The switch shows only vm.autoCheckUpdates, so it changes position only after
                // changeAutoCheckUpdates updates that value.
                Switch(checked = vm.autoCheckUpdates, onCheckedChange = { vm.changeAutoCheckUpdates(it) })
            }

            // The button is disabled while isCheckingUpdate is true, which stops it from starting
            // a second check during one already in progress.
            OutlinedButton(onClick = { scope.launch { vm.checkForUpdates(true) } }, enabled = !vm.isCheckingUpdate) {
                Text(if (vm.isCheckingUpdate) "Controllo in corso\u2026" else "Controlla aggiornamenti")
            }
            // A null updateStatus hides the status line entirely rather than showing empty text.
            vm.updateStatus?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
