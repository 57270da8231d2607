/*
 * Implements the Sources tab: it lists saved sources with an on/off switch and refresh, edit and
 * delete actions, and hosts every dialog and sheet for adding or changing them. One MutableState
 * records which dialog is open. Rows and dialogs write SourceDialog values into it, and the when
 * after the Scaffold renders the matching one, so at most one dialog shows at a time. Every change
 * goes to PlaylistViewModel, whose sources, hidden channels, loading flag, error and cookie are
 * read here on each recomposition.
 */
package it.galtaro.minitv.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.galtaro.minitv.data.ChannelHeaders
import it.galtaro.minitv.data.PlaylistSource
import it.galtaro.minitv.data.PlaylistSourceType
import it.galtaro.minitv.data.SourceNotes
import it.galtaro.minitv.data.Urls
import it.galtaro.minitv.viewmodel.PlaylistViewModel
import kotlinx.coroutines.launch

/**
 * Sorgenti: aggiunta di playlist e canali, elenco delle sorgenti con interruttore e azioni, cookie
 * globale, canali nascosti e guida.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourcesScreen(vm: PlaylistViewModel) {
    // The dialog choice is held with remember, not rememberSaveable, so it is not restored when
    // the activity is recreated. Null means no dialog is open.
    val dialog = remember { mutableStateOf<SourceDialog?>(null) }
    // vm.setSource is called inside launch on this scope, which is cancelled when SourcesScreen
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // Selettore di file di sistema: il file scelto viene copiato e diventa una sorgente locale.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importLocalPlaylist(it) }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Sorgenti") }) }) { padding ->
        val sources = vm.sources
        // Both lists are read once here, so the item counts and the index lookups below use the
        // same list within one pass.
        val hidden = vm.hiddenChannels
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { SourcesAddSourceItem(dialog)(this) }
            // The progress bar and the error text sit between the add item and the source rows.
            // They appear only while vm.isLoading is true or errorMessage is set.
            if (vm.isLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            vm.errorMessage?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error) }
            }
            // { it.id } is the key selector handed to SourceItemsKey, so a row's identity follows
            // its source rather than its position.
            items(
                sources.size,
                key = SourceItemsKey({ it.id }, sources),
                contentType = SourceItemsContentType(SourceItemsNullContentType, sources),
            ) { index ->
                val source = sources[index]
                // The switch is controlled: active is true only while the id is in
                // vm.activeSourceIds. A flip moves the switch only after the view model updates
                // that set.
                SourceRow(
                    source = source,
                    active = source.id in vm.activeSourceIds,
                    onActiveChange = { on -> scope.launch { vm.setSource(source, on) } },
                    onRefresh = RefreshSourceClick(vm, source),
                    onEdit = SourceEditClick(source, dialog),
                    onDelete = DeleteSourceClick(source, dialog),
                )
            }
            // The cookie field writes vm.cookie on every keystroke. Its supporting text says the
            // cookie is sent with remote playlists and streams.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    SectionTitle("Cookie")
                    FormField(
                        value = vm.cookie,
                        onValueChange = { vm.cookie = it },
                        label = "Cookie globale",
                        placeholder = "nome=valore; altro=valore",
                        supportingText = "Inviato con le playlist remote e con gli stream.",
                    )
                }
            }
            // The hidden section (title, one row per channel and the restore item) exists only
            // when at least one channel is hidden. Its keys carry a "hidden-" prefix because keys
            // must be unique across the whole LazyColumn, source rows included.
            if (hidden.isNotEmpty()) {
                item { HiddenChannelsTitleItem(vm)(this) }
                items(
                    hidden.size,
                    key = ChannelItemsKey({ "hidden-" + it.id }, hidden),
                    contentType = ChannelItemsContentType(ChannelItemsNullContentType, hidden),
                ) { index ->
                    val channel = hidden[index]
                    // The name takes the remaining width, which keeps the Ripristina button at the
                    // row's end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(channel.name, Modifier.weight(1f))
                        TextButton(onClick = RestoreChannelClick(vm, channel)) { Text("Ripristina") }
                    }
                }
                item { RestoreHiddenChannelsItem(vm)(this) }
            }
            item { GuideItem(dialog)(this) }
        }
    }

    // close is shared by every dialog below. Actions that start something else call it first, so
    // the dialog is gone before the picker opens or the view model is called.
    val close = { dialog.value = null }
    when (val d = dialog.value) {
        null -> {}
        SourceDialog.Chooser -> ChooserDialog(
            dialog,
            onFile = { close(); picker.launch(arrayOf("*/*")) },
            onDemo = { close(); vm.importDemoPlaylist() },
        )
        // The title is passed trimmed and may be empty. The URL is passed trimmed and has already
        // passed Urls.isWeb in the sheet.
        SourceDialog.AddUrl -> AddUrlSheet(close) { title, url -> close(); vm.addPlaylistUrl(title, url) }
        SourceDialog.Single -> SingleChannelSheet(vm, close)
        SourceDialog.Guide -> GuideDialog(close)
        is SourceDialog.Edit -> vm.sources.find { it.id == d.id }?.let { EditSheet(vm, it, close) }
        is SourceDialog.ConfirmDelete -> vm.sources.find { it.id == d.id }?.let { source ->
            AlertDialog(
                onDismissRequest = close,
                title = { Text("Elimina sorgente") },
                text = {
                    Text(
                        "«${source.title}» e i suoi canali verranno rimossi." +
                            if (source.type.isRemote || source.type == PlaylistSourceType.SINGLE_CHANNEL) ""
                            else " Anche il file importato verrà eliminato."
                    )
                },
                confirmButton = { TextButton(onClick = { close(); vm.deleteSource(source.id) }) { Text("Elimina") } },
                dismissButton = { TextButton(onClick = close) { Text("Annulla") } },
            )
        }
    }
}

/** Descrizione del tipo di sorgente mostrata sotto il titolo. */
private fun PlaylistSourceType.label(): String = when (this) {
    // This when is an expression over the enum, so it must be exhaustive: a new PlaylistSourceType
    // will not compile until it gets a label here.
    PlaylistSourceType.REMOTE_M3U -> "Playlist M3U remota"
    PlaylistSourceType.REMOTE_JSON -> "Playlist JSON remota"
    PlaylistSourceType.LOCAL_M3U -> "File M3U importato"
    PlaylistSourceType.LOCAL_JSON -> "File JSON importato"
    PlaylistSourceType.SINGLE_CHANNEL -> "Canale singolo"
}

/**
 * Draws one card per source: title and type label beside the switch, an optional status line, then
 * the three action buttons. The card keeps no state; every action is a callback from
 * SourcesScreen.
 */
@Composable
private fun SourceRow(
    source: PlaylistSource,
    active: Boolean,
    onActiveChange: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(source.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    source.type.label(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = active, onCheckedChange = onActiveChange)
        }
        // The status line appears only once a source has a lastStatus. For example, 120 channels,
        // 3 skipped and message "ok" give "120 canali, 3 scartati · ok". With no skips and no
        // message the line is just "120 canali". isError colours the whole line as an error.
        source.lastStatus?.let { status ->
            val counts = "${status.channelCount} canali" +
                if (status.skippedCount > 0) ", ${status.skippedCount} scartati" else ""
            Text(
                listOfNotNull(counts, status.message).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = if (status.isError) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Aggiorna") }
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, contentDescription = "Modifica") }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Elimina") }
        }
    }
}

/**
 * confirmButton is left empty; each option is its own text button. Annulla and a tap outside both
 * clear the dialog without choosing.
 */
@Composable
private fun ChooserDialog(dialog: MutableState<SourceDialog?>, onFile: () -> Unit, onDemo: () -> Unit) {
    AlertDialog(
        onDismissRequest = { dialog.value = null },
        title = { Text("Aggiungi sorgente") },
        text = {
            Column {
                TextButton(onClick = { dialog.value = SourceDialog.AddUrl }) { Text("Playlist da URL") }
                TextButton(onClick = onFile) { Text("File dal dispositivo") }
                TextButton(onClick = { dialog.value = SourceDialog.Single }) { Text("Canale singolo") }
                TextButton(onClick = onDemo) { Text("Playlist demo") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { dialog.value = null }) { Text("Annulla") } },
    )
}

/**
 * Title and URL are remembered only while the sheet is shown, so each opening starts blank.
 */
@Composable
private fun AddUrlSheet(onDismiss: () -> Unit, onAdd: (String?, String) -> Unit) {
    var title by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // valid is recomputed on each keystroke. Urls.isWeb needs an absolute http or https address
    // with a host, so relative text such as "lista.m3u" fails because no base is given.
    val valid = Urls.isWeb(url.trim())
    FormSheet(
        title = "Playlist da URL",
        confirmLabel = "Aggiungi",
        canConfirm = valid,
        onDismiss = onDismiss,
        onConfirm = { onAdd(title.trim(), url.trim()) },
    ) {
        FormField(value = title, onValueChange = { title = it }, label = "Titolo (facoltativo)")
        // The field turns red only once something is typed, so an empty field is not marked,
        // although Aggiungi stays disabled.
        FormField(
            value = url,
            onValueChange = { url = it },
            label = "URL playlist",
            placeholder = "https://…/lista.m3u",
            isError = url.isNotBlank() && !valid,
            supportingText = "M3U o JSON (.json), indirizzo http o https.",
        )
    }
}

/** Campi comuni ai fogli del canale singolo: nome escluso, che sta nel titolo della sorgente. */
@Composable
private fun ChannelFieldsEditor(
    url: MutableState<String>,
    group: MutableState<String>,
    logo: MutableState<String>,
    audio: MutableState<String>,
    headers: MutableState<String>,
) {
    // The fields take MutableState objects owned by the caller, so SingleChannelSheet and
    // EditSheet share this layout while keeping their own values. The stream URL gets no error
    // marker here: SingleChannelSheet checks it in canConfirm, and EditSheet passes the result of
    // Urls.resolve to updateSource.
    FormField(url.value, { url.value = it }, "URL stream", "https://…/stream.m3u8")
    FormField(group.value, { group.value = it }, "Gruppo", "es. News, Radio")
    // Logo and audio are optional. A blank value passes; anything else must be an http or https
    // URL.
    FormField(logo.value, { logo.value = it }, "Logo", "https://…/logo.png",
        isError = !optionalWebOk(logo.value))
    FormField(audio.value, { audio.value = it }, "Audio separato", "https://…/audio.m3u8",
        isError = !optionalWebOk(audio.value))
    // Headers are free text, one per line, and are parsed only on confirm by the callers. The hint
    // lists ChannelHeaders.allowedNames.
    FormField(
        headers.value, { headers.value = it }, "Intestazioni HTTP", "Referer: https://…", singleLine = false,
        supportingText = "Una per riga, \"Nome: valore\": " + ChannelHeaders.allowedNames.joinToString(", ") + ".",
    )
}

private fun optionalWebOk(text: String) = text.isBlank() || Urls.isWeb(text.trim())

@Composable
private fun SingleChannelSheet(vm: PlaylistViewModel, onDismiss: () -> Unit) {
    // All six states use plain remember and the sheet is composed only while dialog is Single, so
    // each opening starts empty.
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val group = remember { mutableStateOf("") }
    val logo = remember { mutableStateOf("") }
    val audio = remember { mutableStateOf("") }
    val headers = remember { mutableStateOf("") }
    FormSheet(
        title = "Canale singolo",
        confirmLabel = "Aggiungi",
        canConfirm = name.value.isNotBlank() && Urls.resolve(url.value, null) != null &&
            optionalWebOk(logo.value) && optionalWebOk(audio.value),
        onDismiss = onDismiss,
        onConfirm = {
            onDismiss()
            vm.addSingleChannel(
                name.value.trim(), url.value.trim(), group.value, logo.value, audio.value, ChannelHeaders.parse(headers.value),
            )
        },
    ) {
        // Name sits outside ChannelFieldsEditor because in EditSheet the same value is the source
        // title.
        FormField(name.value, { name.value = it }, "Nome")
        ChannelFieldsEditor(url, group, logo, audio, headers)
    }
}

@Composable
private fun EditSheet(vm: PlaylistViewModel, source: PlaylistSource, onDismiss: () -> Unit) {
    // Every field state is remembered with source.id as key. Opening the sheet for another source
    // reloads the values from that source, while recompositions for the same source keep the
    // user's edits.
    val notes = remember(source.id) { SourceNotes.decode(source.notes) }
    val title = remember(source.id) { mutableStateOf(source.title) }
    val url = remember(source.id) { mutableStateOf(source.url.orEmpty()) }
    val group = remember(source.id) { mutableStateOf(notes["group"].orEmpty()) }
    val logo = remember(source.id) { mutableStateOf(notes["logo"].orEmpty()) }
    val audio = remember(source.id) { mutableStateOf(notes["audio"].orEmpty()) }
    // Headers stored in the notes are turned back into editable text through
    // ChannelHeaders.format.
    val headers = remember(source.id) { mutableStateOf(ChannelHeaders.format(ChannelHeaders.headersFromNotes(notes))) }
    // single chooses both which fields are shown and what is checked. Only a single channel's logo
    // and audio can disable Salva; any other type can always be saved.
    val single = source.type == PlaylistSourceType.SINGLE_CHANNEL
    FormSheet(
        title = "Modifica sorgente",
        confirmLabel = "Salva",
        canConfirm = !single || (optionalWebOk(logo.value) && optionalWebOk(audio.value)),
        onDismiss = onDismiss,
        onConfirm = {
            onDismiss()
            // Un URL non valido arriva come null: il view model risponde con il suo messaggio.
            vm.updateSource(
                id = source.id,
                title = title.value,
                url = when {
                    // Remote URLs go through Urls.web and single-channel URLs through
                    // Urls.resolve, the same checks used when adding. Imported files always send
                    // null for url. Group, logo and audio are sent for every type, though only a
                    // single channel shows those fields.
                    source.type.isRemote -> Urls.web(url.value)
                    single -> Urls.resolve(url.value, null)
                    else -> null
                },
                group = group.value,
                logoUrl = logo.value,
                audioUrl = audio.value,
                httpHeaders = if (single) ChannelHeaders.parse(headers.value) else null,
            )
        },
    ) {
        // For a single channel the title is the channel name, so the label reads Nome.
        FormField(title.value, { title.value = it }, if (single) "Nome" else "Titolo")
        when {
            // A remote playlist shows only its URL field. An imported file shows only the title
            // and an explanatory note.
            source.type.isRemote -> FormField(url.value, { url.value = it }, "URL playlist", "https://…/lista.m3u")
            single -> ChannelFieldsEditor(url, group, logo, audio, headers)
            else -> Text(
                "Per un file importato si può cambiare solo il titolo.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun GuideDialog(onDismiss: () -> Unit) {
    // The guide is static text. Its only button calls onDismiss, the same as a tap outside.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Guida a M3U e licenze") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "M3U: la prima riga è #EXTM3U; ogni canale è una riga #EXTINF con attributi come " +
                        "group-title=\"News\" e tvg-logo=\"https://…\", seguita dall'URL dello stream."
                )
                Text(
                    "JSON: un elenco di oggetti, o un oggetto con \"entries\", ognuno con name, url e " +
                        "se serve group, logo, audioURL e headers."
                )
                Text(
                    "Aggiungi solo contenuti che hai il diritto di vedere: MiniTV non fornisce canali e " +
                        "l'uso di flussi di terzi è responsabilità dell'utente."
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Ho capito") } },
    )
}
