/*
 * Wraps a download row in a Material card that lifts while the row is being swiped. The
 * DismissState is read only for the elevation. The item, context and snackbar state are passed
 * unchanged to DownloadItemRow.
 */
package com.evlazo.android.offline

import android.content.Context
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.material.Card
import androidx.compose.material.DismissState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Swipe Card Composable
@ExperimentalMaterialApi
internal class SwipeCard(
    private val dismissState: DismissState,
    private val activity: OfflineActivity,
    private val item: DownloadStream,
    private val context: Context,
    private val snackbarScope: CoroutineScope,
    private val scaffoldState: ScaffoldState
) {
    @Composable
    operator fun invoke() {
        // Any non-null direction counts, so the card rises as soon as a drag begins and not only
        // after a full dismissal.
        val isDismissed = dismissState.dismissDirection != null
        // Elevation animates between 0dp and 4dp instead of jumping.
        val elevation by animateDpAsState(if (isDismissed) 4.dp else 0.dp)
        Card(elevation = elevation) {
            // A new DownloadItemRow is built and invoked on every recomposition of the card.
            DownloadItemRow(activity, item, context, snackbarScope, scaffoldState)()
        }
    }
}
