package com.evlazo.android.fokusonlibrary.access.model;

import java.util.Map;

/**
 * Base of the Gson response objects of GsonRequest; GsonRequest hands it the response headers.
 */
public class HttpBaseResponse {

    private transient Map<String, String> headers;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
