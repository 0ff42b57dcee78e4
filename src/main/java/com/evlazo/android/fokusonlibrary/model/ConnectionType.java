package com.evlazo.android.fokusonlibrary.model;

/**
 * Kind of the active network connection; the name is what the portal receives.
 */
public enum ConnectionType {
    NONE,
    CELLULAR,
    ETHERNET,
    UNKNOWN,
    WIFI
}
