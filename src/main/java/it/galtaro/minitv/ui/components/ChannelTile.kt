/*
 * Builds a channel tile in Compose with a gradient background, a remote logo or an initials
 * placeholder, and an optional name strip along the bottom. The background comes from the
 * channel's own hex colours when they parse; otherwise a palette pair is picked from the channel
 * name. The text colour follows the custom background, or stays white without one. A remembered
 * LogoPhase, updated from Coil's load state, decides whether the logo is cropped or padded and
 * what is drawn over it. parseHex is the shared helper that turns hex strings into colours or
 * null.
 */
package it.galtaro.minitv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.ChannelPalette

/**
 * Normalizes through ChannelPalette and then parses; runCatching turns a parseColor exception into
 * null, so each caller can fall back to another colour.
 */
fun parseHex(hex: String?): Color? =
    ChannelPalette.normalizedHex(hex)?.let {
        runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
    }

/**
 * Tile di un canale: logo se presente, altrimenti un placeholder con la sigla
 * su gradiente. I colori personalizzati del canale prendono precedenza sulla
 * palette deterministica (stesso nome => sempre gli stessi colori anche senza
 * personalizzazione). Se è impostato `backgroundHex2` il gradiente è tra i due
 * colori, altrimenti tra il colore e una sua versione scurita.
 */
@Composable
fun ChannelTile(channel: Channel, modifier: Modifier = Modifier, cornerRadius: Int = 14) {
    val normalizedBackground = ChannelPalette.normalizedHex(channel.backgroundHex)
    // Keyed on the name and both raw hex values, so the brush is rebuilt only when one of them
    // changes; normalizedBackground derives from backgroundHex, so that key covers it too.
    val background = remember(channel.name, channel.backgroundHex, channel.backgroundHex2) {
        val first = parseHex(normalizedBackground)
        if (first != null) {
            // With no usable second colour, the end stop is the first colour moved 30% toward
            // black, so pure white (1,1,1) ends at about (0.7,0.7,0.7).
            val second = parseHex(channel.backgroundHex2) ?: lerp(first, Color.Black, 0.30f)
            Brush.linearGradient(listOf(first, second))
        } else {
            // The palette pair is chosen from the channel name alone, so an uncustomized channel
            // keeps its colours; an entry that fails to parse falls back to gray or black.
            val (a, b) = ChannelPalette.gradients[ChannelPalette.index(channel.name)]
            Brush.linearGradient(listOf(parseHex(a) ?: Color.Gray, parseHex(b) ?: Color.Black))
        }
    }
    // Se l'utente ha personalizzato il colore, la palette sceglie anche il
    // colore del testo sopra; senza personalizzazione il testo resta bianco.
    val prefersDark = normalizedBackground != null && ChannelPalette.prefersDarkText(normalizedBackground)
    // This one colour is shared by the initials, the radio icon and the bottom title.
    val onSurface = if (prefersDark) {
        Color.Black.copy(alpha = 0.85f)
    } else {
        Color.White
    }
    val shape = RoundedCornerShape(cornerRadius.dp)
    // Bottom padding for the placeholder and the fitted logo, so they clear the name strip; when
    // the title is hidden it matches the 12dp of the other sides.
    val titleReserve = if (channel.hideTitle) 12.dp else 34.dp

    // Clip comes before background, so the gradient and everything inside follow the rounded
    // shape; the semantics label on the whole tile is why the image and icon pass a null
    // contentDescription.
    val tile = modifier
        .fillMaxWidth()
        .aspectRatio(LogoLayout.TILE_ASPECT)
        .clip(shape)
        .background(background)
        .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
        .semantics { contentDescription = channel.name }

    // Held as a lambda because two branches need it: a channel with no logo URL and a logo that
    // failed to load.
    val placeholder: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = titleReserve),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = ChannelPalette.initials(channel.name),
                color = onSurface,
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = FontFamily.SansSerif,
                maxLines = 1,
            )
            // Radio channels get an extra icon under the initials, at a lower alpha.
            if (channel.isRadio) {
                Icon(
                    imageVector = Icons.Filled.Sensors,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = onSurface.copy(alpha = 0.75f),
                )
            }
        }
    }

    // Children draw in order: the logo first, then any overlay, then the title strip on top.
    Box(modifier = tile, contentAlignment = Alignment.TopStart) {
        val logoUrl = channel.logoUrl
        if (logoUrl != null) {
            // Keyed on the URL, so a new logo starts again from LOADING instead of keeping the
            // previous logo's phase.
            var logoPhase by remember(logoUrl) { mutableStateOf(LogoPhase.LOADING) }
            // Only a logo judged to fill the tile is cropped to cover it; in every other phase Fit
            // keeps the whole image visible.
            val logoScale = if (logoPhase == LogoPhase.FILL) ContentScale.Crop else ContentScale.Fit
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                contentScale = logoScale,
                modifier = Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    // Solo nella modalità "logo intero" il logo ha un
                    // margine: la grafica non deve toccare i bordi della tile.
                    .then(
                        if (logoPhase == LogoPhase.FIT) {
                            Modifier.padding(PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = titleReserve))
                        } else {
                            Modifier
                        }
                    ),
                onState = { state ->
                    logoPhase = when (state) {
                        is AsyncImagePainter.State.Success ->
                            with(state.result.drawable) {
                                // The choice uses the drawable's intrinsic pixel size, read once
                                // the load succeeds.
                                if (LogoLayout.fillsTile(intrinsicWidth, intrinsicHeight)) {
                                    LogoPhase.FILL
                                } else {
                                    LogoPhase.FIT
                                }
                            }
                        is AsyncImagePainter.State.Error -> LogoPhase.FAILED
                        else -> LogoPhase.LOADING
                    }
                },
            )
            // The overlay is drawn above the AsyncImage, so the spinner or placeholder covers
            // whatever the image shows.
            when (logoPhase) {
                LogoPhase.LOADING -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
                // Mai uno schermo nero: se il logo non si carica resta il
                // placeholder generico.
                LogoPhase.FAILED -> placeholder()
                // Once loaded, the image is shown on its own with nothing over it.
                LogoPhase.FIT, LogoPhase.FILL -> {}
            }
        } else {
            placeholder()
        }
        // Nome in basso a sinistra (salvo nascosto per canale), dietro un velo
        // per leggerlo sopra il colore del canale/logo.
        if (!channel.hideTitle) Box(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            if (prefersDark) {
                                // A light veil sits under dark text, so it stays readable on a
                                // light custom colour.
                                Color.White.copy(alpha = 0.30f)
                            } else {
                                // A darker veil sits under white text, fading from transparent at
                                // the top of the strip.
                                Color.Black.copy(alpha = 0.45f)
                            },
                        ),
                    ),
                ).padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The full name stays on one line and is cut with an ellipsis when it is too long for
            // the tile.
            Text(
                text = channel.name,
                color = onSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
