/*
 * Converts Notification objects to and from database rows, writing ContentValues under fixed
 * column names and reading the same names back from a Cursor, so both methods must change together
 * if a column is renamed.
 */
package com.evlazo.android.fokusonlibrary.transformer

import android.content.ContentValues
import android.database.Cursor
import com.evlazo.android.fokusonlibrary.model.Notification

object NotificationTransformer {
        fun notificationToContentValues(notification: Notification): ContentValues {
            val values = ContentValues()

            values.put("notification_date", notification.triggerDate)
            values.put("notification_description", notification.description)
            values.put("notification_id", notification.id)
            values.put("notification_title", notification.title)
            values.put("notification_request_code", notification.requestCode)

            return values
        }

        fun cursorToNotification(c: Cursor?): Notification {
            val notification = Notification()

            // A null cursor or one past its last row yields a default Notification; the cursor is
            // never moved, so callers must position it on the row first.
            if(c == null || c.isAfterLast) {
                return notification
            }
            notification.description = c.getString(c.getColumnIndex("notification_description"))
            notification.title = c.getString(c.getColumnIndex("notification_title"))
            notification.triggerDate = c.getLong(c.getColumnIndex("notification_date"))
            notification.id = c.getString(c.getColumnIndex("notification_id"))
            notification.requestCode = c.getInt(c.getColumnIndex("notification_request_code"))

            return notification
        }

}
