/*
 * Plays one channel at a time for the whole process, on a local ExoPlayer or, while a Chromecast
 * session exists, on a CastPlayer, and publishes the result through a single StateFlow. start
 * turns the channel into an ordered list of attempts, each a header profile plus an optional
 * forced MIME type, and prepare loads the current attempt into ExoPlayer. Each local error moves
 * to the next attempt and prepares again; once the list is used up, a readable message is
 * published. Both players share one listener factory that drops events from any player that is not
 * `active`. The Cast session callbacks move the current channel between the two players.
 */
package it.galtaro.minitv.player

import android.content.Context
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.ChannelHeaders
import it.galtaro.minitv.data.HttpProfiles

import java.net.URI

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Riproduzione condivisa fra [PlaybackService], lo schermo del player e il Cast.
 *
 * In locale usa ExoPlayer, provando in ordine i profili di header ([Attempt]);
 * se c'è una sessione Chromecast il canale passa al [CastPlayer], che riceve
 * solo l'URL dello stream.
 */
object PlaybackManager {

    /**
     * exo is created lazily by player(). castPlayer and castContext stay null until the
     * CastContext success listener in initCast runs.
     */
    private var exo: ExoPlayer? = null
    private var castPlayer: CastPlayer? = null
    private var castContext: CastContext? = null
    /**
     * Set by player() or initCast. prepare does nothing while it is null.
     */
    private var appContext: Context? = null

    /** Evita di ripetere [initCast]. */
    private var castInitStarted = false

    /** Player che oggi tiene il canale: il CastPlayer in cast, altrimenti ExoPlayer. */
    private var active: Player? = null

    /**
     * A null channel means nothing is loaded. prepare and moveToLocal check this before they
     * reload.
     */
    private var channel: Channel? = null
    private var attempts: List<Attempt> = emptyList()
    /**
     * Index into attempts for the profile now loaded in ExoPlayer. start and moveToLocal reset it
     * to 0, and handleError advances it.
     */
    private var attemptIndex = 0
    private var lastError: PlaybackException? = null

    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /** Stato vuoto che conserva solo le informazioni sul Cast. */
    private fun idle(): PlaybackState {
        // Keeps the Cast fields so that stopping or switching a channel does not make the UI lose
        // the connected device or the Cast button.
        val current = _state.value
        return PlaybackState(
            castReady = current.castReady,
            isCasting = current.isCasting,
            castDeviceName = current.castDeviceName,
        )
    }

    /** Apre (la prima volta) o riusa il player ExoPlayer condiviso. */
    fun player(context: Context): ExoPlayer =
        exo ?: run {
            appContext = context.applicationContext
            ExoPlayer.Builder(context.applicationContext)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    /* handleAudioFocus = */ true,
                )
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .build()
                .also { p ->
                    p.addListener(listenerFor(p))
                    // Only claims `active` when no player holds it yet, so building ExoPlayer
                    // while the CastPlayer is active does not take events away from Cast.
                    if (active == null) active = p
                    exo = p
                }
        }

    /** Avvia il canale dato, sul Cast se c'è una sessione attiva. */
    fun start(
        context: Context,
        channel: Channel,
        cookie: String = "",
    ) {
        // player() comes first so that exo and appContext exist before prepare. stop() then clears
        // the previous channel and state, which is why the new channel is assigned only after it.
        val p = player(context)
        stop()
        this.channel = channel
        lastError = null
        val candidates = HttpProfiles.candidates(channel.httpHeaders, cookie)
        val hint = mimeHint(channel.streamUrl)
        attempts = candidates.map { Attempt(it, hint) } +
            if (hint == null && !isKnownProgressive(channel.streamUrl))
                listOf(Attempt(candidates.first(), MimeTypes.APPLICATION_M3U8))
            else emptyList()
        attemptIndex = 0
        // Publishes the new channel as buffering right away. The listeners then replace
        // isBuffering as the player reports its state.
        _state.value = idle().copy(channelId = channel.id, isBuffering = true)
        val cp = castPlayer
        // A live Cast session takes the channel. Otherwise ExoPlayer becomes active and loads
        // attempt 0.
        if (cp != null && cp.isCastSessionAvailable) {
            startCast(channel)
        } else {
            active = p
            prepare(p)
        }
    }

    /** Ferma riproduzione e rilascia la sorgente (mantiene il player vivo). */
    fun stop() {
        // Stops and empties both players but does not release them, so the next start reuses the
        // same instances.
        exo?.apply { stop(); clearMediaItems() }
        castPlayer?.apply { stop(); clearMediaItems() }
        channel = null
        attempts = emptyList()
        _state.value = idle()
    }

    /** Play/pausa sul player attivo. */
    fun togglePlayPause() {
        // Does nothing when neither player has been created or claimed yet.
        val p = active ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    /**
     * Inizializza il Cast tramite Play Services; senza Play Services si resta
     * in locale. Idempotente.
     */
    fun initCast(context: Context) {
        if (castInitStarted) return
        // The flag is set before the Play Services check, so a missing Play Services install or a
        // failed getSharedInstance is not tried again on later calls.
        castInitStarted = true
        val app = context.applicationContext
        appContext = app
        // Niente Play Services -> resta in locale.
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(app) != ConnectionResult.SUCCESS
        ) {
            return
        }
        // runCatching only covers exceptions thrown synchronously by getSharedInstance. The
        // success listener runs later on the main executor.
        runCatching {
            CastContext.getSharedInstance(app, ContextCompat.getMainExecutor(app))
                .addOnSuccessListener { ctx ->
                    castContext = ctx
                    val cp = CastPlayer(ctx)
                    cp.addListener(listenerFor(cp))
                    cp.setSessionAvailabilityListener(
                        object : SessionAvailabilityListener {
                            override fun onCastSessionAvailable() = moveToCast()
                            override fun onCastSessionUnavailable() = moveToLocal()
                        },
                    )
                    castPlayer = cp
                    _state.value = _state.value.copy(castReady = true)
                    // Covers a session that is already connected when the CastPlayer is built, so
                    // the current channel moves to the TV at once.
                    if (cp.isCastSessionAvailable) moveToCast()
                }
        }
    }

    /** Il [CastContext] corrente, o null se il Cast non è stato inizializzato. */
    fun currentCastContext(): CastContext? = castContext

    /**
     * headers holds one header profile. A null mime lets ExoPlayer infer the format from the URL.
     */
    private class Attempt(val headers: Map<String, String>, val mime: String?)

    private fun path(url: String) = url.substringBefore('?').substringBefore('#').lowercase()

    private fun mimeHint(url: String): String? = when {
        path(url).endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
        path(url).endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
        url.lowercase().contains("m3u8") -> MimeTypes.APPLICATION_M3U8 // m3u8 con token in query
        else -> null
    }

    /**
     * A match here suppresses the extra forced-HLS attempt in start, because these extensions are
     * already recognized by extension.
     */
    private fun isKnownProgressive(url: String) =
        listOf(".mp3", ".aac", ".mp4", ".ts", ".ogg", ".m4a", ".flv", ".mkv", ".webm")
            .any { path(url).endsWith(it) }

    /** Mime per il Cast (in mancanza d'altro, HLS). */
    private fun castMime(url: String): String = mimeHint(url) ?: when {
        // Reached only when mimeHint returns null. Extensions not listed here, such as .ts, .mkv
        // or .flv, fall through to HLS.
        path(url).endsWith(".mp3") -> "audio/mpeg"
        path(url).endsWith(".aac") -> "audio/mp4a-latm"
        path(url).endsWith(".m4a") -> "audio/mp4"
        path(url).endsWith(".ogg") -> "audio/ogg"
        path(url).endsWith(".mp4") -> "video/mp4"
        else -> MimeTypes.APPLICATION_M3U8
    }

    /** Passa il canale al CastPlayer; la TV non riceve header né audio separato. */
    private fun startCast(ch: Channel) {
        val cp = castPlayer ?: return
        // Stops the local player first so the channel does not keep playing on the phone while the
        // TV loads it.
        exo?.apply { stop(); clearMediaItems() }
        active = cp
        val deviceName = castContext?.sessionManager?.currentCastSession?.castDevice?.friendlyName
        // Headers and a separate audio track cannot be forwarded to the receiver. This only adds a
        // notice, and casting goes ahead anyway.
        val unsupported = ch.httpHeaders.isNotEmpty() || ch.audioUrl != null
        _state.value = _state.value.copy(
            isBuffering = true,
            errorMessage = null,
            notice = if (unsupported)
                "Questo canale usa header o un audio separato: la TV non può riceverli e potrebbe non riprodurlo."
            else null,
            isCasting = true,
            castDeviceName = deviceName,
        )
        // Only the stream URL and its MIME type go to the TV. The attempt list and the audioUrl
        // are not used in Cast.
        cp.setMediaItem(mediaItem(ch, ch.streamUrl, castMime(ch.streamUrl)))
        cp.prepare()
        cp.playWhenReady = true
    }

    private fun moveToCast() {
        // With a channel loaded, the full handoff runs. Without one, only `active` and the casting
        // flags change, so the next start goes to Cast.
        val ch = channel
        if (ch != null) {
            startCast(ch)
            return
        }
        active = castPlayer
        val deviceName = castContext?.sessionManager?.currentCastSession?.castDevice?.friendlyName
        _state.value = _state.value.copy(isCasting = true, castDeviceName = deviceName)
    }

    private fun moveToLocal() {
        // Empties the CastPlayer so it no longer holds the channel after the session ends.
        castPlayer?.apply { stop(); clearMediaItems() }
        val p = exo
        active = p
        _state.value = _state.value.copy(
            errorMessage = null,
            notice = null,
            isCasting = false,
            castDeviceName = null,
        )
        // Restarts from attempt 0, because the profile that worked before the handoff is not
        // remembered. If exo was never created or no channel is loaded, only the state changes.
        if (p != null && channel != null) {
            attemptIndex = 0
            _state.value = _state.value.copy(isBuffering = true)
            prepare(p)
        }
    }

    /** Metadati comuni (ExoPlayer e Cast). L'artwork resta best-effort. */
    private fun mediaItem(ch: Channel, url: String, mime: String?): MediaItem {
        val md = MediaMetadata.Builder()
            .setTitle(ch.name)
            .setArtist(ch.group.ifEmpty { "MiniTV" })
        // A logo URL that fails to parse leaves the item without artwork instead of aborting the
        // build.
        ch.logoUrl?.let { runCatching { md.setArtworkUri(Uri.parse(it)) } }
        return MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(md.build())
            .also { if (mime != null) it.setMimeType(mime) }
            .build()
    }

    // region build & handoff (ExoPlayer locale)

    /** Carica la sorgente in ExoPlayer locale con gli header del tentativo corrente. */
    private fun prepare(p: ExoPlayer) {
        // Returns silently without a channel, without a context, or when attemptIndex is past the
        // end of attempts.
        val ch = channel ?: return
        val ctx = appContext ?: return
        val a = attempts.getOrNull(attemptIndex) ?: return
        // User-Agent is taken out of the map and set through setUserAgent. The remaining headers
        // are sent as default properties on every request. A profile without a User-Agent gets the
        // default one.
        val userAgent = a.headers["User-Agent"] ?: ChannelHeaders.DEFAULT_USER_AGENT
        val rest = a.headers.filterKeys { it != "User-Agent" }
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(rest)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
        // One data source factory serves both the video and the audio source, so both are
        // requested with the same attempt's headers.
        val mediaFactory = DefaultMediaSourceFactory(ctx).setDataSourceFactory(httpFactory)

        // Audio separato: lo fondiamo con MergingMediaSource.
        var source: MediaSource = mediaFactory.createMediaSource(mediaItem(ch, ch.streamUrl, a.mime))
        // The audio source takes its MIME type from its own URL, not from the attempt's forced
        // type.
        ch.audioUrl?.let { aUrl ->
            source = MergingMediaSource(source, mediaFactory.createMediaSource(mediaItem(ch, aUrl, mimeHint(aUrl))))
        }
        p.setMediaSource(source)
        p.prepare()
        p.playWhenReady = true
    }
    // endregion

    /** Errore in locale: prova il tentativo successivo, poi mostra il messaggio. */
    private fun handleError(error: PlaybackException) {
        val p = exo ?: return
        lastError = error
        // With three attempts, errors at indices 0 and 1 each lead to one retry, and an error at
        // index 2 publishes the message.
        if (attemptIndex + 1 < attempts.size) {
            attemptIndex++
            prepare(p)
            return
        }
        _state.value = _state.value.copy(
            isBuffering = false,
            errorMessage = friendlyMessage(error, channel?.streamUrl),
        )
    }

    fun friendlyMessage(error: PlaybackException, url: String?): String {
        // A null or malformed URL leaves the host empty, so the message reads "Server non
        // raggiungibile ()."
        val host = url?.let { runCatching { URI(it).host }.getOrNull() } ?: ""
        val cause = error.cause
        val message = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Server non raggiungibile ($host)."
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Connessione scaduta. Riprova."
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                // The HTTP status is available only when the cause is an
                // InvalidResponseCodeException; otherwise code stays null and takes the generic
                // branch.
                val code = (cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                when (code) {
                    401, 403 -> "Permessi richiesti dal server ($code): potrebbero servire header o cookie."
                    404 -> "Canale non trovato (404)."
                    null -> "Il server ha rifiutato la richiesta."
                    else -> "Il server ha risposto con errore HTTP $code."
                }
            }
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            -> "Formato dello stream non riconosciuto."
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            -> "Questo dispositivo non riesce a decodificare il canale."
            else -> error.localizedMessage ?: "Riproduzione interrotta."
        }
        return "[Riproduzione] $message"
    }

    /** Listener comune: la clessidra segue il player attivo, l'errore fa il retry. */
    private fun listenerFor(owner: Player) = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Events from a player that does not hold the channel, such as the idle ExoPlayer
            // during Cast, are ignored here and in the two callbacks below.
            if (owner !== active) return
            _state.value = _state.value.copy(isPlaying = isPlaying)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (owner !== active) return
            // isBuffering is true only in STATE_BUFFERING. Reaching STATE_READY also clears an
            // error left by an earlier failed attempt.
            _state.value = _state.value.copy(isBuffering = playbackState == Player.STATE_BUFFERING)
            if (playbackState == Player.STATE_READY) _state.value = _state.value.copy(errorMessage = null)
        }

        override fun onPlayerError(error: PlaybackException) {
            if (owner !== active) return
            // A Cast error is published at once because there are no other profiles to try on the
            // TV. A local error goes through handleError.
            if (owner === castPlayer) {
                // Niente retry di profili in cast: la TV riceve solo l'URL.
                _state.value =
                    _state.value.copy(
                        isBuffering = false,
                        errorMessage = "[Cast] La TV non riesce a riprodurre questo canale (potrebbe richiedere header o non supportare lo stream).",
                    )
                return
            }
            handleError(error)
        }
    }
}
