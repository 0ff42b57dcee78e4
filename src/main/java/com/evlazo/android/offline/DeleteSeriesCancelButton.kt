/*
 * Draws the cancel button of the series-delete dialog, which writes to two state holders shared
 * with the code that shows the dialog.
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
 * The caller owns both state holders and this class only writes to them, so any composable reading
 * them sees the dialog close and the selection clear.
 */
internal class DeleteSeriesCancelButton(
    private val deleteSeriesDialog: MutableState<Boolean>,
    private val deleteSeriesItem: MutableState<Download>,
    private val activity: OfflineActivity,
) {
    @Composable
    operator fun invoke() {
        // Replacing the item with a fresh Download() drops the previously chosen group, so that
        // selection no longer remains. The label is clipped to one line with an ellipsis.
        Button(
            onClick = {
                deleteSeriesDialog.value = false
                deleteSeriesItem.value = Download()
            },
            modifier = Modifier.fillMaxSize(),
            content = {
                Text(
                    text = activity.getString(R.string.offline_alert_delete_cancel_button),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
        )
    }
}
