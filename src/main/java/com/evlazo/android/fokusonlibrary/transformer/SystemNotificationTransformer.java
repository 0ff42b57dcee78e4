package com.evlazo.android.fokusonlibrary.transformer;

import android.database.Cursor;
import android.util.Base64;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSystemNotifications;
import com.evlazo.android.fokusonlibrary.model.SystemNotification;

/**
 * Reads rows of the TV launcher's notification provider. Icon and picture blobs become
 * "data:image/png;base64,..." URLs the portal can show.
 */
public class SystemNotificationTransformer {

    /**
     * Count from the count URI; 0 for a null or empty cursor.
     */
    public int cursorToNotificationCount(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return 0;
        }
        return cursor.getInt(cursor.getColumnIndex(ContentProviderContractSystemNotifications.COUNT));
    }

    /**
     * Reads the row the cursor is on; the caller moves the cursor.
     */
    public SystemNotification cursorToNotification(Cursor cursor) {
        SystemNotification notification = new SystemNotification();
        notification.setSbnKey(getString(cursor, ContentProviderContractSystemNotifications.SBN_KEY));
        notification.setPackageName(getString(cursor, ContentProviderContractSystemNotifications.PACKAGE_NAME));
        notification.setTitle(getString(cursor, ContentProviderContractSystemNotifications.TITLE));
        notification.setText(getString(cursor, ContentProviderContractSystemNotifications.TEXT));
        notification.setIsAutoDismiss(getInt(cursor, ContentProviderContractSystemNotifications.IS_AUTO_DISMISS));
        notification.setDismissable(getInt(cursor, ContentProviderContractSystemNotifications.DISMISSIBLE));
        notification.setOngoing(getInt(cursor, ContentProviderContractSystemNotifications.ONGOING));
        notification.setSmallIconUrl(getImageUrl(cursor, ContentProviderContractSystemNotifications.SMALL_ICON));
        notification.setChannel(getInt(cursor, ContentProviderContractSystemNotifications.CHANNEL));
        notification.setProgress(getInt(cursor, ContentProviderContractSystemNotifications.PROGRESS));
        notification.setProgressMax(getInt(cursor, ContentProviderContractSystemNotifications.PROGRESS_MAX));
        notification.setFlags(getInt(cursor, ContentProviderContractSystemNotifications.FLAGS));
        notification.setHasContentIntent(getInt(cursor, ContentProviderContractSystemNotifications.HAS_CONTENT_INTENT));
        notification.setBigPictureUrl(getImageUrl(cursor, ContentProviderContractSystemNotifications.BIG_PICTURE));
        notification.setDismissButtonLabel(getString(cursor, ContentProviderContractSystemNotifications.DISMISS_BUTTON_LABEL));
        notification.setTag(getString(cursor, ContentProviderContractSystemNotifications.TAG));
        return notification;
    }

    // A column the provider does not return reads as null / 0.
    private String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getInt(index);
    }

    private String getImageUrl(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        return "data:image/png;base64," + Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP);
    }
}
