/*
 * Hosts the Compose UI around one playlist view model, sets up casting, and routes incoming VIEW
 * intents to deep-link handling or local playlist import. Intents are handled on first creation
 * and on each new intent. Picture-in-picture is entered on leaving when PipState.eligible is set,
 * and PipState.inPip mirrors the current mode.
 */
package it.galtaro.minitv

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import it.galtaro.minitv.player.PlaybackManager
import it.galtaro.minitv.ui.MainScreen
import it.galtaro.minitv.ui.theme.MiniTVTheme
import it.galtaro.minitv.viewmodel.PlaylistViewModel

class MainActivity : FragmentActivity() {
    private val vm: PlaylistViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        PlaybackManager.initCast(applicationContext)
        setContent {
            MiniTVTheme {
                MainScreen(vm)
            }
        }
        // Skipping restored instances keeps a configuration change from handling the same launch
        // intent twice.
        if (savedInstanceState == null) handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent makes later reads of intent return it rather than the launch
        // intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (intent.action != Intent.ACTION_VIEW) return
        when {
            // Only minitv is matched ignoring case; content and file must match exactly, and other
            // schemes are ignored.
            data.scheme.equals("minitv", ignoreCase = true) -> vm.handleDeepLink(data.toString())
            data.scheme == "content" || data.scheme == "file" -> vm.importLocalPlaylist(data)
        }
    }

    fun enterPip() {
        // Any exception from the PiP request is discarded, so a refused request leaves the
        // activity unchanged.
        runCatching {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build(),
            )
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (PipState.eligible) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        PipState.inPip = isInPictureInPictureMode
    }
}
