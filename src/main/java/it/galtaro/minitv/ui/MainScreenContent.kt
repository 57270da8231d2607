/*
 * Picks the screen for the selected bottom tab and builds the bottom navigation items. TV and
 * Radio share one ChannelsScreen, told apart by isRadio, and are the only screens that get the
 * haze state and the grid-editing flag. Every other tab sits in a Box that reserves the bottom
 * padding. The caller owns the selected tab and the editing flag, and changes come back only
 * through onTab and onEditingGridChange.
 */
package it.galtaro.minitv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.chrisbanes.haze.HazeState
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.ui.screens.ChannelsScreen
import it.galtaro.minitv.ui.screens.InfoScreen
import it.galtaro.minitv.ui.screens.SearchScreen
import it.galtaro.minitv.ui.screens.SourcesScreen
import it.galtaro.minitv.viewmodel.PlaylistViewModel

/**
 * Schermata della scheda scelta. [isEditingGrid] è la modalità "Modifica griglia" di TV e
 * Radio, che [onEditingGridChange] accende e spegne.
 */
@Composable
fun MainScreenContent(
    hazeState: HazeState,
    tab: Tab,
    vm: PlaylistViewModel,
    isEditingGrid: Boolean,
    onTab: (Tab) -> Unit,
    onPlay: (Channel) -> Unit,
    onCustomize: (Channel) -> Unit,
    padding: PaddingValues,
    onEditingGridChange: (Boolean) -> Unit,
) {
    // ChannelsScreen gets the bottom inset as a plain value (bottomInset) rather than a padded
    // wrapper, so it decides itself how to use the space under the bar. The other screens get the
    // inset as ordinary padding.
    when (tab) {
        // The empty-state link to Sources changes tab through the same onTab callback the bottom
        // bar uses.
        Tab.TV, Tab.RADIO -> ChannelsScreen(
            vm = vm,
            isRadio = tab == Tab.RADIO,
            isEditing = isEditingGrid,
            onEditingChange = onEditingGridChange,
            onPlay = onPlay,
            onCustomize = onCustomize,
            onGoToSources = { onTab(Tab.SOURCES) },
            hazeState = hazeState,
            bottomInset = padding.calculateBottomPadding(),
        )
        else -> Box(Modifier.padding(bottom = padding.calculateBottomPadding())) {
            // TV and RADIO never reach this inner when. Any tab other than SEARCH and SOURCES
            // falls to the else branch and shows InfoScreen.
            when (tab) {
                Tab.SEARCH -> SearchScreen(vm, onPlay)
                Tab.SOURCES -> SourcesScreen(vm)
                else -> InfoScreen(vm)
            }
        }
    }
}

/** Una voce della barra in basso per ogni [Tab]; cambiare scheda chiude la modifica della griglia. */
@Composable
fun RowScope.mainScreenNavBarItems(
    tab: Tab,
    isEditingGrid: Boolean,
    onTab: (Tab) -> Unit,
    onEditingGridChange: (Boolean) -> Unit,
) {
    // Items follow Tab.entries, so the enum order is the order on screen. On a click, editing is
    // turned off before the tab changes, so no tab switch leaves grid editing on. A tap on the tab
    // already selected still runs both steps.
    Tab.entries.forEach { t ->
        NavigationBarItem(
            selected = tab == t,
            onClick = {
                if (isEditingGrid) onEditingGridChange(false)
                onTab(t)
            },
            icon = { Icon(t.icon, contentDescription = null) },
            label = { Text(t.label) },
        )
    }
}
