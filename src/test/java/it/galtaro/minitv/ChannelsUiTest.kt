/*
 * Runs Robolectric UI tests that seed a stored library, launch the app and drive it through the
 * Compose test rule on a fixed 411 by 891 dp screen. Each test seeds channels with seedLibrary and
 * opens the app with launch().use, so the scenario is closed at the end. Each one waits for a tile
 * or a text before acting. Tabs are matched as selectable nodes with their label, which separates
 * bottom bar items from other nodes with the same text.
 */
package it.galtaro.minitv

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import it.galtaro.minitv.data.ChannelSortMode
import it.galtaro.minitv.data.LibraryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Start, the TV and Radio grids, sorting and arranging, hiding, Personalizza and Cerca. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ChannelsUiTest {
    /**
     * createEmptyComposeRule sets no content itself; the UI comes from the activity that launch
     * starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waiting for the seeded tile first confirms that the stored library was loaded before the
     * five tabs are checked.
     */
    @Test fun startLoadsTheStoredLibraryUnderFiveTabs() {
        seedLibrary(channel("Rai News", "News"))
        launch().use {
            compose.waitForTile("Rai News")
            listOf("TV", "Radio", "Cerca", "Sorgenti", "Info").forEach { compose.onNode(tabNode(it)).assertExists() }
        }
    }

    /**
     * Checks four things: the TV grid shows group headers and leaves out the Radio group, the
     * Sport filter hides other groups, a tap while editing the grid does not open the player, and
     * a tap on a radio tile does.
     */
    @Test fun tvGridIsSectionedAndFilteredRadioIsFlatAndATapPlays() {
        seedLibrary(channel("Rai News", "News"), channel("Sport 1", "Sport"), channel("Radio Uno", "Radio"))
        launch().use {
            compose.waitForTile("Rai News")
            assertTrue(compose.exists("News") && compose.exists("Sport"))
            assertFalse(compose.exists("Radio Uno"))
            compose.onNodeWithContentDescription("Filtra per gruppo").performClick()
            compose.click("Sport")
            compose.waitUntil { !compose.exists("Rai News") }
            // A long press opens the tile menu, where Modifica griglia turns editing on. The tap
            // that follows must not play, so neither the menu item nor Indietro may remain.
            compose.onNodeWithContentDescription("Sport 1").performTouchInput { longClick() }
            compose.click("Modifica griglia")
            compose.onNodeWithContentDescription("Sport 1").performClick()
            assertFalse(compose.exists("Modifica griglia") || compose.exists("Indietro"))
            compose.tab("Radio")
            compose.waitForTile("Radio Uno")
            compose.onNodeWithContentDescription("Radio Uno").performClick()
            compose.onNodeWithContentDescription("Indietro").assertExists()
        }
    }

    @Test fun emptyStateLeadsToSources() {
        launch().use {
            compose.waitForText("Nessun canale disponibile")
            // Excluding selectable nodes hits the Sorgenti button of the empty state rather than
            // the bottom bar tab with the same text.
            compose.onNode(androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.hasText("Sorgenti")
                and !androidx.compose.ui.test.isSelectable()).performClick()
            compose.waitForText("Aggiungi sorgente")
        }
    }

    @Test fun sortMenuAndGridEditingReorderAndPersist() {
        seedLibrary(channel("A radio", "Radio"), channel("B radio", "Radio"), channel("C radio", "Radio"))
        launch().use { scenario ->
            compose.tab("Radio")
            compose.waitForTile("A radio")
            // Sorting is switched to Manuale and checked on the view model before grid editing is
            // opened from the same menu.
            compose.onNodeWithContentDescription("Ordina").performClick()
            compose.click("Manuale")
            val vm = scenario.vm
            assertEquals(ChannelSortMode.MANUAL, vm.sortMode)
            compose.onNodeWithContentDescription("Ordina").performClick()
            compose.click("Modifica griglia")
            compose.waitForText("Tieni premuto e trascina per riordinare.")
            // Bounds are read before the drag. After a one-second hold on A, ten equal steps move
            // it from A's centre to C's centre.
            val from = compose.onNodeWithContentDescription("A radio").fetchSemanticsNode().boundsInRoot
            val to = compose.onNodeWithContentDescription("C radio").fetchSemanticsNode().boundsInRoot
            val tile = compose.onNodeWithContentDescription("A radio")
            tile.performTouchInput { down(center) }
            compose.mainClock.advanceTimeBy(1_000)
            tile.performTouchInput {
                val step = (to.center - from.center) / 10f
                repeat(10) { moveBy(step) }
                up()
            }
            // Dropping A on C's place must give B, C, A in the view model and then in the saved
            // layout. Saved entries are compared by their last path segment. The second wait
            // allows up to 10 seconds for the store to be written.
            compose.waitUntil { vm.channels.map { it.name } == listOf("B radio", "C radio", "A radio") }
            compose.waitUntil(10_000) {
                LibraryStore(app).load().layout.manualOrder.map { it.substringAfterLast('/') } ==
                    listOf("B_radio.m3u8", "C_radio.m3u8", "A_radio.m3u8")
            }
        }
    }

    @Test fun hiddenChannelComesBackFromSources() {
        seedLibrary(channel("Rai News", "News"), channel("Sport 1", "Sport"))
        launch().use {
            compose.waitForTile("Rai News")
            compose.onNodeWithContentDescription("Rai News").performTouchInput { longClick() }
            // The test needs two Nascondi clicks before the tile disappears.
            compose.click("Nascondi")
            compose.click("Nascondi")
            compose.waitUntil { !compose.exists("Rai News") }
            compose.tab("Sorgenti")
            // The test expects the Sources hidden section title to show a count of 1.
            compose.waitForText("Canali nascosti (1)")
            compose.click("Ripristina")
            compose.tab("TV")
            compose.waitForTile("Rai News")
        }
    }

    @Test fun personalizzaSavesAndResets() {
        seedLibrary(channel("Rai News", "News"))
        launch().use {
            compose.waitForTile("Rai News")
            compose.onNodeWithContentDescription("Rai News").performTouchInput { longClick() }
            compose.click("Personalizza")
            compose.field("Nome").performTextReplacement("Notizie")
            compose.click("Salva")
            compose.waitForTile("Notizie")
            compose.onNodeWithContentDescription("Notizie").performTouchInput { longClick() }
            compose.click("Personalizza")
            // The reset button lies low in the sheet, so it is scrolled into view before the
            // click. The tile name returning to Rai News shows the saved customisation was
            // dropped.
            compose.onNode(androidx.compose.ui.test.hasText("Ripristina i valori della playlist")).performScrollTo().performClick()
            compose.waitForTile("Rai News")
        }
    }

    @Test fun searchFindsByPartOfTheNameAndPlays() {
        seedLibrary(channel("Rai News", "News"), channel("Città Sport", "Sport"))
        launch().use {
            compose.waitForTile("Rai News")
            compose.tab("Cerca")
            // The lowercase, unaccented query "citta" must match "Città Sport", which relies on
            // SearchScreen folding both the query and the names.
            compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("citta")
            compose.waitForTile("Città Sport")
            assertFalse(compose.exists("Rai News"))
            compose.onNodeWithContentDescription("Città Sport").performClick()
            compose.onNodeWithContentDescription("Indietro").assertExists()
        }
    }

    /**
     * Bottom bar items are selectable, which sets them apart from buttons and texts with the same
     * label.
     */
    private fun tabNode(label: String) = androidx.compose.ui.test.isSelectable() and androidx.compose.ui.test.hasText(label)
}
