/*
 * Schedules notifications as exact wake-up alarms and keeps each one as a content provider row
 * keyed by notification_id. Scheduling first replaces any row with the same id, then writes the
 * serialized notification into the intent, stores the row, and registers a broadcast PendingIntent
 * keyed by the request code. Deleting rebuilds that PendingIntent to cancel the alarm, then
 * removes the row.
 */
package com.evlazo.android.fokusonlibrary.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractNotifications
import com.evlazo.android.fokusonlibrary.api.NotificationController
import com.evlazo.android.fokusonlibrary.model.Notification
import com.evlazo.android.fokusonlibrary.transformer.NotificationTransformer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Calendar
import java.util.concurrent.ThreadLocalRandom

class NotificationService ( private val context: Context ) : BaseService() {

    private companion object {

        private val TAG = NotificationService::class.simpleName

    }

    // Alarm manager
    private val alarmManager: AlarmManager by lazy {
        // Lazy, so the lookup happens on first schedule or delete; the non-null assertion throws
        // if the system returns no alarm service.
        ContextCompat.getSystemService(context, AlarmManager::class.java)!!
    }

    fun schedule(intent: Intent, notification: Notification){

        val calendar: Calendar = Calendar.getInstance()
        calendar.timeInMillis = notification.triggerDate

        // A reminder scheduled again (same id, e.g. after a reboot) replaces its row and its alarm
        notification.id?.let { get(it) }?.let { delete(intent, it) }

        // generate request code if not set
        if( notification.requestCode == -1 ){
            // -1 marks an unset code; assigning it before the extra and row are written means both
            // carry the code that keys the PendingIntent.
            notification.requestCode = generateRequestCode()
        }

        // Stored as a byte array, which is null if serialization failed.
        intent.putExtra(NotificationController.BUNDLE_KEY_NOTIFICATION, convertToByteArray( notification ) )

        // Add notification to database
        insert( notification )

        val pendingIntent = getPendingIntent(context,intent, notification.requestCode )
        // RTC_WAKEUP reads triggerDate as wall-clock epoch milliseconds and wakes the device; this
        // call also fires while the device is idle.
        alarmManager.setExactAndAllowWhileIdle( AlarmManager.RTC_WAKEUP,notification.triggerDate, pendingIntent )

    }

    /**
     * Returns null on IOException; the inner use closes the ObjectOutputStream first, flushing its
     * bytes before toByteArray reads them.
     */
    private fun convertToByteArray(notification: Notification): ByteArray? {
        var bytes: ByteArray? = null
        try {
            ByteArrayOutputStream().use { arrayOutputStream ->
                ObjectOutputStream(arrayOutputStream).use { objectOutputStream ->
                    objectOutputStream.writeObject(notification)
                }
                bytes = arrayOutputStream.toByteArray()
            }
        } catch (e: IOException) {
            Log.w(TAG, e )
        }
        return bytes
    }

    private fun insert(notification: Notification): Long {
        val uri = context.contentResolver.insert( ContentProviderContractNotifications.CONTENT_URI, NotificationTransformer.notificationToContentValues( notification ) )
        // Throws if the provider returns a null URI.
        return ContentUris.parseId(uri!!)
    }

    fun delete(intent: Intent, notification: Notification): Int {
        // Extras take no part in PendingIntent matching, so cancelling relies on the intent's
        // action, data and component plus the request code matching those used in schedule.
        intent.putExtra(NotificationController.BUNDLE_KEY_NOTIFICATION, notification as Serializable )

        // Cancel Alarm intent
        alarmManager.cancel(getPendingIntent(context, intent,notification.requestCode))

        return context.contentResolver.delete( ContentProviderContractNotifications.CONTENT_URI, "notification_id=?", arrayOf(notification.id) )

    }

    fun getList(): List<Notification> {
        val cursor = context.contentResolver.query( ContentProviderContractNotifications.CONTENT_URI, ContentProviderContractNotifications.PROJECTION, null, null, null )
        // Throws on a null cursor; use closes the cursor after all rows are mapped.
        return cursor!!.use {
            buildList {
                while (it.moveToNext()) {
                    add(NotificationTransformer.cursorToNotification( it ))
                }
            }
        }
    }

    fun get(notificationId: String): Notification? {
        val cursor = context.contentResolver.query( ContentProviderContractNotifications.CONTENT_URI, ContentProviderContractNotifications.PROJECTION, "notification_id=?", arrayOf(notificationId), null )
        var notification: Notification? = null
        cursor.use {
            // If several rows share the id, only the first is returned; zero rows gives null.
            if (it!!.count > 0){
                it.moveToFirst()
                notification = NotificationTransformer.cursorToNotification( it )
            }

        }
        return notification
    }

    fun contains(notificationId: String): Boolean {
        val cursor = context.contentResolver.query( ContentProviderContractNotifications.CONTENT_URI, ContentProviderContractNotifications.PROJECTION, "notification_id=?", arrayOf(notificationId), null )
        return cursor!!.use {
            it.count > 0
        }
    }

    /**
     * Generates a Request code
     * @return [Int] Request code
     */
    private fun generateRequestCode(): Int {
        // The upper bound is exclusive, so the range is 0 to Int.MAX_VALUE - 1 and never yields
        // the -1 unset marker.
        return ThreadLocalRandom.current().nextInt(0, Int.MAX_VALUE)
    }

    fun removeExpiredNotifications(): Int {
        // Deletes rows dated before now, for example 1000 when the clock reads 2000; their alarms
        // are not cancelled here.
        return context.contentResolver.delete(ContentProviderContractNotifications.CONTENT_URI, "notification_date<?", arrayOf(System.currentTimeMillis().toString()) )
    }

    private fun getPendingIntent(context: Context, intent: Intent, requestCode: Int): PendingIntent {
        // FLAG_UPDATE_CURRENT swaps the extras of an existing matching PendingIntent for the new
        // ones.
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
                .or(PendingIntent.FLAG_IMMUTABLE)
        )
    }


}
