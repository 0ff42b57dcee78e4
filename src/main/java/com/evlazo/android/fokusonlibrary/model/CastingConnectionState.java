package com.evlazo.android.fokusonlibrary.model;

/**
 * Connection state towards a casting device; the name is what the portal receives.
 */
public enum CastingConnectionState {
    NO_DEVICES_AVAILABLE,
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
