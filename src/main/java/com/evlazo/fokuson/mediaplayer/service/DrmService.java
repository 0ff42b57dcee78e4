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
     * string is always empty. Error responses fall into an empty listener, so the callback is not
     * called on network failure.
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
                        try
                        {
                            serverResponse = new JSONObject(response);
                            JSONObject json = new JSONObject();
                            // Only the response's "headerValue" is forwarded, renamed to
                            // "drmToken". If that field is missing or the body is not JSON, the
                            // exception is printed and the callback is never called.
                            json.put("drmToken", serverResponse.getString("headerValue"));

                            callback.drmTokenReceived(json.toString());

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
        return "";
    }

    public interface DrmCallback
    {
        /**
         * Volley delivers responses on the main thread by default, so implementations run there.
         */
        public void drmTokenReceived(String result) throws JSONException;
    }

}
