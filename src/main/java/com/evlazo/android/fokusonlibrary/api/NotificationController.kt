/*
 * Exposes notification operations as a facade that forwards each call to the notification service.
 * Reading the list first purges rows whose date has passed. Deleting by id looks up the stored
 * notification before cancelling it.
 */
package com.evlazo.android.fokusonlibrary.api

import android.content.Context
import android.content.Intent
import com.evlazo.android.fokusonlibrary.model.Notification
import com.evlazo.android.fokusonlibrary.service.NotificationService

class NotificationController(context: Context) : BaseController() {

    private val notificationService = NotificationService(context)

    private val isSupported: Boolean = true

    companion object {

        const val BUNDLE_KEY_NOTIFICATION = "BUNDLE_KEY_NOTIFICATION"

        private val TAG = NotificationController::class.simpleName

    }

    fun schedule(intent: Intent, notification: Notification) {
        notificationService.schedule(intent, notification)
    }

    fun delete(intent: Intent, notification: Notification): Int {
        return notificationService.delete(intent, notification)
    }

    /**
     * Returns null when no stored row matches the id, and then nothing is cancelled; otherwise
     * returns the number of deleted rows.
     */
    fun delete(intent: Intent, id: String): Int? {
        val notification = getNotification(id)
        return if (notification != null) {
            notificationService.delete(intent, notification)
        } else {
            null
        }
    }

    fun getList(): List<Notification> {
        // Remove any expired notifications
        notificationService.removeExpiredNotifications()
        // Runs after expired rows are purged, so the list holds no notification dated before the
        // purge.
        return notificationService.getList()
    }

    fun contains(notificationId: String): Boolean {
        return notificationService.contains(notificationId)
    }

    fun isSupported(): Boolean = isSupported

    fun getNotification(id: String): Notification? {
        return notificationService.get(id)
    }
}
