package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDao;
import com.evlazo.android.fokusonlibrary.dao.SharedPreferenceDaoImpl;
import com.evlazo.android.fokusonlibrary.util.NetworkUtils;

import java.util.Locale;

/**
 * The app's own key/value store (shared preferences) and the native UI language.
 */
public class ApplicationService extends BaseService {

    private static final String TAG = "ApplicationService";

    private static final String SHARED_PREFERENCES_NAME = "fokuson_application";

    private SharedPreferenceDao mSharedPreferenceDao;

    public ApplicationService(Context context) {
        mSharedPreferenceDao = new SharedPreferenceDaoImpl(context, SHARED_PREFERENCES_NAME);
    }

    /**
     * Hardware address of eth0, "" when there is none.
     */
    public String getDeviceMacAddress() {
        return NetworkUtils.getMACAddress("eth0");
    }

    /**
     * Makes the language (e.g. "de" or "pt-BR") the default locale and the locale of the
     * context's resources; views built afterwards use it.
     */
    public void changeLanguage(Context context, String languageCode) {
        Locale locale = Locale.forLanguageTag(languageCode);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public String getString(String key, String defaultValue) {
        return mSharedPreferenceDao.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return mSharedPreferenceDao.getLong(key, defaultValue);
    }

    public void putString(String key, String value) {
        mSharedPreferenceDao.putString(key, value);
    }

    public void putLong(String key, long value) {
        mSharedPreferenceDao.putLong(key, value);
    }

    public void deleteAllValues() {
        mSharedPreferenceDao.deleteAll();
    }
}
