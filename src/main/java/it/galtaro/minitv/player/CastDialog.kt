package it.galtaro.minitv.player

import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteDialogFactory
import androidx.mediarouter.media.MediaRouter

/**
 * Apre la dialog Cast usando il selettore **fuso** del CastContext.
 * Se siamo già in cast con un dispositivo che corrisponde al selettore
 * mostra i controlli; altrimenti (route di default/bluetooth) la chooser.
 */
object CastDialog {
    private const val TAG = "MiniTVCastDialog"

    fun show(activity: FragmentActivity) {
        // Without a cast context or selector, nothing opens.
        val ctx = PlaybackManager.currentCastContext() ?: return
        val selector = ctx.mergedSelector ?: return
        val fm = activity.supportFragmentManager
        // The shared tag means a dialog already showing blocks another, so repeated taps never
        // stack a second one.
        if (fm.findFragmentByTag(TAG) != null) return

        val router = MediaRouter.getInstance(activity)
        val route = router.selectedRoute
        val factory = MediaRouteDialogFactory.getDefault()

        // Controls appear only for a real cast route the selector accepts; the default or
        // Bluetooth route falls through to the chooser.
        if (!route.isDefaultOrBluetooth && route.matchesSelector(selector)) {
            factory.onCreateControllerDialogFragment().show(fm, TAG)
        } else {
            val frag = factory.onCreateChooserDialogFragment()
            frag.setRouteSelector(selector)
            frag.show(fm, TAG)
        }
    }
}
