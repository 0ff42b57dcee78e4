package com.evlazo.fokuson.widgetportal.service;

/**
 * Writes the log messages of the portal page to the Android log.
 */
public class WidgetPortalLogger {

    private static final String TAG = "WidgetPortal";

    /**
     * @param level Android log priority (android.util.Log.VERBOSE to ASSERT); any other value logs
     *              as DEBUG
     * @param msg   the message
     */
    public static void Log(int level, String msg) {
        int priority = (level >= android.util.Log.VERBOSE && level <= android.util.Log.ASSERT) ? level : android.util.Log.DEBUG;
        android.util.Log.println(priority, TAG, String.valueOf(msg));
    }
}
