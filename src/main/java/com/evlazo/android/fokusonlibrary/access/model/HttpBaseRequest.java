package com.evlazo.android.fokusonlibrary.access.model;

/**
 * Description of a request sent with GsonRequest: the URL it goes to.
 */
public class HttpBaseRequest {

    private String url;

    public HttpBaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
