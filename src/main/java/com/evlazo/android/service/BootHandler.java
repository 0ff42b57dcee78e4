package com.evlazo.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The BootReceiver is declared disabled in the manifest. Enabling it here lets it reschedule the
 * stored reminders after the device reboots.
 */
public class BootHandler {

    /**
     * Enables the BootReceiver component. The app is not killed by the change.
     *
     * @param context the context.
     */
    public void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
}
