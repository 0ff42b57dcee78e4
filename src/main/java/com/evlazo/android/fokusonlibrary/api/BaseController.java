package com.evlazo.android.fokusonlibrary.api;

import android.content.Context;

/**
 * Common base of the controllers. Holds one context shared by all controllers; every getInstance
 * call replaces it with the context it is given.
 */
public class BaseController {

    private static Context sContext;

    protected static void setContext(Context context) {
        sContext = context;
    }

    protected static Context getContext() {
        return sContext;
    }
}
