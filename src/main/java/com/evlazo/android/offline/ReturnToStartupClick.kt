/*
 * Click handler that closes the offline screen and starts the startup activity in its place.
 */
package com.evlazo.android.offline

import android.content.Context
import android.content.Intent
import com.evlazo.android.activity.nativeviews.StartupActivity

internal class ReturnToStartupClick(
    private val activity: OfflineActivity,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        activity.finish()
        // The activity finishes first and the task is cleared, so afterwards the back stack holds
        // only the startup screen.
        var intent: Intent = Intent(context, StartupActivity::class.java)
        // Restart from the startup screen in a fresh task
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
