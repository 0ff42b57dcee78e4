package com.evlazo.android.offline

import android.content.Context
import android.content.Intent
import com.evlazo.android.activity.nativeviews.StartupActivity

internal class ReturnToStartupClick(
    private val activity: OfflineActivity,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // finish() only schedules the close, so the new activity can still be started afterwards.
        activity.finish()
        var intent: Intent = Intent(context, StartupActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK: restart from the startup screen in a fresh task
        intent.setFlags(268468224)
        context.startActivity(intent)
    }
}
