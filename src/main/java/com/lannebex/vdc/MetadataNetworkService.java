/*
 * Uploads content metadata as XML by HTTP POST in background work. Callers enqueue an Intent with
 * event_type FLAG_SEND_METADATA and extras carrying a JSON metadata map, media and identified
 * types, offset, app id, content id and a stream handle. onHandleWork unpacks these and calls
 * sendMetadata with the current configuration. sendMetadata builds the URL from metadata_server,
 * or else from mds_server, and posts the XML. On HTTP 200 it records the content id as sent for
 * that stream in MonitorAgent.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class MetadataNetworkService extends JobIntentService {
    public static final String TAG = "MetadataNetworkService";

    public static final String EVENT_TYPE = "event_type";
    public static final String EVENT_PARAM_1 = "event_param_1";
    public static final String EVENT_PARAM_2 = "event_param_2";
    public static final String EVENT_PARAM_3 = "event_param_3";
    public static final String EVENT_PARAM_4 = "event_param_4";
    public static final String EVENT_PARAM_5 = "event_param_5";
    public static final String EVENT_PARAM_6 = "event_param_6";
    public static final String EVENT_PARAM_7 = "event_param_7";
    static final int JOB_ID = 1003;
    public static final int FLAG_SEND_METADATA = 6;

    public static void enqueueWork(Context context, Intent work) {
        // All work for this service shares JOB_ID; JobIntentService requires the same job id for
        // every enqueue to one service class.
        enqueueWork(context, MetadataNetworkService.class, JOB_ID, work);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        int eventType = intent.getIntExtra(EVENT_TYPE, -1);
        switch (eventType) {
            // Any other type, including a missing extra (-1), is logged and dropped.
            case FLAG_SEND_METADATA:
                // EVENT_PARAM_1 is read as a JSON string and converted to the map that
                // sendMetadata turns into XML.
                Map<String, String> metadataMap = JsonUtils.jsonToMap(intent.getStringExtra(EVENT_PARAM_1));
                Monitor.MediaType mediaType = (Monitor.MediaType) intent.getSerializableExtra(EVENT_PARAM_2);
                Monitor.IdentifiedType identifiedType = (Monitor.IdentifiedType) intent.getSerializableExtra(EVENT_PARAM_3);
                // Missing extras fall back to 0 for offset and content id, and to -1 for the
                // stream handle.
                long offset = intent.getLongExtra(EVENT_PARAM_4, 0L);
                String appId = intent.getStringExtra(EVENT_PARAM_5);
                int streamHandle = intent.getIntExtra(EVENT_PARAM_7, -1);
                long contentId = intent.getLongExtra(EVENT_PARAM_6, 0L);
                Configuration configuration = MonitorAgent.getInstance().getCurrentConfig();
                sendMetadata(getBaseContext(), streamHandle, configuration, metadataMap, mediaType, identifiedType, offset, appId, contentId);
                return;
            default:
                Log.e(TAG, "Unsupported event type " + eventType);
                return;
        }
    }

    /**
     * Returns true only when metadata_active is set, a server URL could be built and the POST
     * answered 200; every other path returns false.
     */
    boolean sendMetadata(Context context, int streamHandle, Configuration configuration, Map<String, String> hashMap,
            Monitor.MediaType mediaType, Monitor.IdentifiedType identifiedType, long offset, String appId,
            long contentId) {
        boolean active = configuration.is("metadata_active");
        boolean sent = false;
        if (active) {
            Log.d(TAG, "sendMetadata request (size=" + hashMap.size() + ")");
            StringBuilder url = new StringBuilder();
            String metadataServer = configuration.get("metadata_server");
            if (!TextUtils.isEmpty(metadataServer)) {
                // A host without a scheme gets the configured login protocol, or https when none
                // is set.
                if (!NetworkUtils.containsProtocol(metadataServer)) {
                    if (configuration.hasLoginProtocol()) {
                        metadataServer = configuration.getLoginProtocol() + "://" + metadataServer;
                    } else {
                        metadataServer = "https://" + metadataServer;
                    }
                }
                url.append(metadataServer);
                // Adds a slash only when missing, so the path segments appended below are not
                // joined to the host.
                if (!metadataServer.endsWith("/")) {
                    url.append("/");
                }
            } else {
                // No dedicated metadata server: fall back to the MDS server's "put/" path
                String mdsServer = configuration.get("mds_server");
                if (mdsServer.isEmpty()) {
                    // With neither server set, nothing is sent and the method returns false.
                    active = false;
                } else {
                    if (!NetworkUtils.containsProtocol(mdsServer)) {
                        if (configuration.hasLoginProtocol()) {
                            mdsServer = configuration.getLoginProtocol() + "://" + mdsServer;
                        } else {
                            mdsServer = "https://" + mdsServer;
                        }
                    }
                    url.append(mdsServer);
                    if (!mdsServer.endsWith("/")) {
                        url.append("/");
                    }
                    url.append("put/");
                }
            }
            if (active) {
                // An app id adds one encoded path segment. If encoding fails, the segment is
                // skipped and the upload still goes ahead without it.
                if (!TextUtils.isEmpty(appId)) {
                    try {
                        url.append(MonitorUtils.urlEncode(appId));
                        url.append("/");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'user_id'", e);
                    }
                }
                if (mediaType == Monitor.MediaType.ON_DEMAND) {
                    url.append("vods-");
                    url.append(contentId);
                    url.append(".xml");
                } else if (mediaType == Monitor.MediaType.LINEAR_CHANNEL
                        || mediaType == Monitor.MediaType.BROADCAST_CHANNEL) {
                    url.append("channels-");
                    url.append(contentId);
                    url.append(".xml");
                }
                String xml;
                try {
                    xml = XmlHelper.hashtableToXmlString(configuration, hashMap, mediaType, identifiedType);
                } catch (Exception e) {
                    Log.e(TAG, "Error in sendEvent method. hashtableToXmlString error", e);
                    // If building the XML fails, the POST still goes out with an empty body.
                    xml = "";
                }
                int delay = configuration.getInt("delay_communication");
                NetworkUtils.Response response = NetworkUtils.doPostRequest(url.toString(), delay, xml,
                        "application/xml;charset=UTF-8");
                Log.d(TAG,
                        "Metadata upload response = [" + response.code + "] response [" + response.responseString
                        + "] \n URL [" + url.toString() + "]");
                int code = response.code;
                // A code of -2 is handled apart from HTTP errors and only logged at debug level.
                // Neither case retries or marks the content as sent.
                if (code != -2) {
                    if (code != 200) {
                        Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                    } else {
                        // The map for this stream handle may be null. In that case the content id
                        // isn't recorded, but the upload still counts as sent.
                        Map<Long, Boolean> sentMetadataMap = MonitorAgent.getInstance().getSentMetadataMap(streamHandle);
                        if (sentMetadataMap != null) {
                            sentMetadataMap.put(contentId, true);
                        }
                        MonitorLog.communications(context, configuration, "SendMetadata successful", new String[]{xml});
                        sent = true;
                    }
                } else {
                    Log.d(TAG, "send metadata to server error");
                }
            } else {
                Log.d(TAG, "Metadata Server not active");
            }
        }
        return sent;
    }
}
