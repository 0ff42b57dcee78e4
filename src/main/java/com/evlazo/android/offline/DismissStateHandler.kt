/*
 * Reacts to the end of a row swipe, handling only the swipe towards the start. A group item turns
 * on the series-delete dialog and remembers its stream. A single item is deleted at once through
 * the activity's list view model.
 */
package com.evlazo.android.offline

import androidx.compose.material.DismissValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.runtime.MutableState
import com.evlazo.android.fokusonlibrary.model.Download

@ExperimentalMaterialApi
// No need to check if directed to end, handle only directed to start.
internal class DismissStateHandler(
    private val item: DownloadStream,
    private val deleteSeriesDialog: MutableState<Boolean>,
    private val deleteSeriesItem: MutableState<Download>,
    private val activity: OfflineActivity
) : Function1<DismissValue, Boolean> {
    override fun invoke(dismissValue: DismissValue): Boolean {
        if (dismissValue == DismissValue.DismissedToEnd) {

        } else if (dismissValue == DismissValue.DismissedToStart) {
            if (item.isGroup) {
                // The stream is stored next to the dialog flag, so the dialog knows which series
                // to delete.
                deleteSeriesDialog.value = true
                deleteSeriesItem.value = item.stream
            } else {
                activity.offlineListViewModel.deleteDownload(item)
            }
        }

        // Gives false only for DismissedToStart and true for every other value, including Default.
        return (dismissValue != DismissValue.DismissedToStart)
    }
}
