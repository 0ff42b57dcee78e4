/*
 * Draws a top-bar back-arrow icon button whose taps call the onClickBack callback given at
 * construction. The filled ArrowBack icon has no content description.
 */
package com.evlazo.android.offline

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

internal class TopBarBackButton(
    private val onClickBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { onClickBack() },
            content = {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = null,
                )
            },
        )
    }
}
