/*
 * Renders the TV or radio channel list: channels from the view model are split by the isRadio
 * flag, narrowed by an optional group filter, and handed either to an empty-state panel or to a
 * lazy grid of tiles. The grid's enclosing Box is the blur source and the transparent top bar is
 * its blurred child, so tiles scrolling under the bar appear frosted. The caller owns editing mode
 * and toggles it through onEditingChange. While editing is on, a long-press drag on the grid maps
 * the pointer to a tile with channelIdAt and asks the view model to move the dragged channel over
 * it. Hiding goes through a confirmation dialog whose pending channel is kept in ChannelsScreen's
 * own state, and sorting, hiding and reordering are all delegated to PlaylistViewModel.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import dev.chrisbanes.haze.hazeChild
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.ChannelOrdering
import it.galtaro.minitv.data.ChannelSortMode
import it.galtaro.minitv.ui.components.ChannelTile
import it.galtaro.minitv.viewmodel.PlaylistViewModel
import kotlinx.coroutines.launch

/**
 * Schermata dei canali (TV o radio): griglia adattiva con top bar trasparente
 * sfocata (Haze), filtro per gruppo, scelta dell'ordinamento e, in modalità
 * modifica, riordino dei canali via drag&drop dopo long-press.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChannelsScreen(
    vm: PlaylistViewModel,
    isRadio: Boolean,
    isEditing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onPlay: (Channel) -> Unit,
    onCustomize: (Channel) -> Unit,
    onGoToSources: () -> Unit,
    hazeState: HazeState,
    bottomInset: Dp,
) {
    // Recomputed only when the channel list (compared by equality) or the TV/radio flag changes;
    // every later list derives from this one, so channels of the other kind never reach the grid
    // or the group menu.
    val sourceChannels = remember(vm.channels, isRadio) { vm.channels.filter { it.isRadio == isRadio } }
    // Group names are deduplicated and sorted for the filter menu; channels in groups News, Sport,
    // News give the menu News then Sport.
    val groups = remember(sourceChannels) { sourceChannels.map { it.group }.distinct().sorted() }

    // Filtro per gruppo: stato che sopravvive alle rotazioni, separato per TV e radio.
    var selectedGroup by rememberSaveable(isRadio) { mutableStateOf<String?>(null) }
    // Se il gruppo scelto non esiste più, il filtro viene azzerato.
    if (selectedGroup != null && selectedGroup !in groups) selectedGroup = null
    // After the reset above, a selected group is always one drawn from sourceChannels, so this
    // filter keeps at least one channel whenever sourceChannels is non-empty.
    val baseChannels = remember(sourceChannels, selectedGroup) {
        sourceChannels.filter { selectedGroup == null || it.group == selectedGroup }
    }
    // Channel awaiting confirmation in the hide dialog, or null when no dialog is open; it uses
    // plain remember, so a pending confirmation is dropped on configuration change.
    var channelToHide by remember { mutableStateOf<Channel?>(null) }

    // The same background color fills the Scaffold and feeds the blur style, so the frosted bar is
    // tinted toward the screen background.
    val bg = MaterialTheme.colorScheme.background
    // Noise is switched off and the blur radius is 24 dp; only the top bar's hazeChild applies
    // this style.
    val hazeStyle = HazeDefaults.style(
        backgroundColor = bg,
        tint = HazeDefaults.tint(bg),
        blurRadius = 24.dp,
        noiseFactor = 0f,
    )

    // Window insets are zeroed so the Scaffold adds none of its own; the grid takes its top
    // padding from the top bar's height via innerPadding and its bottom padding from the caller's
    // bottomInset.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isRadio) "Radio" else "TV") },
                actions = {
                    // Scelta del criterio di ordinamento e accesso alla modalità modifica.
                    SortMenu(vm, onEditGrid = { onEditingChange(!isEditing) })
                    // Filtro per gruppo.
                    GroupMenu(groups = groups, selected = selectedGroup, onSelect = { selectedGroup = it })
                },
                modifier = Modifier.hazeChild(state = hazeState, style = hazeStyle),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    scrolledContainerColor = Color.Transparent,
                ),
            )
        },
        containerColor = bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        val gridPadding = PaddingValues(
            top = innerPadding.calculateTopPadding(),
            bottom = bottomInset,
        )

        // The full-screen Box is marked as the blur source. The grid's top padding starts its
        // content below the bar but still lets it scroll beneath, where the bar shows a blurred
        // copy.
        Box(Modifier.fillMaxSize().haze(state = hazeState)) {
            // Because of the group reset, this branch is reached only when there are no channels
            // of the current kind at all, never because a filter emptied the list.
            if (baseChannels.isEmpty()) {
                EmptyState(
                    vm = vm,
                    isRadio = isRadio,
                    onGoToSources = onGoToSources,
                )
            } else {
                // Sections with headers are used for TV only, while radio gets a flat grid; onHide
                // only records the channel, so the dialog below asks for confirmation before the
                // view model is called.
                ChannelGrid(
                    vm = vm,
                    channels = baseChannels,
                    isEditing = isEditing,
                    sectioned = !isRadio,
                    onPlay = onPlay,
                    onCustomize = onCustomize,
                    onEditGrid = { onEditingChange(!isEditing) },
                    onHide = { channelToHide = it },
                    contentPadding = gridPadding,
                )
            }
        }
    }

    // Conferma prima di nascondere un canale.
    channelToHide?.let { ch ->
        AlertDialog(
            onDismissRequest = { channelToHide = null },
            confirmButton = { TextButton(onClick = { vm.hideChannel(ch.id); channelToHide = null }) { Text("Nascondi") } },
            dismissButton = { TextButton(onClick = { channelToHide = null }) { Text("Annulla") } },
            title = { Text("Nascondi canale") },
            text = { Text("Il canale non sarà più mostrato nella griglia.") },
        )
    }
}

// Sfondo scuro semitrasparente dietro l'handle di trascinamento e il suggerimento di modifica.
private val ScrimColor = Color.Black.copy(alpha = 0.50f)

/** Menù di ordinamento dei canali e accesso alla modalità modifica della griglia. */
@Composable
private fun SortMenu(vm: PlaylistViewModel, onEditGrid: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Ordina")
        }
        // Each ChannelSortMode entry becomes a row, and the check mark follows vm.sortMode, so it
        // moves only once the view model reports the new mode.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Criteri di ordinamento.
            ChannelSortMode.entries.forEach { m ->
                DropdownMenuItem(
                    text = { Text(m.title) },
                    onClick = { vm.changeSortMode(m); open = false },
                    leadingIcon = {
                        if (vm.sortMode == m) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                )
            }
            HorizontalDivider()
            // This toggles editing through the caller rather than setting it, so choosing it while
            // already editing turns editing off.
            DropdownMenuItem(
                text = { Text("Modifica griglia") },
                onClick = { open = false; onEditGrid() },
                leadingIcon = { Icon(Icons.Filled.GridView, contentDescription = null) },
            )
        }
    }
}

/** Filtro per gruppo: "Tutti" azzera il filtro. L'icona è evidenziata se un filtro è attivo. */
@Composable
private fun GroupMenu(groups: List<String>, selected: String?, onSelect: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // The icon is tinted primary while a group is selected and onSurface when selected is
        // null.
        IconButton(onClick = { open = true }) {
            Icon(
                Icons.Filled.FilterList,
                contentDescription = "Filtra per gruppo",
                tint = if (selected != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // This row passes null, which the caller treats as no filter; its check mark shows
            // only when selected is null.
            DropdownMenuItem(
                text = { Text("Tutti") },
                onClick = { onSelect(null); open = false },
                leadingIcon = {
                    if (selected == null) Icon(Icons.Filled.Check, contentDescription = null)
                },
            )
            HorizontalDivider()
            // There is one row per group in the order given, which the caller has already sorted;
            // picking the selected group again keeps it selected rather than clearing it.
            groups.forEach { g ->
                DropdownMenuItem(
                    text = { Text(g) },
                    onClick = { onSelect(g); open = false },
                    leadingIcon = {
                        if (selected == g) Icon(Icons.Filled.Check, contentDescription = null)
                    },
                )
            }
        }
    }
}

/** Stato vuoto: caricamento o errore, quindi il collegamento alle Sorgenti. */
@Composable
private fun EmptyState(vm: PlaylistViewModel, isRadio: Boolean, onGoToSources: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Loading takes precedence: while isLoading is true the error text stays hidden even if
        // errorMessage is set, and with neither nothing appears above the icon.
        when {
            vm.isLoading -> {
                CircularProgressIndicator(); Text("Caricamento…")
            }
            else -> vm.errorMessage?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The rest of the column is shown in every state, so the button to the sources screen is
        // available during loading and after an error too.
        Icon(
            if (isRadio) Icons.Filled.Radio else Icons.Filled.Tv,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text("Nessun canale disponibile", style = MaterialTheme.typography.titleMedium)
        Text(
            "Aggiungi una playlist o un canale dalle Sorgenti.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onGoToSources) { Text("Sorgenti") }
    }
}

/**
 * Lays out the grid with optional status and edit-hint rows and handles long-press drag reordering
 * while editing. The dragged channel's id is held here and passed to each card, which draws itself
 * faded and enlarged.
 */
@Composable
private fun ChannelGrid(
    vm: PlaylistViewModel,
    channels: List<Channel>,
    isEditing: Boolean,
    sectioned: Boolean,
    onPlay: (Channel) -> Unit,
    onCustomize: (Channel) -> Unit,
    onEditGrid: () -> Unit,
    onHide: (Channel) -> Unit,
    contentPadding: PaddingValues,
) {
    // This single grid state is read by the drag handler for layout info to find the tile under
    // the pointer, and is also scrolled by it near the edges.
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Holds the id of the channel being dragged; it is null when no drag is in progress or when
    // the long-press started over a gap, header, hint or status row.
    var draggingId by remember { mutableStateOf<String?>(null) }

    // Il drag&drop parte con long-press ed è attivo solo in modalità modifica;
    // avvicinandosi ai bordi superiore/inferiore la griglia scorre.
    val dragModifier = if (isEditing) {
        // Keyed on Unit, the gesture detector persists while editing stays on; leaving edit mode
        // swaps in a plain Modifier, which removes it.
        Modifier.pointerInput(Unit) {
            // Each move event looks up the tile under the pointer and, if it is not the dragged
            // one, asks the view model to move the dragged channel there. The dragged id never
            // changes during the drag, so after the list reorders the pointer sits over the
            // dragged tile and no further move is requested until it reaches another tile.
            detectDragGesturesAfterLongPress(
                onDragStart = { offset ->
                    draggingId = gridState.channelIdAt(offset)
                },
                onDragEnd = { draggingId = null },
                onDragCancel = { draggingId = null },
                onDrag = { change, _ ->
                    change.consume()
                    val from = draggingId ?: return@detectDragGesturesAfterLongPress
                    val over = gridState.channelIdAt(change.position)
                    if (over != null && over != from) vm.moveChannel(from, over)
                    val edge = 90f
                    when {
                        // Edge distances are raw pixels, not dp: in a 2000 px tall grid, y below
                        // 90 scrolls up 30 px and y above 1910 scrolls down 30 px. A scroll is
                        // launched only per drag event, so holding the pointer still at the edge
                        // does not keep scrolling.
                        change.position.y < edge -> scope.launch { gridState.animateScrollBy(-30f) }
                        change.position.y > size.height - edge ->
                            scope.launch { gridState.animateScrollBy(30f) }
                    }
                },
            )
        }
    } else Modifier

    // Columns adapt with a minimum of GridMinCell and 14 dp gaps; a 360 dp wide grid gets two
    // columns, since three would need 3 × 150 + 2 × 14 = 478 dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(GridMinCell),
        modifier = Modifier.fillMaxSize().then(dragModifier),
        state = gridState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Status sopra la griglia: solo durante caricamento o su errore.
        if (vm.isLoading || vm.errorMessage != null) {
            // Lazy grid keys must be unique, so the status, hint and header keys share one key
            // space with channel ids; full-width rows span maxLineSpan, the current column count.
            item(key = "status", span = { GridItemSpan(maxLineSpan) }) {
                when {
                    vm.isLoading -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) { CircularProgressIndicator(); Text("Caricamento…") }
                    else -> vm.errorMessage?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }

        if (isEditing) {
            // The hint is a grid item, so it scrolls away with the content, and channelIdAt skips
            // it by key so dragging over it never triggers a move.
            item(key = "hint", span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "Tieni premuto e trascina per riordinare.",
                    style = MaterialTheme.typography.labelMedium,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ScrimColor, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }

        // ChannelOrdering.sections decides how channels are grouped and titled; each section emits
        // a header row whose key carries the h- prefix that channelIdAt skips, followed by that
        // section's tiles.
        if (sectioned) {
            // Sezioni con header a tutta larghezza.
            ChannelOrdering.sections(channels).forEach { section ->
                item(key = "h-${section.title}", span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        section.title,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 2.dp),
                    )
                }
                // Tiles are keyed by channel id so each tile keeps its state as the view model
                // reorders the list.
                items(section.channels, key = { it.id }) { ch ->
                    ChannelCard(
                        ch = ch,
                        isEditing = isEditing,
                        isDragging = ch.id == draggingId,
                        onPlay = onPlay,
                        onCustomize = onCustomize,
                        onEditGrid = onEditGrid,
                        onHide = onHide,
                    )
                }
            }
        } else {
            // Griglia piatta.
            items(channels, key = { it.id }) { ch ->
                ChannelCard(
                    ch = ch,
                    isEditing = isEditing,
                    isDragging = ch.id == draggingId,
                    onPlay = onPlay,
                    onCustomize = onCustomize,
                    onEditGrid = onEditGrid,
                    onHide = onHide,
                )
            }
        }
    }
}

/** Id del canale il cui tile contiene `p`, esclusi header, stato e suggerimento. */
private fun LazyGridState.channelIdAt(p: Offset): String? {
    // This only searches visible items, so it returns null over the 14 dp gaps between tiles and
    // for items outside the viewport. Example: a tile at x 0..300, y 200..500 contains the point
    // (150, 320). Item offsets start after the top content padding, so the pointer's y moves by
    // viewportStartOffset (minus that padding) into their space.
    val y = p.y + layoutInfo.viewportStartOffset
    // Returns the key of the first visible item whose bounds contain the point, with both edges
    // inclusive, or null if none does; keys that are not strings are skipped.
    return layoutInfo.visibleItemsInfo.firstOrNull { info ->
        val key = info.key as? String ?: return@firstOrNull false
        // These are exactly the non-channel keys that ChannelGrid emits: h- headers, status and
        // hint.
        if (key.startsWith("h-") || key == "status" || key == "hint") return@firstOrNull false
        // The x coordinate is used unchanged because the grid's padding here is only top and
        // bottom; only y needs the viewport shift computed above.
        p.x in info.offset.x.toFloat()..(info.offset.x + info.size.width).toFloat() &&
                y in info.offset.y.toFloat()..(info.offset.y + info.size.height).toFloat()
    }?.key as? String
}

/**
 * Draws one channel tile with drag feedback, an edit-mode handle and a long-press menu;
 * combinedClickable is why the experimental foundation opt-in is needed.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChannelCard(
    ch: Channel,
    isEditing: Boolean,
    isDragging: Boolean,
    onPlay: (Channel) -> Unit,
    onCustomize: (Channel) -> Unit,
    onEditGrid: () -> Unit,
    onHide: (Channel) -> Unit,
) {
    // The menu opens on long-press outside edit mode and closes on dismissal or on any item.
    var menuOpen by remember { mutableStateOf(false) }
    // While dragged, the card is drawn at 55% opacity and 105% size; these are draw-time effects,
    // so layout and the hit test in channelIdAt still use the unscaled bounds.
    Box(
        modifier = Modifier
            .alpha(if (isDragging) 0.55f else 1f)
            .scale(if (isDragging) 1.05f else 1f),
    ) {
        // Disabling the clickable in edit mode leaves the long-press to the grid's drag detector,
        // so the card menu cannot open while reordering.
        ChannelTile(
            ch,
            modifier = Modifier.combinedClickable(
                // In modalità modifica tap e long-press sono disattivati (si riordina).
                enabled = !isEditing,
                onLongClick = { menuOpen = true },
                onClick = { onPlay(ch) },
            ),
        )
        // Handle di riordino, visibile solo in modifica.
        if (isEditing) {
            // The handle is only a visual cue: a drag starts from a long-press anywhere on the
            // tile, not just on this icon.
            Icon(
                Icons.Filled.DragHandle,
                contentDescription = "Trascina per spostare",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .background(ScrimColor, CircleShape)
                    .padding(5.dp)
                    .size(16.dp),
                tint = Color.White,
            )
        }
        // The menu is anchored to this card's Box, and each item closes it before calling back
        // with this card's channel or the grid toggle.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text("Personalizza") },
                onClick = { menuOpen = false; onCustomize(ch) },
                leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text("Modifica griglia") },
                onClick = { menuOpen = false; onEditGrid() },
                leadingIcon = { Icon(Icons.Filled.GridView, contentDescription = null) },
            )
            // onHide does not hide anything by itself; ChannelsScreen opens a confirmation dialog
            // and calls vm.hideChannel only when the user confirms.
            DropdownMenuItem(
                text = { Text("Nascondi") },
                onClick = { menuOpen = false; onHide(ch) },
                leadingIcon = { Icon(Icons.Filled.VisibilityOff, contentDescription = null) },
            )
        }
    }
}

/** Larghezza minima di una colonna della griglia adattiva. */
internal val GridMinCell = 150.dp
