/*
 * Keeps a periodic monitoring cycle running with one-shot alarms that re-arm themselves. start
 * schedules a broadcast to this receiver after the interval. Each onReceive first re-arms the next
 * alarm from heartbeat_interval, then runs whichever heartbeat, CPU, memory and network updates
 * the configuration enables. An interval of zero or less stops the chain through cancel.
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

public class MonitoringService extends BroadcastReceiver {

    public static final String TAG = "MonitoringService";
    /**
     * start and cancel must build the same PendingIntent, with this request code and this
     * component, so that cancel matches the alarm that was set.
     */
    private static final int SERVICE_REQUEST_CODE = 654138898;

    @Override
    public void onReceive(final Context context, Intent intent) {

        Configuration config = MonitorAgent.getInstance().getCurrentConfig();

        // Re-arming before the updates keeps the cycle going even if an update is slow; setting
        // heartbeat_interval to 0 stops the chain here.
        start(context, config.getLong("heartbeat_interval"));

        if (config.is("heartbeat_active")) {
            MonitorAgent.getInstance().heartbeatUpdate(context);
        }

        if (config.is("cpu_active")) {
            MonitorAgent.getInstance().cpuLoadUpdate(context);
        }

        if (config.is("memory_active")) {
            MonitorAgent.getInstance().memoryUsageUpdate(context);
        }

        if (config.is("network_active")) {
            MonitorAgent.getInstance().networkStatsUpdate(context);
        }

    }

    static void start(Context context, long updateIntervalMills) {
        Log.d(TAG, "scheduled (interval=" + updateIntervalMills + ")");
        if (0 < updateIntervalMills) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, MonitoringService.class);

            // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code, so at
            // most one cycle stays scheduled.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SERVICE_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // From API 19 set() may be deferred by batching, so the wrapper uses setExact where it
            // is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                AlarmManagerStartNewApiWrapper.start(alarm, updateIntervalMills, pendingIntent);
            }
            else {
                Calendar calendar = Calendar.getInstance();
                // Wall-clock time plus the interval, so an interval of 60000 fires about a minute
                // later; RTC alarms do not wake a sleeping device.
                long millis = calendar.getTimeInMillis() + updateIntervalMills;

                alarm.set(AlarmManager.RTC, millis, pendingIntent);
            }
        }
        else {
            Log.w(TAG, "Wrong update interval " + updateIntervalMills + ". Service will be stopped");
            cancel(context);
        }
    }

    static void cancel(Context context) {
        Log.d(TAG, "cancel");
        Intent service = new Intent(context, MonitoringService.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SERVICE_REQUEST_CODE, service, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pendingIntent);
        context.stopService(service);
    }

    static class AlarmManagerStartNewApiWrapper {
        static void start(AlarmManager alarm, long updateIntervalMills, PendingIntent pendingIntent) {
            Calendar calendar = Calendar.getInstance();
            long millis = calendar.getTimeInMillis() + updateIntervalMills;
            // From API 31 exact alarms need the user's permission; without it setExact throws.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm.canScheduleExactAlarms()) {
                alarm.setExact(AlarmManager.RTC, millis, pendingIntent);
            } else {
                alarm.set(AlarmManager.RTC, millis, pendingIntent);
            }
        }
    }

}
