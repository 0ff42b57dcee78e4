/*
 * Builds tagged LogEvent records (info, EVENT, comms, API call) and funnels each through the
 * private log method. That method writes the record to logcat, stores it through DatabaseManager,
 * and then sends a debug message or queues it, depending on login state. methodErrorCall writes
 * only to logcat, under its own tag. The remaining static helpers format values: colon-joined
 * four-value strings, a snake_case name taken from a stack frame, and "key:value" arrays built
 * from maps.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class MonitorLog {

    /**
     * Shared by both map helpers to render each entry as "key:value".
     */
    private static final String PROPERTY_FORMAT = "%s:%s";
    private static final String UNDERSCORE_SYMBOL = "_";
    private static final String TAG = MonitorLog.class.getSimpleName();
    private static final String MONITOR_ERROR_TAG = "MonitorAgent";
    private static final String MONITOR_ERROR_DIVIDER =
            "\n_____________________________________________________________________________";
    private static final String MONITOR_ERROR_DESCRIPTION = " Method call with wrong params" +
            "(Null object or empty string on required params):";
    /**
     * log recognises API-call records by this prefix and filters their properties before building
     * the debug message.
     */
    static final String VDC_API_CALL_TAG = "VDC_API CALL: ";

    private MonitorLog() {
    }

    static void info(Context context, Configuration configuration, final String message) {
        info(context, configuration, message, new String[0]);
    }

    static void info(Context context, Configuration configuration, final String message, String... properties) {
        LogEvent mSendEvent = new LogEvent("[info] " + message, System.currentTimeMillis(), properties);
        log(context, configuration, mSendEvent);
    }

    static void event(Context context, Configuration configuration, final String message) {
        event(context, configuration, message, new String[0]);
    }

    static void event(Context context, Configuration configuration, final String message, final String[] properties) {
        LogEvent mSendEvent = new LogEvent("[EVENT] " + message, System.currentTimeMillis(), properties);
        log(context, configuration, mSendEvent);
    }

    static void communications(Context context, Configuration configuration, final String message) {
        communications(context, configuration, message, new String[0]);
    }

    static void communications(Context context, Configuration configuration, final String message, final String[] properties) {
        LogEvent mSendEvent = new LogEvent("[comms] " + message, System.currentTimeMillis(), properties);
        log(context, configuration, mSendEvent);
    }

    static void methodCall(Context context, Configuration configuration, String methodName) {
        methodCall(context, configuration, methodName, new String[0]);
    }

    /**
     * Only this overload turns null properties into an empty array; the other overloads pass the
     * array on as given.
     */
    static void methodCall(Context context, Configuration configuration,
                           String methodName, String... properties) {
        LogEvent mSendEvent = new LogEvent(VDC_API_CALL_TAG + methodName, System.currentTimeMillis(),
                properties != null ? properties : new String[0]);
        log(context, configuration, mSendEvent);
    }

    /**
     * Nothing is stored or sent here; the text goes only to logcat under the MonitorAgent tag.
     */
    static void methodErrorCall(String methodName, String... params) {
        StringBuilder builder = new StringBuilder();
        builder.append(MONITOR_ERROR_DESCRIPTION);
        builder.append("\n Method: ");
        builder.append(methodName);
        if (params != null && params.length != 0) {
            String listString = Arrays.toString(params);
            // A param ending in a colon gets an explicit empty value. For example, "[name:, id:5]"
            // becomes "[name:"", id:5]".
            listString = listString.replaceAll(":\\s*,", ":\"\",");
            // Covers the last param the same way. For example, "[id:]" becomes "[id:""]".
            listString = listString.replaceAll(":\\s*]", ":\"\"]");
            builder.append(", params:");
            builder.append(listString);
        }
        builder.append(MONITOR_ERROR_DIVIDER);

        Log.e(MONITOR_ERROR_TAG, builder.toString());
    }

    private static void log(Context context, Configuration configuration, LogEvent sendEvent) {
        boolean foreground;
        // If the foreground state cannot be read, the event is treated as foreground and no
        // background suffix is added.
        try {
            foreground = Foreground.get().isForeground();
        } catch (final IllegalStateException | NullPointerException ex) {
            Log.d(TAG, "Can't detect parent application foreground state");
            foreground = true;
        }

        String logMessage = sendEvent.getName() + " [ts:" + sendEvent.getTimestamp() + "] " + Arrays.toString(sendEvent.getProperties());
        if (!foreground) {
            logMessage += " (application in background)";
        }
        Log.i(TAG, logMessage);
        String sendMessageToDB = "";

        // For API-call records, properties whose lowercased text starts with any
        // EXCLUDED_DEBUG_PROPERTIES entry are left out of the debug message only. The database
        // still receives the full event.
        if (sendEvent.getName() != null && sendEvent.getName().startsWith(VDC_API_CALL_TAG)) {
            List<String> propertiesList = new ArrayList<>();

            if (sendEvent.getProperties() != null && sendEvent.getProperties().length > 0) {
                for (String property : sendEvent.getProperties()) {
                    boolean isExclude = false;
                    for (String excludedProperty : DebugNetworkService.EXCLUDED_DEBUG_PROPERTIES) {
                        if (property.toLowerCase().startsWith(excludedProperty.toLowerCase())) {
                            isExclude = true;
                        }
                    }
                    if (!isExclude) {
                        propertiesList.add(property);
                    }
                }
            }

            sendMessageToDB = sendEvent.getName() + " " + Arrays.toString(propertiesList.toArray());
        } else {
            // Non-API records keep all their properties in the debug message.
            sendMessageToDB = sendEvent.getName() + " " + Arrays.toString(sendEvent.getProperties());
        }
        String uid = MonitorAgent.getInstance().getUid();
        // With a null or empty uid the event reaches logcat only; nothing is stored, sent or
        // queued.
        if (!TextUtils.isEmpty(uid)) {
            try {
                DatabaseManager.getInstance().addLogEvent(sendEvent, configuration.getInt("limit_value"));
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Call MonitorAgent.init() method before use library", ex);
            }
            // A logged-in user gets the message sent only when debug_active is set. During a login
            // in progress, the message is queued regardless of that flag. Otherwise it is only
            // stored.
            if (MonitorAgent.getInstance().getLoginManager().isLoggedIn()) {
                if (configuration.is("debug_active")) {
                    NetworkManager.sendDebug(context, uid, sendMessageToDB, configuration);
                }
            } else if (MonitorAgent.getInstance().getLoginManager().isLoginInProgress()) {
                RequestQueue.getInstance().add(new RequestQueue.DebugRequest(uid, sendMessageToDB));
            }
        }
    }

    /**
     * Joins the four values with colons; for example, values 1, 2, 3 and 4 give "1:2:3:4".
     */
    static String formatDataArray(SendEvent sendEvent) {
        return new StringBuilder()
                .append(sendEvent.getD0())
                .append(":")
                .append(sendEvent.getD1())
                .append(":")
                .append(sendEvent.getD2())
                .append(":")
                .append(sendEvent.getD3())
                .toString();
    }

    /**
     * Same colon-joined layout as formatDataArray, applied to the four R values.
     */
    static String formatRegisterArray(SendEvent sendEvent) {
        return new StringBuilder()
                .append(sendEvent.getR0())
                .append(":")
                .append(sendEvent.getR1())
                .append(":")
                .append(sendEvent.getR2())
                .append(":")
                .append(sendEvent.getR3())
                .toString();
    }

    /**
     * Reads the method name at stack index 3 and converts it to snake_case. If the stack has four
     * or fewer frames, or the name is empty, the result is an empty string.
     */
    public static String getMethodName() {
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        String methodName = "";
        if (elems.length > 3) {
            methodName = elems[3].getMethodName();
            if (!TextUtils.isEmpty(methodName)) {
                methodName = getFormattedMethodName(methodName);
            }
        }
        return methodName;
    }

    private static String getFormattedMethodName(String string) {
        // Splits before every uppercase letter. "setUserId" becomes set, User and Id, giving
        // "set_user_id", while "getURL" gives "get_u_r_l".
        String[] words = string.split("(?=\\p{Upper})");

        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (builder.length() != 0) {
                builder.append(UNDERSCORE_SYMBOL);
            }
            builder.append(word.toLowerCase());
        }
        return builder.toString();
    }

    /**
     * Each entry becomes the enum constant's name, a colon, and the value; a null value prints as
     * "null". Array order follows the map's iteration order, and a null or empty map gives an
     * empty array.
     */
    public static String[] getLoginProperties(Map<Monitor.LoginAttribute, Object> attributes) {
        String[] properties;

        if (attributes == null || attributes.isEmpty()) {
            properties = new String[0];
        } else {
            properties = new String[attributes.size()];

            int i = 0;
            for (Map.Entry<Monitor.LoginAttribute, Object> property : attributes.entrySet()) {
                properties[i++] = String.format(PROPERTY_FORMAT, property.getKey().name(), property.getValue());
            }
        }
        return properties;
    }

    /**
     * Same as getLoginProperties, but the key is rendered through its string form instead of an
     * enum name.
     */
    public static String[] getProperties(Map<?, String> attributes) {
        String[] properties;

        if (attributes == null || attributes.isEmpty()) {
            properties = new String[0];
        } else {
            properties = new String[attributes.size()];

            int i = 0;
            for (Map.Entry<?, String> property : attributes.entrySet()) {
                properties[i++] = String.format(PROPERTY_FORMAT, property.getKey(), property.getValue());
            }
        }
        return properties;
    }
}
