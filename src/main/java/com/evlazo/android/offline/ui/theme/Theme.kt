/*
 * Wraps content in MaterialTheme with the dark palette and the shared Typography and Shapes. Both
 * branches of the darkTheme check return the same palette.
 */
package com.evlazo.android.offline.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable

/**
 * Colors not named here keep the darkColors defaults.
 */
private val DarkColorPalette = darkColors(
    primary = TelenorBlue,
    primaryVariant = TelenorBlue,
    secondary = TelenorBlue,
    background = Background
)

@Composable
fun FokusonandroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) {
        DarkColorPalette
    } else {
        DarkColorPalette
    }

    MaterialTheme(
        colors = colors,
        typography = Typography,
        shapes = Shapes,
        content = content
    )
}
