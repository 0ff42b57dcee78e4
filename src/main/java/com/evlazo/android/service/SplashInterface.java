package com.evlazo.android.service;

/**
 * Implemented by the splash fragment. The host asks it to close at the end of the current pass.
 */
public interface SplashInterface {

    /**
     * Requests the splash to finish after the pass that is playing now.
     */
    void finishSplash();
}
