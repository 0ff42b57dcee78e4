package com.evlazo.android.fokusonlibrary.service;

import android.util.Log;

/**
 * Debug log wrapper.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
