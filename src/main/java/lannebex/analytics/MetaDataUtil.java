/*
 * Static helpers that read a player metadata JSON object, whose fields sit under a nested
 * "metadata" object, and map its "type" string to Monitor delivery and media types. Missing fields
 * and JSON errors do not throw. The string getters fall back to "[unknown]", and getMediaMetaData
 * returns whatever map it has built so far. The media type given to getMediaMetaData chooses which
 * labels it produces.
 */
package lannebex.analytics;

import android.util.Log;

import com.lannebex.vdc.Monitor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataUtil {

    private static final String TAG = "MetaDataUtil";

    public static String getMediaId(JSONObject metaDataJson) {
        try {
            // If metadata is present but is not an object, a JSONException is thrown, logged and
            // turned into "[unknown]".
            if (metaDataJson != null &&
                    metaDataJson.has("metadata") &&
                    metaDataJson.getJSONObject("metadata").has("operatorRef")) {
                return metaDataJson.getJSONObject("metadata").getString("operatorRef");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Caught exception while getting operatorRef from meta data: ", e);
        }
        return "[unknown]";
    }

    public static String getConsumptionMethod(JSONObject metaDataJson) {
        try {
            if (metaDataJson != null &&
                    metaDataJson.has("metadata") &&
                    metaDataJson.getJSONObject("metadata").has("type")) {
                return metaDataJson.getJSONObject("metadata").getString("type");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Caught exception while getting type from meta data: ", e);
        }
        return "[unknown]";
    }

    public static Map<String, String> getMediaMetaData(JSONObject metaDataJson,
                                                       Monitor.MediaType mediaType) {
        Map<String, String> metaDataMap = new HashMap<>();
        if (metaDataJson == null) {
            return metaDataMap;
        }

        try {
            if (metaDataJson.has("metadata")) {
                JSONObject metaDataObject = metaDataJson.getJSONObject("metadata");

                if (mediaType == Monitor.MediaType.BROADCAST_CHANNEL ||
                        mediaType == Monitor.MediaType.LINEAR_CHANNEL) {
                    // optString returns an empty string for a missing title, which becomes
                    // "[unknown]". A missing subtitle makes short_label repeat the title, so title
                    // "News" with no subtitle gives "News" for both labels.
                    String title = metaDataObject.optString("title").isEmpty() ?
                            "[unknown]" : metaDataObject.getString("title");
                    metaDataMap.put("full_label", title);
                    String shortLabel = metaDataObject.optString("subtitle").isEmpty() ?
                            title : metaDataObject.getString("subtitle");
                    metaDataMap.put("short_label", shortLabel);
                } else {
                    String title = metaDataObject.optString("title");
                    String subtitle = metaDataObject.optString("subtitle");
                    // Title and subtitle are joined only when both are set and differ. "Film" and
                    // "Part 2" give "Film: Part 2", while "Film" and "Film" give just "Film".
                    if (!title.isEmpty() && !subtitle.isEmpty() && !title.equals(subtitle)) {
                        metaDataMap.put("programme_label", title + ": " + subtitle);
                    } else if (!title.isEmpty()) {
                        metaDataMap.put("programme_label", title);
                    } else if (!subtitle.isEmpty()) {
                        metaDataMap.put("programme_label", subtitle);
                    } else {
                        metaDataMap.put("programme_label", "[unknown]");
                    }
                    // runtime is "1" when duration is missing or not numeric.
                    metaDataMap.put("runtime", "" + metaDataObject.optInt("duration", 1));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Caught exception while creating meta data map: ", e);
        }
        return metaDataMap;
    }

    public static Monitor.DeliveryType getDeliveryType(String consumptionMethod) {
        // The string switch throws NullPointerException on null. Matching is case-sensitive, so
        // "vod" falls through to STREAM.
        switch (consumptionMethod) {
            case "STARTOVER":
            case "NPVR_RESTART":
            case "TIMESHIFT":
            case "VOD":
            case "REC":
                return Monitor.DeliveryType.DOWNLOAD;
            case "file":
                return Monitor.DeliveryType.FILE;
            default:
                return Monitor.DeliveryType.STREAM;
        }
    }

    public static Monitor.MediaType getMediaType(String consumptionMethod) {
        switch (consumptionMethod) {
            case "STARTOVER":
            case "NPVR_RESTART":
            case "TIMESHIFT":
            case "VOD":
                return Monitor.MediaType.ON_DEMAND;
            // REC is a download for getDeliveryType but a network PVR here. "file" and any unknown
            // value map to LINEAR_CHANNEL.
            case "REC":
                return Monitor.MediaType.NETWORK_PVR;
            default:
                return Monitor.MediaType.LINEAR_CHANNEL;
        }
    }

}
