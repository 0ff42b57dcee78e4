/*
 * Renders the body of the delete confirmation dialog in black, reading the string from the
 * activity's resources each time it composes.
 */
package com.evlazo.android.offline

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evlazo.android.R

internal class DeleteDialogText(
    private val activity: OfflineActivity,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = activity.getString(R.string.offline_alert_delete_text),
            color = Color.Black,
        )
    }
}
