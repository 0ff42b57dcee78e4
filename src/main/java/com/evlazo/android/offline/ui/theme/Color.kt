/*
 * Fixed ARGB color constants, two of which build the dark palette in Theme.kt.
 */
package com.evlazo.android.offline.ui.theme

import androidx.compose.ui.graphics.Color

val Purple200 = Color(0xFFBB86FC)
val Purple500 = Color(0xFF6200EE)
val Purple700 = Color(0xFF3700B3)
val Teal200 = Color(0xFF03DAC5)
val TelenorBlue = Color(0xFF007AD0)
val Background = Color(0xFF1B1D21)
