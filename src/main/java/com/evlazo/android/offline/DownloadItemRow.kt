/*
 * Composes one download row by handing the activity's DownloadItem a modifier chain. The chain
 * makes the row clickable through DownloadItemClick and paints the theme background.
 */
package com.evlazo.android.offline

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@ExperimentalMaterialApi
internal class DownloadItemRow(
    private val activity: OfflineActivity,
    private val item: DownloadStream,
    private val context: Context,
    private val snackbarScope: CoroutineScope,
    private val scaffoldState: ScaffoldState
) {
    /**
     * Must run inside a composition because it reads MaterialTheme.colors.
     */
    @Composable
    operator fun invoke() {
        // Clickable comes first, so it is the outermost modifier and its touch area covers the
        // background and everything inside it.
        val modifier = Modifier
            .clickable(
                onClick = DownloadItemClick(item, context, activity, snackbarScope, scaffoldState)
            )
            .background(MaterialTheme.colors.background)
            .wrapContentHeight()
        // The padding is appended after background, so it sits inside it. The 8dp above and below
        // the item is still painted and still clickable.
        activity.DownloadItem(
            downloadStreamItem = item,
            modifier = modifier.padding(0.dp, 8.dp, 0.dp, 8.dp)
        )
    }
}
