package com.evlazo.android.fokusonlibrary.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractSetting;
import com.evlazo.android.fokusonlibrary.model.Setting;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads and writes the single row of the setting table through the content provider, and reads
 * key/value mappings from JSON assets.
 */
public class SettingService extends BaseService {

    private static final String TAG = "SettingService";

    private Context mContext;

    public SettingService(Context context) {
        mContext = context;
    }

    /**
     * The setting row (created by AppCreationService when the provider starts). Never null: a
     * missing row gives a Setting with default values.
     */
    public Setting getSetting() {
        Setting setting = new Setting();
        Cursor cursor = mContext.getContentResolver().query(ContentProviderContractSetting.CONTENT_URI,
                ContentProviderContractSetting.PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                setting.setId(cursor.getLong(cursor.getColumnIndex(ContentProviderContractSetting._ID)));
                setting.setFirstRun(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.FIRST_RUN)) == 1);
                setting.setActiveUserId(cursor.getLong(cursor.getColumnIndex(ContentProviderContractSetting.ACTIVE_USERID)));
                setting.setAppVersion(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.APPVERSION)));
                setting.setDrmCasUrl(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.DRM_CAS_URL)));
                setting.setDrmCasId(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.DRM_CAS_ID)));
                setting.setFoPlayerVersion(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.FO_PLAYER_VERSION)));
                setting.setMacAddress(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.MAC_ADDRESS)));
                setting.setDrmCasPort(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.DRM_CAS_PORT)));
                setting.setAutoLogin(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.AUTOLOGIN)) == 1);
                setting.setPortalClientUrl(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.PORTAL_CLIENT_URL)));
                setting.setForceNativeRendering(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.FORCE_NATIVE_RENDERING)) == 1);
                setting.setShowMediaPlayerStreamingInfo(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.SHOW_PLAYER_STREAMING_INFO)) == 1);
                setting.setFokusOnVersion(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.FOKUSON_VERSION)));
                setting.setRenderingMethod(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.RENDERING_METHOD)));
                setting.setPortalClientSubpage(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.PORTAL_CLIENT_SUBPAGE)));
                setting.setFoMediaPlayerVideoDecoder(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.DECODER_VIDEO)));
                setting.setFoMediaPlayerAudioDecoder(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.DECODER_AUDIO)));
                setting.setRedirectRouterUrl(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.REDIRECT_ROUTER_URL)));
                setting.setPortalClientUrlModified(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.PORTAL_CLIENT_URL_MODIFIED)) == 1);
                setting.setSettingsModified(cursor.getInt(cursor.getColumnIndex(ContentProviderContractSetting.SETTINGS_MODIFIED)) == 1);
                setting.setChromecastId(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.CHROMECAST_ID)));
                setting.setNativeUIlangauage(cursor.getString(cursor.getColumnIndex(ContentProviderContractSetting.NATIVE_UI_LANGUAGE)));
            } else {
                Log.e(TAG, "No setting row");
            }
            cursor.close();
        }
        return setting;
    }

    /**
     * Writes every column of the setting to its row (by id); the provider then notifies the
     * setting URI.
     */
    public void updateSetting(Setting setting) {
        ContentValues values = new ContentValues();
        values.put(ContentProviderContractSetting.FIRST_RUN, setting.isFirstRun() ? 1 : 0);
        values.put(ContentProviderContractSetting.ACTIVE_USERID, setting.getActiveUserId());
        values.put(ContentProviderContractSetting.APPVERSION, setting.getAppVersion());
        values.put(ContentProviderContractSetting.DRM_CAS_URL, setting.getDrmCasUrl());
        values.put(ContentProviderContractSetting.DRM_CAS_ID, setting.getDrmCasId());
        values.put(ContentProviderContractSetting.FO_PLAYER_VERSION, setting.getFoPlayerVersion());
        values.put(ContentProviderContractSetting.MAC_ADDRESS, setting.getMacAddress());
        values.put(ContentProviderContractSetting.DRM_CAS_PORT, setting.getDrmCasPort());
        values.put(ContentProviderContractSetting.AUTOLOGIN, setting.isAutoLogin() ? 1 : 0);
        values.put(ContentProviderContractSetting.PORTAL_CLIENT_URL, setting.getPortalClientUrl());
        values.put(ContentProviderContractSetting.FORCE_NATIVE_RENDERING, setting.isForceNativeRendering() ? 1 : 0);
        values.put(ContentProviderContractSetting.SHOW_PLAYER_STREAMING_INFO, setting.isShowMediaPlayerStreamingInfo() ? 1 : 0);
        values.put(ContentProviderContractSetting.FOKUSON_VERSION, setting.getFokusOnVersion());
        values.put(ContentProviderContractSetting.RENDERING_METHOD, setting.getRenderingMethod());
        values.put(ContentProviderContractSetting.PORTAL_CLIENT_SUBPAGE, setting.getPortalClientSubpage());
        values.put(ContentProviderContractSetting.DECODER_VIDEO, setting.getFoMediaPlayerVideoDecoder());
        values.put(ContentProviderContractSetting.DECODER_AUDIO, setting.getFoMediaPlayerAudioDecoder());
        values.put(ContentProviderContractSetting.REDIRECT_ROUTER_URL, setting.getRedirectRouterUrl());
        values.put(ContentProviderContractSetting.PORTAL_CLIENT_URL_MODIFIED, setting.isPortalClientUrlModified() ? 1 : 0);
        values.put(ContentProviderContractSetting.SETTINGS_MODIFIED, setting.isSettingsModified() ? 1 : 0);
        values.put(ContentProviderContractSetting.CHROMECAST_ID, setting.getChromecastId());
        values.put(ContentProviderContractSetting.NATIVE_UI_LANGUAGE, setting.getNativeUIlangauage());

        mContext.getContentResolver().update(ContentProviderContractSetting.CONTENT_URI, values,
                ContentProviderContractSetting._ID + "=?", new String[]{String.valueOf(setting.getId())});
    }

    /**
     * Reads the JSON object in assets/<assetFileName> as key to value; an empty map when the asset
     * is missing or not a JSON object.
     */
    public Map<String, String> getAssetProperty(String assetFileName) {
        Map<String, String> properties = new HashMap<>();
        try (InputStream inputStream = mContext.getAssets().open(assetFileName)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            JSONObject jsonObject = new JSONObject(outputStream.toString("UTF-8"));
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                properties.put(key, jsonObject.getString(key));
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not read asset " + assetFileName, e);
        }
        return properties;
    }
}
