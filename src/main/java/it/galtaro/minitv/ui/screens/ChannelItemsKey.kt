/*
 * Turns a per-channel key function into an index-based one over a fixed list.
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.Channel

internal class ChannelItemsKey(val key: (Channel)->Any, val items: List<Channel>) : (Int)->Any {
    

	override fun invoke(index: Int): Any {
        return key(items[index])
	}

}
