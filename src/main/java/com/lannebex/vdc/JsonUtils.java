package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON text and the maps and arrays stored in the database and intents. None
 * of them throws: null or unreadable input gives an empty result.
 */
final class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();

    private JsonUtils() {
    }

    static JSONObject mapToJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    Log.e(TAG, "Error while converting map to JSON", e);
                }
            }
        }
        return json;
    }

    static Map<String, String> jsonToMap(String jsonString) {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.optString(key));
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error while converting JSON to map", e);
            }
        }
        return map;
    }

    static JSONArray stringArrayToJson(String[] array) {
        JSONArray json = new JSONArray();
        if (array != null) {
            for (String item : array) {
                json.put(item);
            }
        }
        return json;
    }

    static String[] jsonToStringArray(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return new String[0];
        }
        try {
            JSONArray json = new JSONArray(jsonString);
            String[] array = new String[json.length()];
            for (int i = 0; i < json.length(); i++) {
                array[i] = json.optString(i);
            }
            return array;
        } catch (JSONException e) {
            Log.e(TAG, "Error while converting JSON to string array", e);
            return new String[0];
        }
    }
}
