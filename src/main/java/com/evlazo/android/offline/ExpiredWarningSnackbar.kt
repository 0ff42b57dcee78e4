/*
 * Action that shows the expired-download warning as a short snackbar. It passes the coroutine
 * scope, the scaffold state and a string resource to showSnackbar.
 */
package com.evlazo.android.offline

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarDuration
import com.evlazo.android.R
import kotlinx.coroutines.CoroutineScope

// Show expiry warning popup when clicking on an expired download
internal class ExpiredWarningSnackbar(private val activity: OfflineActivity, private val snackbarScope: CoroutineScope, private val scaffoldState: ScaffoldState) : Function0<Unit> {
    /**
     * The text is read from the activity on each call, so it follows the activity's current
     * resources.
     */
    override fun invoke() {
        snackbarScope.showSnackbar(
            scaffoldState,
            activity.getString(R.string.offline_expired_warning),
            SnackbarDuration.Short
        )
    }
}
