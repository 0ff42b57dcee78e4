/*
 * Fetches a DRM pre-authorization header value over HTTP through the shared Volley request queue
 * and hands it to a caller-supplied callback asynchronously. getAuthToken stores the context
 * statically before the request is built, because getPreAuthToken reads that context to reach the
 * queue. On success the callback receives the header value; an HTTP error or an unparsable reply
 * passes null.
 */
package com.evlazo.fokuson.chromecast.service;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DrmService {
    /**
     * Set on each getAuthToken call and read by getPreAuthToken, so it holds whichever context was
     * passed last.
     */
    private static Context sAppContext = null;

    public interface DrmCallback {
        public void drmTokenReceived(String headerValue) throws JSONException;
    }

    public static void getAuthToken(Context context, final DrmCallback callback) {
        sAppContext = context;
        HashMap<String, String> tokenList = new HashMap<>();
        getPreAuthToken(new DrmCallback() {
            @Override
            public void drmTokenReceived(String headerValue) throws JSONException {
                callback.drmTokenReceived(headerValue);
            }
        });
    }

    /**
     * The token arrives only through the callback; the returned string does not carry it.
     */
    private static String getPreAuthToken(final DrmCallback callback) {
        // Instantiate the RequestQueue.

        RequestQueue queue = VolleyQueueSingleton.getInstance(sAppContext).getRequestQueue();
        String contentRef = "2a6f85b5-c41f-461f-8ff2-aa3c19a629cd";
        String url = "https://connect.conax.com:8073/preauthtoken?contentRef=" + contentRef;

        // Request a string response from the provided URL.
        StringRequest preauthRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String token = null;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    token = responseJson.getString("headerValue");
                    callback.drmTokenReceived(token);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If the callback itself throws a JSONException after the token was read,
                    // token is already set, so the callback is not called a second time with null.
                    if (token == null) {
                        notifyFailure(callback);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyFailure(callback);
            }
        });
        // Add the request to the RequestQueue.
        queue.add(preauthRequest);
        return "";
    }

    /**
     * Catches the JSONException that the interface declares, so the Volley listeners need not
     * handle it.
     */
    private static void notifyFailure(DrmCallback callback) {
        try {
            callback.drmTokenReceived(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
