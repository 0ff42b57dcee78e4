package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSystemNotifications;

/**
 * Reads the TV launcher's notification provider and asks its owner to open or dismiss a
 * notification (broadcast with the notification key, sent to the package that owns the
 * provider).
 */
public class SystemNotificationService extends BaseService {

    private static final String TAG = SystemNotificationService.class.getSimpleName();

    /**
     * Number of notifications; 0 when the provider is missing or returns nothing.
     */
    public int getNotificationCount(Context context) {
        Cursor cursor = context.getContentResolver().query(
                ContentProviderContractSystemNotifications.NOTIF_COUNT_CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(ContentProviderContractSystemNotifications.COUNT)) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * All notifications; null when the provider is missing. The caller closes the cursor.
     */
    public Cursor getAllNotifications(Context context) {
        return context.getContentResolver().query(
                ContentProviderContractSystemNotifications.CONTENT_URI,
                ContentProviderContractSystemNotifications.PROJECTION, null, null, null);
    }

    public void openNotfication(Context context, String sbnKey) {
        sendNotificationBroadcast(context, Intent.ACTION_VIEW, sbnKey);
    }

    public void dismissNotification(Context context, String sbnKey) {
        sendNotificationBroadcast(context, Intent.ACTION_DELETE, sbnKey);
    }

    private void sendNotificationBroadcast(Context context, String action, String sbnKey) {
        Intent intent = new Intent(action);
        ProviderInfo providerInfo = context.getPackageManager()
                .resolveContentProvider(ContentProviderContractSystemNotifications.AUTHORITY, 0);
        if (providerInfo != null) {
            intent.setPackage(providerInfo.packageName);
        }
        intent.putExtra(ContentProviderContractSystemNotifications.EXTRA_SBN_KEY, sbnKey);
        context.sendBroadcast(intent);
    }
}
