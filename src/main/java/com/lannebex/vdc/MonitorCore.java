/*
 * Filters and routes monitoring work according to Configuration flags and intervals. Events are
 * stored through DatabaseManager only while the monitor server flag is on, and a send of collected
 * data follows immediately when the login manager reports a logged-in user. The monitoring and
 * location services are started with intervals read from the configuration and stopped by
 * cancelling them. The class holds no state, and an IllegalStateException from the database
 * manager is only logged.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.util.Log;

final class MonitorCore {
    public static final String TAG = MonitorCore.class.getSimpleName();

    private MonitorCore() {
    }

    static void init(Context context) {
        Log.d(TAG, "init() called");
    }

    /**
     * When monitor_server_active is off, the event is dropped and only an info note is logged, so
     * nothing is stored or sent.
     */
    static void addEventToQueue(Context context, Configuration configuration, SendEvent sendEvent) {
        if (!configuration.is("monitor_server_active")) {
            MonitorLog.info(context, configuration, "Event '" + sendEvent.getName() + "' not added to queue: monitor server is not active");
            return;
        }
        Log.d(TAG, "Event added - name = [" + sendEvent.getName() + "] time Stamp = [" + sendEvent.getTimestamp() + "] login Status = [" + MonitorAgent.getInstance().getLoginManager().isLoggedIn() + "]");
        try {
            DatabaseManager.getInstance().addEvent(sendEvent, configuration.getInt("limit_value"));
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Call MonitorAgent.init() method before use library", ex);
        }
        // When no user is logged in, the event stays stored for a later send.
        if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
            Log.d(TAG, "Sending Event name [" + sendEvent.getName() + "][" + sendEvent.getTimestamp() + "]  is login [" + MonitorAgent.getInstance().getLoginManager().isLoggedIn() + "]");
            NetworkManager.sendCollectedData(context);
        }
    }

    /**
     * The four flag checks only write log lines; the monitoring service is started with
     * heartbeat_interval whatever their values are.
     */
    static void startMonitoringService(Context context, Configuration configuration) {
        if (configuration.is("heartbeat_active")) {
            MonitorLog.info(context, configuration, "Starting heartbeat");
        }
        if (configuration.is("cpu_active")) {
            MonitorLog.info(context, configuration, "Starting load average check");
        }
        if (configuration.is("memory_active")) {
            MonitorLog.info(context, configuration, "Starting memory usage check");
        }
        if (configuration.is("network_active")) {
            MonitorLog.info(context, configuration, "Starting network stats check");
        }
        long interval = configuration.getLong("heartbeat_interval");
        MonitoringService.start(context, interval);
    }

    static void stopMonitoringService(Context context) {
        MonitoringService.cancel(context);
    }

    /**
     * A positive interval such as 60000 starts periodic checks every 60000 ms. An interval of 0
     * asks MonitorAgent for one immediate update. A negative interval starts nothing.
     */
    static void startLocationService(Context context, Configuration configuration) {
        long interval = configuration.getLong("location_interval");
        if (0 < interval) {
            MonitorLog.info(context, configuration, "Periodic location check (" + interval + " ms)");
            LocationService.start(context, interval);
        } else if (0 == interval) {
            MonitorLog.info(context, configuration, "Single location check");
            MonitorAgent.getInstance().locationUpdate(context);
        }
    }

    static void stopLocationService(Context context) {
        LocationService.cancel(context);
    }

}
