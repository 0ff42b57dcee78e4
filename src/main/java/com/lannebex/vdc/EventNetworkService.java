/*
 * Sends stored telemetry events to a monitoring server in a background job. enqueueWork schedules
 * the job, and onHandleWork dispatches on the event_type extra to sendCollectedData.
 * sendCollectedData reads events from DatabaseManager, passes each one to sendEvent and deletes
 * each event the server acknowledges. It then reads the store again, until a read comes back empty
 * or one event runs out of retries. sendEvent packs the event fields into the query string of a
 * POST URL and sends the properties as a JSON body. The sending-in-progress preference is cleared
 * when the send loop ends and again when the service is destroyed.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Service which send collected data to server over network
 */
public final class EventNetworkService extends JobIntentService {
    public static final String TAG = EventNetworkService.class.getSimpleName();

    /**
     * Intent extra key for the job kind; onHandleWork reads it with -1 as the default when it is
     * absent.
     */
    public static final String EVENT_TYPE = "event_type";

    /**
     * The only job kind onHandleWork handles; any other value, including a missing extra, is
     * logged and dropped.
     */
    public static final int FLAG_SEND_EVENTS = 2;

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1001;

    /**
     * Queues the intent under JOB_ID, so all work for this service shares one job identity; the
     * intent should carry EVENT_TYPE set to FLAG_SEND_EVENTS.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, EventNetworkService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        int eventType = intent.getIntExtra(EVENT_TYPE, -1);
        switch (eventType) {
            case FLAG_SEND_EVENTS:
                // Uses the agent's configuration as it is when the job runs, not as it was when
                // the job was enqueued.
                sendCollectedData(getBaseContext(), MonitorAgent.getInstance().getCurrentConfig());
                break;
            default:
                Log.e(TAG, "Unsupported event type " + eventType);
                break;
        }
    }


    /**
     * Retrieves and sends collected data to the server
     *
     * @param context  the context
     * @param config   the configuration data
     */
     void sendCollectedData(final Context context, final Configuration config) {

        boolean sent;
        boolean timeout = false;

        // Counts failed attempts for the current event; it is reset for each event, so each event
        // gets its own retry budget.
        int holdoffCount;

         // Starts empty so that, if the first read throws, the send loop is skipped and only the
         // in-progress flag is cleared.
         List<SendEvent> events = new ArrayList<>();
         try {
             events = DatabaseManager.getInstance().getEvents(context, config);

             for (SendEvent event : events) {
                 Log.i(TAG+" retrieve : ", String.valueOf(event.getEventId()));
             }

         } catch (IllegalStateException e) {
             Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
         }

         // Repeats whole passes, so events stored while a pass was running are picked up by the
         // read at the end of the pass.
         while (!timeout && !events.isEmpty()) {
             for (SendEvent event : events) {
                 sent = false;
                 holdoffCount = 0;
                 while (!sent && !timeout) {
                     sent = sendEvent(context, event, config);
                     if (!sent) {
                         holdoffCount++;
                         long holdoff = config.getLong("holdoff");
                         long holdoffLimit = config.getLong("holdoff_limit");
                         // Elapsed wait is estimated as attempts times holdoff. Example: holdoff
                         // 1000, holdoff_limit 5000, delay_communication 30000; failures 1 to 4
                         // give 1000 to 4000, under both limits, so the code sleeps and retries.
                         // The fifth failure gives 5000, which is not below 5000, so the event
                         // times out after five sends.
                         long timeoutMillis = holdoffCount * config.getLong("holdoff");
                         long communicationHoldOff = config.getLong("delay_communication");
                         if (timeoutMillis < holdoffLimit && timeoutMillis < communicationHoldOff) {
                             MonitorLog.communications(context, config, "EVENT HOLDOFF: " + (timeoutMillis) + " ms");
                             SystemClock.sleep(holdoff);
                             MonitorLog.communications(context, config, "EVENT RETRIED: " + holdoffCount + ": name=" + event.getName());
                         } else {
                             MonitorLog.communications(context, config, "EVENT TIMEOUT: " + (timeoutMillis) + " ms");
                             // After a timeout, the rest of this pass's events get no send
                             // attempt, and the outer loop stops; unsent events stay in the store.
                             timeout = true;
                         }
                     }
                 }
                 // Only acknowledged events are deleted, so a failed send leaves the event stored
                 // for a later job.
                 if (sent) {
                     try {
                         DatabaseManager.getInstance().deleteEvent(event);
                     } catch (IllegalStateException e) {
                         Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                     }
                 }
             }
             // Reads again only after a pass with no timeout; after a timeout the outer loop exits
             // anyway.
             if (!timeout) {
                 try {
                     events = DatabaseManager.getInstance().getEvents(context, config);
                     for (SendEvent event : events) {
                         Log.i(TAG+" retrieve : ", String.valueOf(event.getEventId()));
                     }
                 } catch (IllegalStateException e) {
                     Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                 }
             }
         }
         // Clears the flag once the send loop ends, whether the store was emptied or an event
         // timed out.
         Preferences.getInstance(context).setSendingInProgress(false);
    }

    /**
     * Build and send HTTP request with telemetry data
     *
     * @param context the context
     * @param event the SendEvent object.
     * @param config the configuration data.
     * @return true if the event is sent successfully.
     */
    boolean sendEvent(final Context context, final SendEvent event, final Configuration config) {
        Log.d(TAG, "Sending Event - name [" + event.getName() + "] ts = [" + event.getTimestamp() +
                "] login status = [" + MonitorAgent.getInstance().getLoginManager().isLoggedIn() + "]");
        StringBuilder sendUrlBuilder = new StringBuilder();
        String serverBaseUrl = config.get("monitor_server_ip");
        // A bare host gets the configured login protocol as its scheme, or https when none is
        // configured.
        if (!NetworkUtils.containsProtocol(serverBaseUrl)) {
            if (config.hasLoginProtocol()) {
                serverBaseUrl = config.getLoginProtocol() + "://" + serverBaseUrl;
            } else {
                serverBaseUrl = "https://" + serverBaseUrl;
            }
        }
        sendUrlBuilder.append(serverBaseUrl);
        // Adds the separator only when it is missing, so the path never gets a doubled slash.
        if (!serverBaseUrl.endsWith("/")) {
            sendUrlBuilder.append("/");
        }
        sendUrlBuilder.append("mirimon/cgi-bin/sigevent.pl");
        sendUrlBuilder.append("?");
        sendUrlBuilder.append("a=");
        sendUrlBuilder.append("se");
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("m=");
        sendUrlBuilder.append(config.getMeId());
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("di=");
        sendUrlBuilder.append(event.getEventId());
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("df=");
        // A positive flags addition is added to the flags before hex encoding; for example, flags
        // 0x10 plus addition 2 sends df=12. Zero or negative additions are ignored.
        if (event.getFlagsAddition() > 0) {
            sendUrlBuilder.append(Long.toHexString(event.getFlags()+event.getFlagsAddition()));
        }
        else
            sendUrlBuilder.append(Long.toHexString(event.getFlags()));

        sendUrlBuilder.append("&");
        sendUrlBuilder.append("dt=");
        sendUrlBuilder.append(event.getDt());
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("dms=");
        sendUrlBuilder.append(event.getDms());
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("d0=");
        // The d and r values are sent as exactly eight hex digits; see formatDValue.
        sendUrlBuilder.append(formatDValue(event.getD0()));
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("d1=");
        sendUrlBuilder.append(formatDValue(event.getD1()));
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("d2=");
        sendUrlBuilder.append(formatDValue(event.getD2()));
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("d3=");
        sendUrlBuilder.append(formatDValue(event.getD3()));
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("r0=");
        sendUrlBuilder.append(formatRValue(event.getR0()));
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("r1=");
        sendUrlBuilder.append(formatRValue(event.getR1()));
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("r2=");
        sendUrlBuilder.append(formatRValue(event.getR2()));
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("r3=");
        sendUrlBuilder.append(formatRValue(event.getR3()));
        // dlt is the event's age in milliseconds at send time; a timestamp ahead of the device
        // clock gives a negative age, which is sent as 0.
        long duration = System.currentTimeMillis() - event.getTimestamp();
        if (duration < 0) {
            duration = 0;
        }
        sendUrlBuilder.append("&");
        sendUrlBuilder.append("dlt=");
        sendUrlBuilder.append(duration);
        // If the properties can't be converted, the request still goes out with an empty body
        // instead of failing the event.
        String jsonData = "";
        try {
            jsonData = JsonUtils.mapToJson(event.getProperties()).toString();
        } catch (Exception ex) {
            Log.e(TAG, "Error in sendEvent method. mapToJson error", ex);
        }
        Log.d(TAG, "sendEvent url: " + sendUrlBuilder.toString());
        // delay_communication is passed to doPostRequest, and it also caps the retry total in
        // sendCollectedData.
        NetworkUtils.Response response = NetworkUtils.doPostRequest(sendUrlBuilder.toString(),
                                                                    config.getInt("delay_communication"),
                                                                    jsonData,
                                                                    "application/x-www-form-urlencoded");
        boolean result = false;
        switch (response.code) {
            // Code -2 from NetworkUtils is logged as a send error and leaves the result false, so
            // the event is retried.
            case -2:
                Log.d(TAG, "send event to server error (" + event.getName() + ")");
                break;
            case 200:
                XmlParser.EventSendResponse eventSendResponse = XmlParser.parseEventSendResponse(response.responseString);
                // A 200 alone is not enough; the XML body must carry status success, or the send
                // counts as failed and is retried.
                if (!TextUtils.isEmpty(eventSendResponse.status) && "success".equals(eventSendResponse.status)) {
                    Log.d(TAG, "send event to server success (" + event.getName() + ")");
                    result = true;

                    // kk gives hours from 1 to 24, and z gives the device's time zone name.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:kk:mm:ss.SSS z", Locale.ENGLISH);
                    MonitorLog.communications(context, config, "Event sent: " + event.getName()
                            + " [timestamp: " + event.getTimestamp()
                            + ", date: " + formatter.format(new Date(event.getTimestamp()))
                            + ", severity: " + event.getFlags()
                            + ",id:"+event.getEventId()
                            + ", f:" + event.getFlagName() + "]"
                            + " [" + MonitorLog.formatDataArray(event) + "]"
                            +  "[" + MonitorLog.formatRegisterArray(event) + "]",
                            new String[]{"d:[" + MonitorLog.formatDataArray(event) + "]",
                                         "r:[" + MonitorLog.formatRegisterArray(event) + "]"});
                } else {
                    Log.d(TAG, "send event to server error (" + event.getName() + ")");
                }
                break;
            default:
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                Log.d(TAG, "send event to server error (" + event.getName() + ")");
                break;
        }
        return result;
    }

    /**
     * Prefixes eight zeros and keeps the last eight characters, so the result is always exactly
     * eight hex digits. For example, 255 gives 000000ff. 0x123456789 gives 23456789, keeping only
     * the low eight digits, and a negative value shows only its low 32 bits.
     */
    static String formatDValue(long flag) {
        String value = Long.toHexString(flag);
        return ("00000000" + value).substring(value.length());
    }

    /**
     * Uses the same eight-digit encoding as formatDValue, applied to the r registers.
     */
    static String formatRValue(long flag) {
        String value = Long.toHexString(flag);
        return ("00000000" + value).substring(value.length());
    }

    
    @Override
    public void onDestroy() {
        // Clears the flag here too, so it is reset when the service goes away even if
        // sendCollectedData did not reach its own reset.
        Preferences.getInstance(getApplicationContext()).setSendingInProgress(false);
        super.onDestroy();
    }

}
