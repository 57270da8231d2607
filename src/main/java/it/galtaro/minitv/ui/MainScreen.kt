/*
 * Shows either a full-screen player for the chosen channel or the tabbed main scaffold, then draws
 * the customize sheet, the update dialog and the deep-link dialog on top whenever their state is
 * set. Local state holds the tab, the playing and customizing channels and grid edit mode, and the
 * callbacks passed down change it. The view model supplies the update info, the deep-link result
 * and channel overrides, and the dialogs clear these through it.
 */
package it.galtaro.minitv.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeChild
import it.galtaro.minitv.PipState
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.UpdateInfo
import it.galtaro.minitv.ui.screens.CustomizeSheet
import it.galtaro.minitv.ui.screens.PlayerScreen
import it.galtaro.minitv.viewmodel.PlaylistViewModel

@Composable
fun MainScreen(vm: PlaylistViewModel) {
    // Only the tab uses rememberSaveable, so the playing channel, the open sheet and edit mode
    // reset when the activity is recreated.
    var tab by rememberSaveable { mutableStateOf(Tab.TV) }
    var playing by remember { mutableStateOf<Channel?>(null) }
    var customizing by remember { mutableStateOf<Channel?>(null) }
    var isEditingGrid by remember { mutableStateOf(false) }
    val hazeState = remember { HazeState() }
    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val current = playing
    if (current != null) {
        // Back clears the playing channel, which shows the scaffold again, and also resets the PiP
        // flag.
        PlayerScreen(current, vm.cookie, onBack = { playing = null; PipState.inPip = false })
    } else {
        // The same hazeState is passed to the content and to the bar's hazeChild, and the bar's
        // container is transparent so that the haze style shows through.
        Scaffold(
            content = { padding ->
                MainScreenContent(hazeState, tab, vm, isEditingGrid, { tab = it }, { playing = it }, { customizing = it }, padding, { isEditingGrid = it })
            },
            bottomBar = {
                NavigationBar(
                    modifier = Modifier
                        .hazeChild(
                            state = hazeState,
                            style = HazeDefaults.style(
                                backgroundColor           = MaterialTheme.colorScheme.background,
                                tint                      = HazeDefaults.tint(MaterialTheme.colorScheme.background),
                                blurRadius                = 24.dp,
                                noiseFactor               = 0f,
                            )
                        ),
                    containerColor = Color.Transparent,
                    tonalElevation = 0.dp,
                ) {
                    // The items get both the tab and the edit flag, so they can switch tabs and
                    // change grid edit mode.
                    mainScreenNavBarItems(tab, isEditingGrid, { tab = it }, {isEditingGrid = it})
                }
            }
        )
    }
    // Sheet Personalizza
    customizing?.let { ch ->
        val original = vm.originalChannel(ch.id) ?: ch
        // Falls back to the tapped channel when the view model has no original for its id. Saving
        // stores the override under that id and closes the sheet, while dismissing closes it
        // without saving.
        CustomizeSheet(original = original, override = vm.overrideFor(ch.id),
            onSave = { o -> vm.setOverride(o, ch.id); customizing = null }, onDismiss = { customizing = null })
    }

    // Dialog: update disponibile
    vm.updateAvailable?.let { u ->
        val context = LocalContext.current
        // When the update is forced, outside taps do nothing, no dismiss buttons appear, and
        // "Scarica" leaves the dialog open. runCatching discards any failure to start the view
        // intent.
        AlertDialog(
            onDismissRequest = { if (!isForced(u)) vm.dismissUpdate(skip = false) },
            title = { Text("Aggiornamento") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The installed version "2.0" is hard-coded here, as is 2 in isForced: with
                    // minVersionCode 3 the update is forced, and with 2 or null it is not.
                    Text("MiniTV ${u.versionName} è pronta (hai la 2.0).")
                    u.notes.forEach { Text("• $it") }
                }
            },
            confirmButton = {
                TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.apkUrl))) }; if (!isForced(u)) vm.dismissUpdate(skip = false) }) { Text("Scarica") }
            },
            dismissButton = {
                if (!isForced(u)) Row {
                    TextButton(onClick = { vm.dismissUpdate(skip = true) }) { Text("Non mostrare più") }
                    TextButton(onClick = { vm.dismissUpdate(skip = false) }) { Text("Più tardi") }
                }
            }
        )
    }

    // Dialog: deep link
    vm.deepLink?.let { r ->
        if (r.url != null && r.error == null) {
            // Shown only when there is a URL and no error. Adding passes null as the first
            // argument, clears the link and switches to the TV tab.
            AlertDialog(
                onDismissRequest = { vm.deepLink = null },
                title = { Text("Aggiungi playlist") },
                text = { Text(r.url) },
                confirmButton = {
                    TextButton(onClick = { vm.addPlaylistUrl(null, r.url); vm.deepLink = null; tab = Tab.TV }) { Text("Aggiungi") }
                },
                dismissButton = { TextButton(onClick = { vm.deepLink = null }) { Text("Annulla") } }
            )
        } else {
            // Also covers a result with neither URL nor error, which shows the fallback text.
            AlertDialog(
                onDismissRequest = { vm.deepLink = null },
                title = { Text("Link non valido") },
                text = { Text(r.error ?: "Link non valido.") },
                confirmButton = { TextButton(onClick = { vm.deepLink = null }) { Text("Ok") } }
            )
        }
    }
}

// An update is forced when the installed version code (2) is below the required minimum
private fun isForced(u: UpdateInfo): Boolean = u.minVersionCode.let { it != null && 2 < it }
