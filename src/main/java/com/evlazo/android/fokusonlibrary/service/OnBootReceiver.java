/*
 * Receives a broadcast and clears a static flag that starts true, so isBooted reports false for
 * the rest of the process once this receiver has run.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {
    private static final String TAG = "OnBootReceiver";
    public static boolean sBooted = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Reboot Boot event received");
        sBooted = false;
    }

    public static boolean isBooted() {
        return sBooted;
    }

}
