package com.evlazo.android.fokusonlibrary.access.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.evlazo.android.fokusonlibrary.access.contentprovider.FokusOnContentProvider;

/**
 * Column names of the notifications (reminders) table, served by the content provider at
 * CONTENT_URI. The "_id" column comes from BaseColumns.
 */
public class ContentProviderContractNotifications implements BaseColumns {

    public static final String PATH = "notifications";
    public static final Uri CONTENT_URI = Uri.parse("content://" + FokusOnContentProvider.AUTHORITY + "/" + PATH);

    public static final String TABLE_NAME = "notifications";

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_DESCRIPTION = "notification_description";
    public static final String NOTIFICATION_DATE = "notification_date";
    public static final String NOTIFICATION_REQUEST_CODE = "notification_request_code";

    public static final String[] PROJECTION = new String[] { TABLE_NAME + "._id",
        TABLE_NAME + "." + NOTIFICATION_ID, TABLE_NAME + "." + NOTIFICATION_TITLE,
        TABLE_NAME + "." + NOTIFICATION_DESCRIPTION, TABLE_NAME + "." + NOTIFICATION_DATE,
        TABLE_NAME + "." + NOTIFICATION_REQUEST_CODE };
}
