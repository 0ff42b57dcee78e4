/*
 * Reads and writes user rows through the app's ContentResolver, with UserTransformer converting
 * between User objects, cursors and ContentValues. insert first deletes any row sharing the user's
 * customer number or username, then stores the new row and copies its generated id back onto the
 * User. update rewrites the row matching that id and, for the active user, also records the id in
 * the Setting held by SettingService.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractUsers;
import com.evlazo.android.fokusonlibrary.model.Setting;
import com.evlazo.android.fokusonlibrary.model.User;
import com.evlazo.android.fokusonlibrary.transformer.UserTransformer;

public class UserService extends BaseService {

    private static final String TAG = "UserService";
    private Context mContext;
    private UserTransformer mUserTransformer;
    private SettingService mSettingService;
    private ApplicationService mApplicationService;

    public UserService(Context context) {
        mContext = context;
        mUserTransformer = new UserTransformer();
        mSettingService = new SettingService(context);
        mApplicationService = new ApplicationService(context);
    }

    /**
     * Get currently active user from the database
     *
     * @return Active user
     */
    public User getActiveUser() {
        // Rows whose active_userid differs from the bound string "null" are queried. The
        // transformer reads the User from the cursor, so the cursor is closed only after
        // conversion.
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(
                ContentProviderContractUsers.CONTENT_URI,
                ContentProviderContractUsers.PROJECTION,
                "active_userid!=?",
                new String[]{"null"},
                null);

        User user = mUserTransformer.cursorToUser(cursor);
        cursor.close();
        return user;
    }

    /**
     * Insert new user to the database
     *
     * @param user User to be inserted
     */
    public User insert(User user) {
        // Deleting first means re-inserting a user with the same customer number or username
        // replaces the old row instead of adding a second one.
        delete(user);
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues contentValues = mUserTransformer.userToContentValues(user);

        Uri uri = contentResolver.insert(ContentProviderContractUsers.CONTENT_URI, contentValues);
        // The provider returns the new row's URI, and its last segment is the id, e.g. a URI
        // ending in "/7" sets id 7.
        user.setId(Long.valueOf(uri.getLastPathSegment()));

        return user;
    }

    public int delete(User user) {
        ContentResolver contentResolver = mContext.getContentResolver();
        return contentResolver.delete(
                ContentProviderContractUsers.CONTENT_URI,
                "customerno=? OR username=?",
                new String[]{user.getCustomerNumber(), user.getUsername()});
    }

    /**
     * Update fields for current user
     *
     * @param user User object
     */
    public void update(User user) {
        final ContentResolver contentResolver = mContext.getContentResolver();
        final ContentValues contentValues = mUserTransformer.userToContentValues(user);

        contentResolver.update(
                ContentProviderContractUsers.CONTENT_URI,
                contentValues,
                "_id=?",
                new String[]{user.getId() + ""});

        // Only for the active user is the Setting read, changed and written back, so that its
        // active user id points to this row.
        if (user.isActiveUser()) {
            Setting setting = mSettingService.getSetting();
            setting.setActiveUserId(user.getId());
            mSettingService.updateSetting(setting);
        }
    }
}
