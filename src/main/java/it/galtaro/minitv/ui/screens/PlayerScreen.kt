/*
 * Shows one channel in one of three ways: it hands a Dailymotion URL to an outside player, shows a
 * play/pause panel for radio or casting, or binds a PlayerView to the shared PlaybackManager
 * engine. An effect keyed on the channel id starts the stream and the background service. A
 * matching DisposableEffect stops both and restores orientation and system bars when the screen
 * leaves or the channel changes. Playback state from PlaybackManager drives PiP eligibility in
 * PipState, while local fullscreen state drives window insets and orientation. The top bar and the
 * notice and error lines are hidden in fullscreen or PiP.
 */
package it.galtaro.minitv.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import it.galtaro.minitv.MainActivity
import it.galtaro.minitv.PipState
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.player.CastDialog
import it.galtaro.minitv.player.PlaybackManager
import it.galtaro.minitv.player.PlaybackService
import it.galtaro.minitv.ui.components.ChannelTile

@Composable
fun PlayerScreen(channel: Channel, cookie: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered per context so the wrapper chain is walked once; a null result makes every
    // orientation and system-bar change below a no-op.
    val activity = remember(context) { context.findActivity() }
    val view = LocalView.current
    // Plain remember rather than rememberSaveable, so the flag starts false whenever this
    // composable enters composition again.
    var fullscreen by remember { mutableStateOf(false) }
    // Se valorizzato, il canale si apre nel player ufficiale di Dailymotion e il
    // motore di riproduzione non parte.
    val dailymotion = channel.dailymotionEmbedUrl

    // Every change to the shared state recomposes the screen and re-keys the PiP eligibility
    // effect below.
    val playback by PlaybackManager.state.collectAsState()
    // True mentre l'app sta mostrando solo il video in Picture-in-Picture (la barra
    // dell'app si nasconde e resta lo schermo).
    val inPip = PipState.inPip
    // The launcher has to be registered during composition, so it is created even for Dailymotion
    // channels, which never launch it.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* la notifica è facoltativa: non blocca la riproduzione se negata */ }

    // Avvia il flusso nel motore di riproduzione condiviso e accende la
    // riproduzione in background (servizio + notifica multimediale). I canali
    // Dailymotion non avviano nulla qui.
    LaunchedEffect(channel.id) {
        if (dailymotion == null) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33; below that the check is
            // skipped. The request is not awaited, so playback starts whatever the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // The stream is started before the service is asked to run.
            PlaybackManager.start(context, channel, cookie)
            // A failure to start the service is swallowed, so the in-app player keeps playing
            // without background support.
            runCatching {
                context.startService(Intent(context, PlaybackService::class.java))
            }
        }
    }

    // Uscita dal player: ferma il flusso (quindi l'audio), spegne il servizio in
    // background e ripristina la barra dell'app e l'orientamento ovunque.
    DisposableEffect(channel.id) {
        // On a channel change this also runs for the old id, stopping the stream and service that
        // the relaunched effect above starts again. It runs for Dailymotion channels too, even
        // though nothing was started for them.
        onDispose {
            PlaybackManager.stop()
            context.stopService(Intent(context, PlaybackService::class.java))
            // Fuori dal player la PiP non è più consentita.
            PipState.eligible = false
            // Restores orientation and bars even if fullscreen was never entered, so leaving from
            // fullscreen cannot leave the app landscape with hidden bars.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activity?.let { WindowInsetsControllerCompat(it.window, view).show(WindowInsetsCompat.Type.systemBars()) }
        }
    }

    // Autorizza la PiP solo mentre un canale video sta riproducendo sul dispositivo:
    // niente PiP per radio, Dailymotion e trasmissione.
    LaunchedEffect(channel.id, playback.isPlaying, playback.isCasting) {
        // Example: a video channel playing locally gives true; pausing it or starting a cast gives
        // false; a radio or Dailymotion channel always gives false.
        PipState.eligible = playback.isPlaying && !playback.isCasting &&
            !channel.isRadio && dailymotion == null
    }

    // A schermo pieno: barre nascoste e orientamento orizzontale che segue il sensore.
    LaunchedEffect(fullscreen) {
        // Without an Activity there is no window to change, so the effect returns early.
        val window = activity?.window ?: return@LaunchedEffect
        val insets = WindowCompat.getInsetsController(window, view)
        if (fullscreen) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // With this behaviour a swipe shows the bars only for a moment, and the screen stays
            // in fullscreen.
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insets.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            // This branch also runs on first composition, because fullscreen starts false, so
            // entering the screen sets an unspecified orientation and shows the bars.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            insets.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    BackHandler {
        // Back first only leaves fullscreen; a second press is needed to call onBack.
        if (fullscreen) fullscreen = false else onBack()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // In fullscreen the row is gone, so the only ways out are the overlay button below and
        // Back.
        if (!fullscreen && !inPip) {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Indietro"
                    )
                }
                Text(
                    channel.name, Modifier.weight(1f),
                    color = Color.White, maxLines = 1, style = MaterialTheme.typography.titleMedium
                )
                // Trasmissione su Cast/TV: il pulsante compare solo quando castReady è vero.
                if (dailymotion == null && playback.castReady) {
                    // CastDialog.show takes a FragmentActivity; under any other activity the tap
                    // does nothing.
                    IconButton(onClick = { (activity as? FragmentActivity)?.let(CastDialog::show) }) {
                        Icon(
                            if (playback.isCasting) Icons.Filled.CastConnected else Icons.Filled.Cast,
                            contentDescription = "Trasmetti su un dispositivo",
                            tint = if (playback.isCasting) MaterialTheme.colorScheme.primary else Color.White
                        )
                    }
                }
                // Solo sui canali video, e non durante la trasmissione.
                if (dailymotion == null && !channel.isRadio && !playback.isCasting) {
                    // Only a MainActivity reacts; the button is hidden in exactly the cases that
                    // also make PipState.eligible false for radio, Dailymotion and casting.
                    IconButton(onClick = { (activity as? MainActivity)?.enterPip() }) {
                        Icon(
                            Icons.Filled.PictureInPicture,
                            contentDescription = "Picture in Picture"
                        )
                    }
                }
                // Schermo pieno solo sui canali video, non sulle radio.
                if (dailymotion == null && !channel.isRadio) {
                    IconButton(onClick = { fullscreen = true }) {
                        Icon(Icons.Filled.Fullscreen, contentDescription = "Schermo pieno")
                    }
                }
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Branch order matters: Dailymotion wins over everything, and casting wins over radio.
            // A radio channel being cast shows the cast line, which falls back to "un dispositivo"
            // when castDeviceName is null.
            when {
                dailymotion != null -> DailymotionSurface(channel, dailymotion)
                playback.isCasting -> RadioSurface(
                    channel, playback.isPlaying, playback.isBuffering,
                    text = "Trasmissione su ${playback.castDeviceName ?: "un dispositivo"}"
                ) { PlaybackManager.togglePlayPause() }
                channel.isRadio -> RadioSurface(
                    channel, playback.isPlaying, playback.isBuffering
                ) { PlaybackManager.togglePlayPause() }
                else -> VideoSurface()
            }

            // Drawn over the surface because the top bar is hidden in fullscreen;
            // safeDrawingPadding keeps it clear of cutouts and swipe-revealed bars.
            if (fullscreen) {
                IconButton(
                    onClick = { fullscreen = false },
                    modifier = Modifier.align(Alignment.TopStart).safeDrawingPadding().padding(6.dp),
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = Color.Black.copy(alpha = 0.45f)
                    )
                ) {
                    Icon(
                        Icons.Filled.FullscreenExit,
                        contentDescription = "Esci da schermo pieno",
                        tint = Color.White
                    )
                }
            }
        }

        // In Picture-in-picture restano solo video (o schermata radio) e controlli.
        playback.notice?.let { notice ->
            if (!inPip) {
                Text(
                    notice,
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = Color(0xFFE0A800), style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Shown under the notice when both are set, and both are hidden in PiP.
        playback.errorMessage?.let { errorMessage ->
            if (!inPip) {
                Text(
                    errorMessage,
                    Modifier.padding(16.dp),
                    color = Color(0xFFFF6B60),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun VideoSurface() {
    val context = LocalContext.current
    // onRelease clears the view's player so the released view stops referencing the shared player,
    // and update sets it again to whatever PlaybackManager.player returns each time it runs.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The factory uses the view's own context, while update uses the context captured
                // from composition.
                player = PlaybackManager.player(ctx)
                useController = true
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                // The screen is kept on only while this view is shown; the radio and Dailymotion
                // surfaces do not set it.
                keepScreenOn = true
                setShowSubtitleButton(true) // pulsante CC
                setBackgroundColor(android.graphics.Color.BLACK)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.player = null },
        // Ri-aggancia l'istanza corrente del player.
        update = { view -> view.player = PlaybackManager.player(context) }
    )
}

@Composable
private fun RadioSurface(
    channel: Channel,
    isPlaying: Boolean,
    buffering: Boolean,
    // Riga opzionale mostrata quando l'audio esce altrove (es. "Trasmissione su Soggiorno")
    // anziché dagli altoparlanti del dispositivo.
    text: String? = null,
    onClick: () -> Unit
) {
    // The same surface serves radio and casting; only the optional text line differs.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Tessera del canale.
        ChannelTile(channel, Modifier.width(260.dp), cornerRadius = 18)
        text?.let {
            Text(
                it,
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Durante il buffering un cerchio di caricamento circonda il bottone.
        Box(contentAlignment = Alignment.Center) {
            // The 72 dp button sits under an 84 dp indicator drawn after it, leaving a 6 dp gap on
            // each side.
            IconButton(
                onClick = onClick,
                modifier = Modifier.size(72.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = Color.White.copy(alpha = 0.15f)
                )
            ) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pausa" else "Riproduci",
                    modifier = Modifier.size(40.dp),
                    tint = Color.White
                )
            }
            // Buffering and playing are independent, so the spinner can surround either the pause
            // or the play icon.
            if (buffering) {
                CircularProgressIndicator(
                    modifier = Modifier.size(84.dp),
                    color = Color.White.copy(alpha = 0.6f),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/** Schermata per i canali Dailymotion: si apre il player ufficiale del flusso. */
@Composable
private fun DailymotionSurface(channel: Channel, url: String) {
    val context = LocalContext.current
    // Si apre da sola entrando sul canale, una volta; il bottone lo richiama a mano.
    val open: () -> Unit = remember(context, url) { { openDailymotion(context, url) } }
    // Keyed on the channel id, so recompositions do not reopen the player; it opens again only
    // when this composable enters composition again or the channel changes.
    LaunchedEffect(channel.id) { open() }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ChannelTile(channel, Modifier.width(260.dp), cornerRadius = 18)
        // Manual reopening for when the automatic open was dismissed or failed silently.
        Button(onClick = { open() }) { Text("Apri il video") }
        Text(
            "Il video di Dailymotion si apre nel suo player ufficiale.",
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Apre l'URL Dailymotion con il player ufficiale: prima provando una scheda
 * "CustomTabs", in alternativa con qualunque app che gestisca il link.
 */
private fun openDailymotion(context: Context, url: String) {
    // Any exception from building or launching the Custom Tab is caught and only recorded in the
    // Result.
    val custom = runCatching {
        CustomTabsIntent.Builder().setShowTitle(true).build()
            .launchUrl(context, Uri.parse(url))
    }
    // The fallback runs only when the Custom Tab launch threw; if the plain VIEW intent also
    // fails, the failure is swallowed and the user sees nothing.
    if (custom.isFailure) {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext and returns the first Activity. Example: a
 * ContextThemeWrapper around an Activity is unwrapped in one step. The walk returns null once it
 * reaches a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
