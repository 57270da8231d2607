/*
 * Adapts a per-channel content-type function into an index-based one by looking up items[index].
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.Channel

internal class ChannelItemsContentType(val contentType: (Channel)->Any?, val items: List<Channel>) : (Int)->Any? {
    

	override fun invoke(index: Int): Any? {
        return contentType(items[index])
	}

}
