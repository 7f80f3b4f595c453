/*
 * Chooses a Material 3 color scheme from three flags and wraps `content` in MaterialTheme. On API
 * 31 and above with `dynamicColor` set, the wallpaper-based scheme is used. Otherwise the brand
 * light or dark scheme below is used. AMOLED blackening is applied afterwards, so it applies to
 * either base.
 */
package com.telriro.movindo.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Any role not set here keeps the default that `lightColorScheme` supplies.
 */
private val LightColors = lightColorScheme(
    primary = MovindoRed,
    onPrimary = Color.White,
    primaryContainer = MovindoRedContainer,
    onPrimaryContainer = Color(0xFF410002),
    secondary = MovindoAmber,
    onSecondary = Color.White,
    tertiary = MovindoAmber,
    background = SurfaceLight,
    onBackground = OnSurfaceLight,
    surface = SurfaceLight,
    onSurface = OnSurfaceLight
)

/**
 * This is the dark counterpart, using the lighter brand tones for primary and secondary.
 */
private val DarkColors = darkColorScheme(
    primary = MovindoRedLight,
    onPrimary = Color(0xFF690005),
    primaryContainer = MovindoRedContainerDark,
    onPrimaryContainer = MovindoRedContainer,
    secondary = MovindoAmberLight,
    onSecondary = Color(0xFF4A2800),
    tertiary = MovindoAmberLight,
    background = SurfaceDark,
    onBackground = OnSurfaceDark,
    surface = SurfaceDark,
    onSurface = OnSurfaceDark
)

/**
 * App theme. Dynamic color (API 31+) replaces the brand colors with the wallpaper's; AMOLED mode
 * turns the dark background and surface pure black.
 */
@Composable
fun MovindoTheme(
    darkTheme: Boolean,
    amoledMode: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val baseScheme = when {
        // Below API 31, `dynamicColor` is ignored and the brand schemes are used.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }
    // `amoledMode` has no effect in light theme. Only background and surface become black, and
    // every other role keeps the base value.
    val colorScheme = if (darkTheme && amoledMode) {
        baseScheme.copy(background = Color.Black, surface = Color.Black)
    } else baseScheme

    MaterialTheme(colorScheme = colorScheme, content = content)
}
