/*
 * Names the single download handler type string, BATCHDOWNLOADER.
 */
package com.evlazo.android.fokusonlibrary.model;

public class DownloadHandlerType {

    public static final String BATCHDOWNLOADER = "BATCHDOWNLOADER";
}
