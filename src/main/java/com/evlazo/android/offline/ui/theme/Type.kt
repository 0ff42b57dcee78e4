/*
 * Text styles for MaterialTheme. Only body1 is set, to the default font family with thin weight at
 * 16 sp, and all other styles keep the Material defaults.
 */
package com.evlazo.android.offline.ui.theme

import androidx.compose.material.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Typography = Typography(
    body1 = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Thin,
        fontSize = 16.sp
    )
)
