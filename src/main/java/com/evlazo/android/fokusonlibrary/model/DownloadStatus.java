/*
 * Integer download status codes: 0 done, 1 in progress, and failure causes numbered 10 through 13.
 */
package com.evlazo.android.fokusonlibrary.model;

public class DownloadStatus {
    public static final int DOWNLOAD_STATUS_DONE = 0;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 1;
    public static final int DOWNLOAD_STATUS_FAILED_UNKNOWN = 10;
    public static final int DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE = 11;
    public static final int DOWNLOAD_STATUS_FAILED_PROVISIONING = 12;
    public static final int DOWNLOAD_STATUS_FAILED_IO = 13;
}
