/*
 * Callback that hides the series-delete dialog by setting its shared visibility state to false.
 */
package com.evlazo.android.offline

import androidx.compose.runtime.MutableState

internal class HideDeleteDialog(
    private val deleteSeriesDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        deleteSeriesDialog.value = false
    }
}
