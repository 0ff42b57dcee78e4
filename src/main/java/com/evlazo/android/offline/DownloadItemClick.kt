/*
 * Click action for a download row. A group opens its group list view, while a single item starts
 * offline playback with a snackbar action that shows the expiry warning.
 */
package com.evlazo.android.offline

import android.content.Context
import androidx.compose.material.ScaffoldState
import kotlinx.coroutines.CoroutineScope

// Check if download item is a group or not. Then act accordingly.
internal class DownloadItemClick(
    private val item: DownloadStream,
    private val context: Context,
    private val activity: OfflineActivity,
    private val snackbarScope: CoroutineScope,
    private val scaffoldState: ScaffoldState
): Function0<Unit> {
    override fun invoke() {
        if (item.isGroup) {
            openGroupListView(item, context)
        } else {
            // A new warning action is built on each click from the same activity, scope and
            // scaffold state.
            startOfflinePlayback(
                item,
                context,
                ExpiredWarningSnackbar(activity, snackbarScope, scaffoldState)
            )
        }
    }
}
