package com.evlazo.fokuson.widgetportal.model;

/**
 * Lifecycle state of the app, reported to the portal by name.
 */
public enum AppLifecycle {
    UNDEFINED
}
