package com.evlazo.android.fokusonlibrary.model;

/**
 * Play state of a casting session.
 */
public enum PlayState {
    IDLE,
    PLAYING,
    PAUSED,
    BUFFERING
}
