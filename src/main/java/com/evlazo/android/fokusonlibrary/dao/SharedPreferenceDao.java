package com.evlazo.android.fokusonlibrary.dao;

/**
 * Key/value store on one shared preferences file.
 */
public interface SharedPreferenceDao {

    String getString(String key, String defaultValue);

    void putString(String key, String value);

    long getLong(String key, long defaultValue);

    void putLong(String key, long value);

    int getInt(String key, int defaultValue);

    void putInt(String key, int value);

    void deleteAll();
}
