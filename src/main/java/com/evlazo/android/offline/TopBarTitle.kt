/*
 * Shows the given group id as the top bar's title, as plain text with default styling.
 */
package com.evlazo.android.offline

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal class TopBarTitle(
    private val groupId: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = groupId,
        )
    }
}
