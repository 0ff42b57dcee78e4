/*
 * Draws the confirm button of the series-delete dialog. A click hides the dialog and asks the
 * activity's view model to delete the downloads in the selected item's group. The label formats
 * numberOfSeries into a string resource.
 */
package com.evlazo.android.offline

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.evlazo.android.R
import com.evlazo.android.fokusonlibrary.model.Download

/**
 * numberOfSeries is fixed when this object is built, so the label shows the count from that
 * moment.
 */
internal class DeleteSeriesConfirmButton(
    private val deleteSeriesDialog: MutableState<Boolean>,
    private val activity: OfflineActivity,
    private val deleteSeriesItem: MutableState<Download>,
    private val numberOfSeries: Int,
) {
    @Composable
    operator fun invoke() {
        // The group id is read from deleteSeriesItem when the button is clicked, not when it
        // composes, so the item selected at that moment is used. For the label, the count is made
        // into a string before formatting, so 3 becomes "3".
        Button(
            onClick = {
                deleteSeriesDialog.value = false
                activity.offlineListViewModel.deleteDownloadsFromGroupId(deleteSeriesItem.value.groupId)
            },
            modifier = Modifier.fillMaxSize(),
            content = {
                Text(
                    text = activity.getString(
                        R.string.offline_alert_delete_ok_button,
                        "" + numberOfSeries,
                    ),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
        )
    }
}
