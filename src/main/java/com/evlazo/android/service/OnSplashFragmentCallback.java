package com.evlazo.android.service;

/**
 * Implemented by the activity that hosts the SplashFragment. The splash calls it once its last
 * animation pass has ended.
 */
public interface OnSplashFragmentCallback {

    /**
     * The splash has finished and can be removed.
     */
    void onSplashFinished();
}
