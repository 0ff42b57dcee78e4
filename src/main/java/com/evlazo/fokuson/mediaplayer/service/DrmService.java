package com.evlazo.fokuson.mediaplayer.service;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class DrmService {
    private final static String TAG = DrmService.class.getSimpleName();

    private static final String AUTH_TOKEN = "AuthToken";
    private static Context sAppContext;

    /**
    * Requests a pre-auth DRM token and hands it to the callback as a
    * JSON string of the form {"drmToken": ...}.
    */
    public static void getAuthToken(JSONObject requestBodyObj, Context context, final DrmCallback callback)
    {
        // Kept in a static field so getPreAuthToken can reach the request queue. Each call
        // replaces the previous context.
        sAppContext = context;
        getPreAuthToken(new DrmCallback()
        {
            @Override
            public void drmTokenReceived(String result) throws JSONException
            {
                callback.drmTokenReceived(result);
            }
        });
    }

    /**
     * The GET runs asynchronously, and the token arrives only through the callback. The returned
     * string is always empty. On network failure the callback receives null.
     */
    private static String getPreAuthToken(final DrmCallback callback)
    {
        // Instantiate the RequestQueue.
        VolleyQueueSingleton singleton = VolleyQueueSingleton.getInstance(sAppContext);
        RequestQueue queue = singleton.getRequestQueue();

        String url ="https://connect.conax.com:8073/preauthtoken?contentRef=2a6f85b5-c41f-461f-8ff2-aa3c19a629cd";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        JSONObject serverResponse;
                        String result = null;
                        try
                        {
                            serverResponse = new JSONObject(response);
                            JSONObject json = new JSONObject();
                            // Only the response's "headerValue" is forwarded, renamed to
                            // "drmToken". If that field is missing or the body is not JSON, the
                            // exception is printed and the callback receives null.
                            json.put("drmToken", serverResponse.getString("headerValue"));

                            result = json.toString();
                            callback.drmTokenReceived(result);

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            if (result == null)
                            {
                                notifyTokenFailure(callback);
                            }
                        }
                    }

                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                notifyTokenFailure(callback);
            }
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        return "";
    }

    private static void notifyTokenFailure(DrmCallback callback)
    {
        try
        {
            callback.drmTokenReceived(null);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public interface DrmCallback
    {
        /**
         * Volley delivers responses on the main thread by default, so implementations run there.
         * The result is null if no token could be obtained.
         */
        public void drmTokenReceived(String result) throws JSONException;
    }

}
