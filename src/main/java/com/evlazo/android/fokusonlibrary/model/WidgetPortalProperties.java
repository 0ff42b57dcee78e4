package com.evlazo.android.fokusonlibrary.model;

/**
 * Properties the portal page sets through setWidgetPortalProperties (Gson; the field names are
 * the JSON keys).
 */
public class WidgetPortalProperties {

    private boolean nativeBackEventSupport;
    private boolean typeDetailHlsPlayer;

    public boolean isNativeBackEventSupport() {
        return nativeBackEventSupport;
    }

    public void setNativeBackEventSupport(boolean nativeBackEventSupport) {
        this.nativeBackEventSupport = nativeBackEventSupport;
    }

    public void setTypeDetailHlsPlayer(boolean typeDetailHlsPlayer) {
        this.typeDetailHlsPlayer = typeDetailHlsPlayer;
    }
}
