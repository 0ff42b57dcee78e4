package com.evlazo.fokuson.widgetportal.model;

/**
 * An answer to an asynchronous call of the portal: the call id, success and the data (JSON) that
 * nativeTablet.responseAsync receives.
 */
public class JsResponse {

    private String id;
    private boolean success;
    private String data;

    public JsResponse(String id, boolean success, String data) {
        this.id = id;
        this.success = success;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getData() {
        return data;
    }
}
