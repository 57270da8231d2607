package it.galtaro.minitv.player

import android.content.Intent

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Servizio di riproduzione audio/in background.
 *
 * Ospita il player condiviso di [PlaybackManager] dietro una [MediaSession],
 * così la riproduzione continua anche fuori dall'app.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, PlaybackManager.player(this)).build().also {
            addSession(it)
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swipe-away dai recenti: ferma il servizio SOLO se non si sta riproducendo.
        val player = session?.player
        // The service stops if there is nothing loaded or playback will not resume.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Only the session is released. The shared ExoPlayer stays with PlaybackManager.
        session?.release()
        session = null
        super.onDestroy()
    }
}
