package com.evlazo.android.service;

import android.content.Context;

import com.evlazo.android.fokusonlibrary.service.FoAnalytics;

/**
 * Creates the analytics hook of an activity. AnalyticsImpl is the only FoAnalytics, so it is
 * always the one returned, never null.
 */
public class AnalyticsFactory {

    public FoAnalytics getAnalytics(Context context) {
        return new AnalyticsImpl();
    }
}
