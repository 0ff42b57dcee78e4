package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * For Debugging to Server.
 */
public final class DebugNetworkService extends JobIntentService {
    public static final String TAG = "DebugNetworkService";

    static final String[] EXCLUDED_DEBUG_PROPERTIES = {"consumptionMethod", "genericAttributes"};

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1002;

    /**
     * Event type
     */
    public static final String EVENT_TYPE = "event_type";

    /**
     * Send Debugging logs to server
     */
    public static final int FLAG_DEBUG_TO_SERVER = 9;

    /**
     * Debugging Event Properties
     */
    public static final String EVENT_PARAM_1 = "event_param_1";
    public static final String EVENT_PARAM_2 = "event_param_2";
    public static final String EVENT_PARAM_3 = "event_param_3";
    public static final String EVENT_PARAM_4 = "event_param_4";
    public static final String EVENT_PARAM_5 = "event_param_5";
    public static final String EVENT_PARAM_6 = "event_param_6";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DebugNetworkService.class, JOB_ID, work);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing event type reads as -1 and only gets logged.
        final int eventType = intent.getIntExtra(EVENT_TYPE, -1);
        switch (eventType) {
            case FLAG_DEBUG_TO_SERVER:
                final String deviceID = intent.getStringExtra(EVENT_PARAM_1);
                final String message = intent.getStringExtra(EVENT_PARAM_2);
                final String debugServerUrl = intent.getStringExtra(EVENT_PARAM_3);
                final String mdsServerUrl = intent.getStringExtra(EVENT_PARAM_4);
                // Defaults: 60000 ms connect timeout. A timestamp of 0 means the send time is used
                // in the message instead.
                final int connectTimeOut = intent.getIntExtra(EVENT_PARAM_5, 60000);
                final Long timestamp = intent.getLongExtra(EVENT_PARAM_6, 0L);
                sendDebug(deviceID, message, debugServerUrl, mdsServerUrl, connectTimeOut, timestamp);
                break;
            default:
                Log.e(TAG, "Unsupported event type " + eventType);
                break;
        }
    }

    void sendDebug(final String device_id
            , final String message
            , final String debugServerUrl
            , final String mdsServerUrl
            , final int connectTimeOut
            , final Long timestamp) {

        boolean isSendOK = false;
        StringBuilder fullUrl = new StringBuilder();

        if (!TextUtils.isEmpty(debugServerUrl)) {
            String loginServerUrl = debugServerUrl;
            Log.d(TAG, "Debug original server url: " + debugServerUrl);

            // Bare host names get the configured login protocol, or https when none is configured.
            if (!NetworkUtils.containsProtocol(debugServerUrl)) {
                if (getConfig().hasLoginProtocol()) {
                    loginServerUrl = getConfig().getLoginProtocol() + "://" + debugServerUrl;
                } else {
                    loginServerUrl = "https://" + debugServerUrl;
                }
            }

            // Create the full url now
            fullUrl.append(loginServerUrl);

            // Append slash, if necessary
            final String slash = loginServerUrl.substring(loginServerUrl.length() - 1);
            if (!slash.equals("/")) {
                fullUrl.append("/");
            }

            isSendOK = true;
        } else {
            String loginServerUrl = mdsServerUrl;
            if (!TextUtils.isEmpty(loginServerUrl)) {
                Log.d(TAG, "MDS original server url: " + loginServerUrl);

                if (!NetworkUtils.containsProtocol(loginServerUrl)) {
                    if (getConfig().hasLoginProtocol()) {
                        loginServerUrl = getConfig().getLoginProtocol() + "://" + loginServerUrl;
                    } else {
                        loginServerUrl = "https://" + loginServerUrl;
                    }
                }

                // Create the full url now
                fullUrl.append(loginServerUrl);

                // Append slash, if necessary
                final String slash = loginServerUrl.substring(loginServerUrl.length() - 1);
                if (!slash.equals("/")) {
                    fullUrl.append("/");
                }

                fullUrl.append("log/");
                isSendOK = true;
            }
        }

        if (isSendOK) {
            Log.d(TAG, "Send DEBUG TO SERVER. Message: " + message);

            // If encoding fails, the device id segment is left out and the request is still sent.
            if (!TextUtils.isEmpty(device_id)) {
                try {
                    fullUrl.append(MonitorUtils.urlEncode(device_id));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'device_id'", e);
                }
            }

            if (!TextUtils.isEmpty(message)) {
                try {
                    // "kk" gives hours 1-24, so midnight prints as 24.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:kk:mm:ss.SSS z", Locale.ENGLISH);
                    // over ride with actual timestamp if available
                    final Date currentTimestamp = new Date((timestamp != null && timestamp > 0L) ? timestamp : System.currentTimeMillis());
                    fullUrl.append("?message=").append(MonitorUtils.urlEncode(sdf.format(currentTimestamp) + " " + message));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'message'", e);
                }
            }

            String url = fullUrl.toString();

            Log.d(TAG, "sendDebug url: " + url);

            NetworkUtils.Response response = NetworkUtils.doGetRequest(url, connectTimeOut, "application/json");
            // -2 signals an I/O error
            if (response.code != -2 && response.code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
            }
        } else {
            Log.d(TAG, "No debug logging server configured");
        }
    }

    private Configuration getConfig() {
        final MonitorAgent monitorAgent = MonitorAgent.getInstance();
        return monitorAgent.getCurrentConfig();
    }
}
