package com.evlazo.android.fokusonlibrary.transformer;

import android.content.ContentValues;
import android.database.Cursor;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSetting;
import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractUsers;
import com.evlazo.android.fokusonlibrary.model.User;

/**
 * Converts a user row (read with ContentProviderContractUsers.PROJECTION) to a User and a User to
 * ContentValues.
 */
public class UserTransformer {

    /**
     * Moves the cursor to its first row and reads it. Returns null for a null or empty cursor. The
     * user is active when the joined setting row points at it.
     */
    public User cursorToUser(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        User user = new User();
        user.setId(cursor.getLong(cursor.getColumnIndex(ContentProviderContractUsers._ID)));
        user.setUsername(cursor.getString(cursor.getColumnIndex(ContentProviderContractUsers.USERNAME)));
        user.setPassword(cursor.getString(cursor.getColumnIndex(ContentProviderContractUsers.PASSWORD)));
        user.setCustomerNumber(cursor.getString(cursor.getColumnIndex(ContentProviderContractUsers.CUSTOMERNO)));
        user.setDeviceId(cursor.getLong(cursor.getColumnIndex(ContentProviderContractUsers.DEVICE_ID)));
        user.setAccessKey(cursor.getString(cursor.getColumnIndex(ContentProviderContractUsers.ACCESS_KEY)));
        user.setActiveUser(!cursor.isNull(cursor.getColumnIndex(ContentProviderContractSetting.ACTIVE_USERID)));
        return user;
    }

    public ContentValues userToContentValues(User user) {
        ContentValues values = new ContentValues();
        values.put(ContentProviderContractUsers.USERNAME, user.getUsername());
        values.put(ContentProviderContractUsers.PASSWORD, user.getPassword());
        values.put(ContentProviderContractUsers.CUSTOMERNO, user.getCustomerNumber());
        values.put(ContentProviderContractUsers.DEVICE_ID, user.getDeviceId());
        values.put(ContentProviderContractUsers.ACCESS_KEY, user.getAccessKey());
        return values;
    }
}
