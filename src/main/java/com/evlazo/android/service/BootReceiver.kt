/*
 * Reacts only to the boot-completed broadcast: it reads every stored notification from
 * NotificationController and passes each one back to schedule, together with an intent aimed at
 * NotificationReceiver that carries the notification as a Serializable extra under
 * "INTENT_TAG_NOTIFICATION"; any other action is ignored.
 */
package com.evlazo.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.evlazo.android.fokusonlibrary.api.NotificationController
import com.evlazo.android.fokusonlibrary.model.Notification
import java.io.Serializable

class BootReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = BootReceiver::class.java.simpleName
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Scheduled notifications are lost on reboot, so they are scheduled again here
            val notificationController = NotificationController(context)
            // A SecurityException from getList or schedule ends the loop and is only logged, so
            // notifications after the failing one are not scheduled.
            try {
                notificationController.getList().forEach { notification ->
                    val appIntent = Intent(context, NotificationReceiver::class.java)
                        .putExtra("INTENT_TAG_NOTIFICATION", notification as Serializable)
                    notificationController.schedule(appIntent, notification)
                }
            } catch (e: SecurityException) {
                Log.w(TAG, e)
            }
        }
    }
}
