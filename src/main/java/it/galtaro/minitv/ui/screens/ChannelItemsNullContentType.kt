/*
 * A channel content-type function that returns null for every channel.
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.Channel

internal object ChannelItemsNullContentType : (Channel) -> Nothing? {
    override fun invoke(item: Channel): Nothing? {
        return null
    }
}
