/*
 * Adapts a per-source content-type function into an index-based one; indexes outside items throw.
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.PlaylistSource

internal class SourceItemsContentType(val contentType: (PlaylistSource)->Any?, val items: List<PlaylistSource>) : (Int)->Any? {
    

	override fun invoke(index: Int): Any? {
        return contentType(items[index])
	}

}
