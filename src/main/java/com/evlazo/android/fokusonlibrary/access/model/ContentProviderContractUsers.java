package com.evlazo.android.fokusonlibrary.access.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.evlazo.android.fokusonlibrary.access.contentprovider.FokusOnContentProvider;

/**
 * Column names of the user table, served by the content provider at CONTENT_URI. The provider
 * joins the setting table to a user query, so PROJECTION qualifies every column and also reads
 * setting.active_userid, which is set only on the row of the active user.
 */
public class ContentProviderContractUsers implements BaseColumns {

    public static final String PATH = "user";
    public static final Uri CONTENT_URI = Uri.parse("content://" + FokusOnContentProvider.AUTHORITY + "/" + PATH);

    public static final String TABLE_NAME = "user";

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CUSTOMERNO = "customerno";
    public static final String DEVICE_ID = "device_id";
    public static final String ACCESS_KEY = "access_key";

    public static final String[] PROJECTION = new String[] { TABLE_NAME + "._id",
        TABLE_NAME + "." + USERNAME, TABLE_NAME + "." + PASSWORD, TABLE_NAME + "." + CUSTOMERNO,
        TABLE_NAME + "." + DEVICE_ID, TABLE_NAME + "." + ACCESS_KEY,
        ContentProviderContractSetting.TABLE_NAME + "." + ContentProviderContractSetting.ACTIVE_USERID };
}
