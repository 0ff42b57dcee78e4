package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;

import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDao;
import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDaoImpl;
import com.evlazo.android.fokusonlibrary.model.Setting;

/**
 * The portal's URL (from the setting row, read on every call) and the portal's key/value store
 * (shared preferences).
 */
public class PortalWidgetService extends BaseService {

    private static final String TAG = "PortalWidgetService";

    private static final String SHARED_PREFERENCES_NAME = "fokuson_portal";

    private Context mContext;
    private SharedPreferenceDao mSharedPreferenceDao;

    public PortalWidgetService(Context context) {
        mContext = context;
        mSharedPreferenceDao = new SharedPreferenceDaoImpl(context, SHARED_PREFERENCES_NAME);
    }

    /**
     * The portal URL of the setting row ("" when none is set).
     */
    public String getClientPortalBaseUrl() {
        String url = new SettingService(mContext).getSetting().getPortalClientUrl();
        return url == null ? "" : url;
    }

    /**
     * The page to load: the portal URL followed by the portal subpage, when one is set.
     */
    public String getPortalWidgetUrl() {
        Setting setting = new SettingService(mContext).getSetting();
        String url = setting.getPortalClientUrl() == null ? "" : setting.getPortalClientUrl();
        String subpage = setting.getPortalClientSubpage();
        return subpage == null ? url : url + subpage;
    }

    public String getSharedPreferenceValue(String key, String defaultValue) {
        return mSharedPreferenceDao.getString(key, defaultValue);
    }

    public long getSharedPreferenceValue(String key, long defaultValue) {
        return mSharedPreferenceDao.getLong(key, defaultValue);
    }

    public int getSharedPreferenceValue(String key, int defaultValue) {
        return mSharedPreferenceDao.getInt(key, defaultValue);
    }

    public void setSharedPreferenceValue(String key, String value) {
        mSharedPreferenceDao.putString(key, value);
    }

    public void setSharedPreferenceValue(String key, long value) {
        mSharedPreferenceDao.putLong(key, value);
    }

    public void setSharedPreferenceValue(String key, int value) {
        mSharedPreferenceDao.putInt(key, value);
    }

    public void deleteAllSharedPreferences() {
        mSharedPreferenceDao.deleteAll();
    }
}
