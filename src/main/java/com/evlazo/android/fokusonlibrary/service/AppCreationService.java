package com.evlazo.android.fokusonlibrary.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSetting;

/**
 * Makes sure the setting table holds its single row. A new row gets the portal URL from the Java
 * system property fokuson.portal.url (empty when unset); DRM CAS URL/port/id and the Chromecast
 * receiver id start empty and are set later (service menu, ADB).
 */
public class AppCreationService extends BaseService {

    private static final String TAG = "AppCreationService";

    public void createAppSettings(SQLiteDatabase db) {
        Cursor cursor = db.query(ContentProviderContractSetting.TABLE_NAME, new String[]{ContentProviderContractSetting._ID},
                null, null, null, null, null);
        boolean hasSetting = cursor.moveToFirst();
        cursor.close();
        if (hasSetting) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(ContentProviderContractSetting.FIRST_RUN, 1);
        values.put(ContentProviderContractSetting.PORTAL_CLIENT_URL, System.getProperty("fokuson.portal.url", ""));
        values.put(ContentProviderContractSetting.PORTAL_CLIENT_SUBPAGE, "");
        values.put(ContentProviderContractSetting.DRM_CAS_URL, "");
        values.put(ContentProviderContractSetting.DRM_CAS_ID, "");
        values.put(ContentProviderContractSetting.DRM_CAS_PORT, 0);
        values.put(ContentProviderContractSetting.CHROMECAST_ID, "");
        db.insert(ContentProviderContractSetting.TABLE_NAME, null, values);
        Log.d(TAG, "Setting row created");
    }
}
