/*
 * Hosts the activity's top bar, titled with the view model's group id; its back action finishes
 * the activity.
 */
package com.evlazo.android.offline

import androidx.compose.runtime.Composable

internal class OfflineTopBarHost(
    private val activity: OfflineActivity,
) {
    @Composable
    operator fun invoke() {
        activity.TopBar(activity.offlineListViewModel.getGroupId()) {
            activity.finish()
        }
    }
}
