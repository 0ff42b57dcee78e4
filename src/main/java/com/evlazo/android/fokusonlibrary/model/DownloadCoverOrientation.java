/*
 * String values for a download's cover orientation, portrait or landscape.
 */
package com.evlazo.android.fokusonlibrary.model;

public class DownloadCoverOrientation {

    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";
}
