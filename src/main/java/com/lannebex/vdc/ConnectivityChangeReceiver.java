/*
 * Waits until the network has stayed up for a configured settle time before sending collected
 * data. On the first online broadcast it arms an alarm that delivers this same receiver again. The
 * next broadcast while still online, whether that alarm or another connectivity change, sends the
 * data if the user is logged in, cancels the alarm and stops reacting until the connection drops.
 * Going offline resets both flags and cancels the alarm, so the cycle starts over. The flags are
 * static because each broadcast may reach a new receiver instance.
 */
package com.lannebex.vdc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

    private static final int REQUEST_CODE = 941012596;
    /**
     * Stays false after data has been sent for the current connection, so later online broadcasts
     * do nothing until an offline one.
     */
    private static boolean firstConnect = true;

    private static boolean timerWasStarted = false;

    @Override
    public void onReceive(final Context c, Intent intent) {
        Log.i(TAG, "CONNECTIVITY_CHANGE");
        if (MonitorUtils.isOnline(c)) {
            if (firstConnect) {
                if (timerWasStarted) {
                    Log.i(TAG, "CONNECTIVITY_CHANGE start send cached events");
                    if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
                        NetworkManager.sendCollectedData(c);
                    }
                    cancel(c);
                    firstConnect = false;
                    timerWasStarted = false;
                } else {
                    // The configured value is added to the current time in milliseconds, so it is
                    // a delay in milliseconds.
                    scheduleAlarm(c, MonitorAgent.getInstance().getCurrentConfig().getLong("delay_playback_settle"));
                    timerWasStarted = true;
                }
            }

        } else {
            firstConnect = true;
            timerWasStarted = false;
            cancel(c);
        }
    }

    @SuppressLint("NewApi")
    private void scheduleAlarm(Context c, long delay_playback_settle) {
        AlarmManager alarmMgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(c, ConnectivityChangeReceiver.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so at
        // most one alarm is armed; FLAG_IMMUTABLE is required when targeting API 31 and above.
        PendingIntent pi = PendingIntent.getBroadcast(c, REQUEST_CODE, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From KitKat, set() may be batched and delayed, so the wrapper uses setExact where
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmManagerStartNewApiWrapper.start(alarmMgr, delay_playback_settle, pi);
        } else {
            alarmMgr.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + delay_playback_settle, pi);
        }
    }

    static void cancel(final Context c) {
        Log.d(TAG, "cancel");
        Intent intent = new Intent(c, ConnectivityChangeReceiver.class);
        // Built with the same request code and target component as the armed alarm so
        // AlarmManager.cancel matches it.
        PendingIntent sender = PendingIntent.getBroadcast(c, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        c.stopService(intent);
    }


    /**
     * Keeps calls from newer API levels out of the outer class. RTC alarms use wall-clock time and
     * do not wake a sleeping device.
     */
    @TargetApi(19)
    static class AlarmManagerStartNewApiWrapper {
        @SuppressLint("NewApi")
        static void start(AlarmManager am, long updateIntervalMills, PendingIntent operation) {
            // From API 31 exact alarms need the user's permission; without it setExact throws.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExact(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + updateIntervalMills, operation);
            } else {
                am.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + updateIntervalMills, operation);
            }
        }
    }
}
