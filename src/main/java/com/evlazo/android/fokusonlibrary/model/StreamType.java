/*
 * Enumerates stream formats and protocols, plus an UNKNOWN value.
 */
package com.evlazo.android.fokusonlibrary.model;

public enum StreamType {
    DASH,
    MP4,
    HLS,
    RTSP,
    IGMP,
    UNKNOWN
}
