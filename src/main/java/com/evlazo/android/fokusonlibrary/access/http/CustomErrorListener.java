package com.evlazo.android.fokusonlibrary.access.http;

import com.android.volley.Response;

/**
 * Volley error listener that GsonRequest accepts in place of a plain Response.ErrorListener. T is
 * the type of the request the error belongs to.
 */
public interface CustomErrorListener<T> extends Response.ErrorListener {
}
