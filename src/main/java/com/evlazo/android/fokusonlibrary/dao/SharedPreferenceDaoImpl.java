package com.evlazo.android.fokusonlibrary.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferenceDao on the private shared preferences file of the given name.
 */
public class SharedPreferenceDaoImpl implements SharedPreferenceDao {

    private final SharedPreferences mSharedPreferences;

    public SharedPreferenceDaoImpl(Context context, String preferencesName) {
        mSharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        mSharedPreferences.edit().putString(key, value).apply();
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return mSharedPreferences.getLong(key, defaultValue);
    }

    @Override
    public void putLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).apply();
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return mSharedPreferences.getInt(key, defaultValue);
    }

    @Override
    public void putInt(String key, int value) {
        mSharedPreferences.edit().putInt(key, value).apply();
    }

    @Override
    public void deleteAll() {
        mSharedPreferences.edit().clear().apply();
    }
}
