package com.evlazo.android.fokusonlibrary.service;

/**
 * Interface for debug console callbacks.
 */
public interface DebugConsole {
    /**
     * Add a new debug message
     *
     * @param message The message
     */
    void addDebug(String message);

    /**
     * Shows a static debug message
     * @param key This is used to identify the message in the console
     * @param message The message
     */
    void addStaticDebug(String key, String message);
}
