package com.evlazo.android.fokusonlibrary.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evlazo.android.fokusonlibrary.access.http.GsonRequest;
import com.evlazo.android.fokusonlibrary.access.http.VolleyQueueSingleton;
import com.evlazo.android.fokusonlibrary.access.model.HttpBaseRequest;
import com.evlazo.android.fokusonlibrary.access.model.HttpPropertySystemResponse;
import com.evlazo.android.fokusonlibrary.access.contentprovider.FokusOnContentProvider;

import android.net.Uri;

import java.util.Map;

/**
 * Server properties, cached in the systemproperties table. The server URL comes from the Java
 * system property fokuson.property.url; without it no sync is made and the cached values stay.
 */
public class SystemPropertyService extends BaseService {

    private static final String TAG = "SystemPropertyService";

    private static final Uri CONTENT_URI = Uri.parse("content://" + FokusOnContentProvider.AUTHORITY + "/properties");
    private static final String PROPERTY_KEY = "property_key";
    private static final String PROPERTY_VALUE = "property_value";
    private static final String SORT_ORDER = "sort_order";

    private Context mContext;

    public interface OnSystemPropertyListener {
        void onSystemPropertiesLoaded(HttpPropertySystemResponse httpPropertySystemResponse);

        void onSystemPropertiesFailed(VolleyError volleyError);
    }

    public SystemPropertyService(Context context) {
        mContext = context;
    }

    /**
     * Cached value of the property as boolean; defaultValue when it is not cached.
     */
    public boolean get(String key, boolean defaultValue) {
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, new String[]{PROPERTY_VALUE},
                PROPERTY_KEY + "=?", new String[]{key}, null);
        if (cursor == null) {
            return defaultValue;
        }
        try {
            return cursor.moveToFirst() ? Boolean.parseBoolean(cursor.getString(0)) : defaultValue;
        } finally {
            cursor.close();
        }
    }

    /**
     * Loads the properties from the server, replaces the cache with them and reports them to the
     * listener (on the main thread).
     */
    public void syncPropertySystemFromServer(final OnSystemPropertyListener listener) {
        String url = System.getProperty("fokuson.property.url", "");
        if (url.isEmpty()) {
            listener.onSystemPropertiesFailed(new VolleyError("No property system URL set"));
            return;
        }
        GsonRequest<HttpPropertySystemResponse, HttpBaseRequest> request = new GsonRequest<>(
                Request.Method.GET,
                new HttpBaseRequest(url),
                HttpPropertySystemResponse.class,
                new GsonRequest.SuccessListener<HttpPropertySystemResponse, HttpBaseRequest>() {
                    @Override
                    public void onResponse(HttpPropertySystemResponse response, HttpBaseRequest request) {
                        storeProperties(response.getProperties());
                        listener.onSystemPropertiesLoaded(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onSystemPropertiesFailed(error);
                    }
                },
                null,
                null);
        VolleyQueueSingleton.getInstance(mContext).add(request);
    }

    private void storeProperties(Map<String, String> properties) {
        mContext.getContentResolver().delete(CONTENT_URI, null, null);
        if (properties == null) {
            return;
        }
        int sortOrder = 0;
        for (Map.Entry<String, String> property : properties.entrySet()) {
            ContentValues values = new ContentValues();
            values.put(PROPERTY_KEY, property.getKey());
            values.put(PROPERTY_VALUE, property.getValue());
            values.put(SORT_ORDER, sortOrder++);
            mContext.getContentResolver().insert(CONTENT_URI, values);
        }
    }
}
