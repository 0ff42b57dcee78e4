/*
 * Defines a reusable composable lambda that draws the Material back arrow icon, with a content
 * description for accessibility.
 */
package com.evlazo.android.offline

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

internal val `lambda-1`: @Composable() () -> Unit = {
  Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back icon")
}
