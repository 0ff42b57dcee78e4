/*
 * Defines a reusable composable lambda that draws the Material filled close icon in white,
 * labelled for accessibility as closing subtitles.
 */
package com.evlazo.android.offline

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val CloseIcon: @Composable() () -> Unit = {
  Icon(imageVector = Icons.Filled.Close, contentDescription = "Close subtitles", tint = Color.White)
}
