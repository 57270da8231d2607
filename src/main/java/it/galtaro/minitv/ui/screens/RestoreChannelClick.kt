/*
 * Click handler that passes the captured channel's id to the view model's restoreChannel.
 */
package it.galtaro.minitv.ui.screens

import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.viewmodel.PlaylistViewModel

internal class RestoreChannelClick(private val vm: PlaylistViewModel, private val channel: Channel) : () -> Unit {
    override fun invoke() {
        vm.restoreChannel(channel.id)
    }
}
