/*
 * Builds the app's Material 3 theme. MiniTVTheme picks the dark or light scheme below, following
 * the system setting unless darkTheme is passed, and pairs that scheme with Typography.
 */
package it.galtaro.minitv.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Brand = Color(0xFFE4574B)

/**
 * The dark scheme uses a pure black background and near-black surfaces; any colour role not set
 * here keeps the Material default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFFF8A7E),
    onPrimary = Color(0xFF4A0A04),
    primaryContainer = Color(0xFF7A231B),
    onPrimaryContainer = Color(0xFFFFDAD5),
    background = Color(0xFF000000),
    surface = Color(0xFF0B0B0C),
    surfaceVariant = Color(0xFF1C1C1E),
    surfaceContainer = Color(0xFF151517),
)

/**
 * The light scheme sets only the primary colours, background and surface; every other role falls
 * back to the defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFFC13A2E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD5),
    onPrimaryContainer = Color(0xFF410002),
    background = Color(0xFFF7F7F8),
    surface = Color(0xFFFFFFFF),
)

@Composable
fun MiniTVTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = Typography,
        content = content
    )
}
