/*
 * Lets the user customize a channel and returns an override that holds only the fields that differ
 * from the playlist. The editor state starts from the channel's effective values, meaning the
 * playlist values with any existing override applied. The preview tile is rebuilt from draft() on
 * every recomposition. The background section switches between no color, a solid color and a
 * two-color gradient. Each color is edited by ColorEditor, which only reports new colors upward,
 * while this sheet owns all the state.
 */
package it.galtaro.minitv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import it.galtaro.minitv.data.Channel
import it.galtaro.minitv.data.ChannelOverride
import it.galtaro.minitv.data.ChannelPalette
import it.galtaro.minitv.data.Urls
import it.galtaro.minitv.ui.components.ChannelTile
import it.galtaro.minitv.ui.components.parseHex

/*
 * Schermata "Personalizza canale".
 * Permette: nome, logo, gruppo, sfondo (colore o
 * gradiente via editor RGB), "Nascondi il titolo" e reset ai
 * valori della playlist.
 */

/**
 * Foglio di personalizzazione di un canale, con anteprima del tile
 * aggiornata a ogni modifica.
 */
@Composable
fun CustomizeSheet(
    original: Channel,
    override: ChannelOverride?,
    onSave: (ChannelOverride) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * Ogni casella parte dal valore effettivo del canale (valori della
     * playlist con l'override applicato sopra). Così aprire e salvare senza
     * toccare nulla non genera alcuna modifica nuova.
     */
    val working = remember(original, override) {
        // Recomputed whenever original or override changes, so the sheet starts from what the user
        // currently sees rather than from the raw playlist.
        original.applying(override ?: ChannelOverride())
    }
    // A null normalized value is treated below as having no background, which starts the color
    // switch off.
    val originalBg = ChannelPalette.normalizedHex(working.backgroundHex)
    val originalBg2 = ChannelPalette.normalizedHex(working.backgroundHex2)

    /** Stato degli editor: una copia locale, applicata al tile in tempo reale. */
    var name by remember { mutableStateOf(working.name) }
    var group by remember { mutableStateOf(working.group) }
    var logo by remember { mutableStateOf(working.logoUrl ?: "") }
    var useBg by remember { mutableStateOf(originalBg != null) }
    // Without a background the editor still needs a starting color, so it falls back to a fixed
    // literal; the !! relies on that literal always parsing.
    var bg by remember { mutableStateOf(parseHex(originalBg) ?: parseHex("#3A7BD5")!!) }
    // The gradient starts on only when both colors are present.
    var useGradient by remember { mutableStateOf(originalBg != null && originalBg2 != null) }
    var bg2 by remember { mutableStateOf(parseHex(originalBg2) ?: parseHex("#2753A8")!!) }
    var hideTitle by remember { mutableStateOf(working.hideTitle) }

    /**
     * Costruzione dell'override dal dialog. Ogni valore si salva SOLO se
     * diverge da quello della playlist; togliere il colore lo revoca con
     * una stringa vuota.
     */
    fun draft(): ChannelOverride {
        // draft() compares against original, not working, so an edit that returns a field to its
        // playlist value drops that field from the override. For example, with a playlist name
        // "Rai 1" and an override "Uno", typing " Rai 1 " trims to the playlist name and saves no
        // name.
        var o = ChannelOverride()
        val trimmedName = name.trim()
        // A blank name is never stored; canSave also blocks saving in that case.
        if (trimmedName.isNotEmpty() && trimmedName != original.name) o = o.copy(name = trimmedName)
        val trimmedGroup = group.trim()
        // Unlike the name, a blank group is stored, so clearing a group that the playlist sets
        // saves an empty string.
        if (trimmedGroup != original.group) o = o.copy(group = trimmedGroup)
        val trimmedLogo = logo.trim()
        // A null playlist logo counts as "", so leaving the field empty on a channel with no logo
        // adds nothing to the override.
        if (trimmedLogo != (original.logoUrl ?: "")) o = o.copy(logoUrl = trimmedLogo)
        // The playlist colors are normalized the same way as originalBg and originalBg2, so the
        // comparison uses the same form as the initial state.
        val playlistBg = ChannelPalette.normalizedHex(original.backgroundHex)
        val playlistBg2 = ChannelPalette.normalizedHex(original.backgroundHex2)
        if (useBg) {
            val c = bg.toHex()
            // The color is stored only when its hex differs: a playlist "#112233" and an editor
            // color that formats to "#112233" produce no backgroundHex.
            if (c != playlistBg) o = o.copy(backgroundHex = c)
            if (useGradient) {
                val c2 = bg2.toHex()
                if (c2 != playlistBg2) o = o.copy(backgroundHex2 = c2)
            } else if (playlistBg2 != null) {
                // With the gradient off, an empty string revokes the playlist's second color
                // instead of leaving it to show through.
                o = o.copy(backgroundHex2 = "")
            }
        } else {
            // Turning the color switch off revokes both playlist colors.
            if (playlistBg != null) o = o.copy(backgroundHex = "")
            if (playlistBg2 != null) o = o.copy(backgroundHex2 = "")
        }
        if (hideTitle != original.hideTitle) o = o.copy(hideTitle = hideTitle)
        return o
    }

    // An empty logo is allowed; anything else must pass Urls.isWeb.
    val logoTrimmed = logo.trim()
    val validLogo = logoTrimmed.isEmpty() || Urls.isWeb(logoTrimmed)
    val canSave = name.trim().isNotEmpty() && validLogo

    // onConfirm calls draft() at tap time, so it saves the latest state.
    FormSheet(
        title = "Personalizza",
        confirmLabel = "Salva",
        canConfirm = canSave,
        onDismiss = onDismiss,
        onConfirm = { onSave(draft()) },
    ) {
        // Anteprima viva con le modifiche correnti.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // draft() reads every state variable, so any edit recomposes this preview with the new
            // values.
            ChannelTile(
                channel = original.applying(draft()),
                modifier = Modifier.width(220.dp),
            )
        }
        FormField(value = name, onValueChange = { name = it }, label = "Nome")
        FormField(
            value = group,
            onValueChange = { group = it },
            label = "Gruppo",
            placeholder = "es. News, Radio",
        )
        // The supporting text switches between the error message and the image size hint,
        // following validLogo.
        FormField(
            logo,
            { logo = it },
            "Logo",
            "https://…/logo.png",
            true,
            isError = !validLogo,
            supportingText = if (!validLogo) {
                "Il logo deve essere un indirizzo http o https."
            } else {
                "Consigliata un'immagine 16:10, ad esempio 640 × 400 px: riempie tutta la scheda."
            },
        )
        HorizontalDivider()
        SwitchRow(
            label = "Colore personalizzato",
            checked = useBg,
            onCheckedChange = { useBg = it },
        )
        // bg and bg2 keep their values while hidden, so switching the color back on restores the
        // last pick.
        if (useBg) {
            ColorEditor(
                label = "Colore",
                color = bg,
                onColorChange = { bg = it },
            )
            SwitchRow(
                label = "Gradiente",
                checked = useGradient,
                onCheckedChange = { useGradient = it },
            )
            if (useGradient) {
                ColorEditor(
                    label = "Secondo colore",
                    color = bg2,
                    onColorChange = { bg2 = it },
                )
            }
        }
        SwitchRow(
            label = "Nascondi il titolo",
            checked = hideTitle,
            onCheckedChange = { hideTitle = it },
        )
        HorizontalDivider()
        // Reset saves an empty ChannelOverride. It is enabled only when an override exists,
        // because otherwise there is nothing to undo.
        TextButton(
            onClick = { onSave(ChannelOverride()) },
            enabled = override != null,
        ) {
            Text(
                "Ripristina i valori della playlist",
                color = if (override != null) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            "Le modifiche restano solo su questo dispositivo e non cambiano la playlist: un aggiornamento non le cancella.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Riga "etichetta — interruttore"; il tocco su tutta la riga inverte il valore.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The Row's click and the Switch's own callback both report the new value, so tapping either
    // the label or the switch toggles it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Editor di colore con tre accessi: codice esadecimale, una riga di
 * cerchietti con i colori consigliati ([Swatches]) e tre cursori
 * rosso-verde-blu. Il campo esadecimale si riallinea quando il colore
 * cambia dall'esterno (cursori o tocco su un cerchietto).
 */
@Composable
private fun ColorEditor(
    label: String,
    color: Color,
    onColorChange: (Color) -> Unit,
) {
    // The local text lets the user type partial, unparsable codes without them being replaced.
    var hex by remember { mutableStateOf(color.toHex()) }
    // The text is resynced only when it no longer parses to the current color. Text that already
    // means the current color keeps the user's own spelling, while a slider or swatch change
    // rewrites it.
    LaunchedEffect(color) {
        val current = parseHex(hex)
        if (current != color) hex = color.toHex()
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(color, CircleShape)
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
            )
            Text(label, modifier = Modifier.weight(1f))
            FormFieldHex(
                value = hex,
                onValueChange = {
                    hex = it
                    parseHex(it)?.let(onColorChange)
                },
            )
        }
        // Ogni cerchietto ha la stessa larghezza, così entrano tutti nella riga.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The !! relies on every swatch parsing. weight(1f) gives each circle an equal share
            // of the row before size applies.
            Swatches.forEach { hex ->
                val swatchColor = parseHex(hex)!!
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .size(26.dp)
                        .background(swatchColor, CircleShape)
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), CircleShape)
                        .clickable { onColorChange(swatchColor) },
                )
            }
        }
        // Each slider replaces one channel and keeps the other two from the current color. For
        // example, with (1, 0, 0), moving G to 0.5 gives (1, 0.5, 0). Color(red, green, blue) uses
        // its default alpha, so any alpha is dropped.
        listOf("R" to color.red, "G" to color.green, "B" to color.blue).forEachIndexed { i, (ch, value) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(ch, modifier = Modifier.width(18.dp), style = MaterialTheme.typography.labelMedium)
                Slider(
                    value = value,
                    onValueChange = { v ->
                        val r = if (i == 0) v else color.red
                        val g = if (i == 1) v else color.green
                        val b = if (i == 2) v else color.blue
                        onColorChange(Color(red = r, green = g, blue = b))
                    },
                )
            }
        }
    }
}

/** Campo di testo compatto, su una riga, per il codice esadecimale. */
@Composable
private fun FormFieldHex(value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.width(120.dp),
        textStyle = MaterialTheme.typography.bodyMedium,
        singleLine = true,
    )
}

/**
 * Each channel is scaled to 0..255 and truncated: 0.5 × 255 = 127.5 becomes 127, written as "7F".
 * coerceIn keeps the results inside one byte, and alpha is not written.
 */
private fun Color.toHex(): String {
    val r = (red * 255).toInt().coerceIn(0, 255)
    val g = (green * 255).toInt().coerceIn(0, 255)
    val b = (blue * 255).toInt().coerceIn(0, 255)
    return "#%02X%02X%02X".format(r, g, b)
}

/**
 * Colori consigliati nella riga dell'editor: il primo colore di ogni
 * gradiente della tavolozza, più nero e bianco puri.
 */
private val Swatches = ChannelPalette.gradients.map { it.first } + listOf("#000000", "#FFFFFF")
