/*
 * Maps an index to a key by applying key to items at that index.
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.PlaylistSource

internal class SourceItemsKey(val key: (PlaylistSource)->Any, val items: List<PlaylistSource>) : (Int)->Any {
    

	override fun invoke(index: Int): Any {
        return key(items[index])
	}

}
