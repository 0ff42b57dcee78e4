package com.evlazo.android.fokusonlibrary.model;

/**
 * Outcome of a runtime permission check.
 */
public enum PermissionType {
    GRANTED,
    REQUEST_PERMISSION,
    REQUEST_PERMISSION_RATIONALE
}
