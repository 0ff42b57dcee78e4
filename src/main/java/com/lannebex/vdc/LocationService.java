/*
 * Keeps location updates running with one-shot AlarmManager alarms that broadcast back to this
 * receiver. start schedules the next alarm interval ms from now, or cancels when the interval is
 * not positive. onReceive first reschedules with the current location_interval, then asks
 * MonitorAgent for an update if location_active is set. Each delivered alarm thus arms the
 * following one.
 */
package com.lannebex.vdc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class LocationService extends BroadcastReceiver {
    private static final int SERVICE_REQUEST_CODE = 654138899;
    public static final String TAG = "LocationService";

    @Override // android.content.BroadcastReceiver
    public void onReceive(final Context context, Intent intent) {
        Configuration config = MonitorAgent.getInstance().getCurrentConfig();
        // Rescheduling comes first and does not depend on location_active. The alarm chain keeps
        // running while updates are off, and updates resume once the flag is set again.
        start(context, config.getLong("location_interval"));
        if (config.is("location_active")) {
            MonitorAgent.getInstance().locationUpdate(context);
        }
    }

    static class AlarmManagerStartNewApiWrapper {
        static void start(AlarmManager manager, long interval, PendingIntent pendingIntent) {
            // Type 1 is AlarmManager.RTC: the time is wall-clock based and the alarm does not wake
            // the device.
            // From API 31 exact alarms need the user's permission; without it setExact throws.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms()) {
                manager.setExact(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + interval, pendingIntent);
            } else {
                // Without the exact-alarm permission the alarm is inexact, and the system may
                // deliver it later than requested.
                manager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + interval, pendingIntent);
            }
        }
    }

    static void start(Context context, long interval) {
        Log.d(TAG, "scheduled (interval=" + interval + ")");
        // A zero or negative interval falls through to the warning and cancel below, which ends
        // the alarm chain.
        if (0 < interval) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Uses the same request code and intent as cancel(), so both resolve to one
            // PendingIntent. FLAG_CANCEL_CURRENT replaces any existing one;
            // FLAG_IMMUTABLE is required from API 31.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, SERVICE_REQUEST_CODE, new Intent(context, LocationService.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setExact exists from API 19; below that, set itself fires at the requested time.
            if (Build.VERSION.SDK_INT >= 19) {
                AlarmManagerStartNewApiWrapper.start(manager, interval, alarmIntent);
                return;
            } else {
                manager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + interval, alarmIntent);
                return;
            }
        }
        Log.w(TAG, "Wrong update interval " + interval + ". Service will be stopped");
        cancel(context);
    }

    static void cancel(Context context) {
        Log.d(TAG, "cancel");
        Intent intent = new Intent(context, LocationService.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SERVICE_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        context.stopService(intent);
    }
}
