/*
 * Builds the JSON objects handed to the analytics SDK. It pulls the "channelInfo" and
 * "contentMetadata" sub-objects out of a JSON string and assembles an app configuration object. A
 * parse failure is logged and does not propagate; the caller gets an empty or partly filled
 * JSONObject instead.
 */
package com.evlazo.android.service

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class AnalyticsServiceNielsen() {
    fun getChannelInfo(json: String): JSONObject {
        return try {
            // Malformed input, a missing key or a value that is not an object all throw
            // JSONException, so each case ends in the same empty result.
            JSONObject(json).getJSONObject("channelInfo")
        } catch(e: JSONException) {
            Log.e(TAG, "Error in getChannelInfo", e)
            JSONObject()
        }
    }

    fun getContentMetadata(json: String): JSONObject {
        return try {
            JSONObject(json).getJSONObject("contentMetadata")
        } catch (e: JSONException) {
            Log.e(TAG, "Error in getContentMetadata", e)
            JSONObject()
        }
    }

    fun getAppSdkConfig(appId: String, debug: String): JSONObject {
        val result = JSONObject()

        try {
            result.put(APP_ID, appId)
            result.put(APP_NAME, "Waoo")
            result.put(APP_VERSION, "1.0")

            // Only the exact lowercase string "true" enables the debug option; "TRUE" or "1" leave
            // it off.
            if (debug == "true") {
                result.put(DEBUG_OPTION, "DEBUG")
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Error in getAppSdkConfig", e)
        }
        return result
    }

    private companion object {
        private val TAG = AnalyticsServiceNielsen::class.java.simpleName

        private const val APP_ID = "appid"
        private const val APP_NAME = "appname"
        private const val APP_VERSION = "appversion"
        private const val DEBUG_OPTION = "nol_devDebug"
    }
}
