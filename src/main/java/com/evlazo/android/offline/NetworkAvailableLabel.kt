/*
 * Renders a single-line white label with the network-available string from the activity's
 * resources, ending in an ellipsis if it overflows. Callers pass the RowScope of the row that
 * holds it.
 */
package com.evlazo.android.offline

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.evlazo.android.R

internal class NetworkAvailableLabel(
    private val activity: OfflineActivity,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            text = activity.getString(R.string.offline_network_available),
            color = Color.White,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
