/*
 * A playlist-source content-type function that ignores its argument and always returns null.
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.PlaylistSource

internal object SourceItemsNullContentType : (PlaylistSource) -> Nothing? {
    override fun invoke(item: PlaylistSource): Nothing? {
        return null
    }
}
