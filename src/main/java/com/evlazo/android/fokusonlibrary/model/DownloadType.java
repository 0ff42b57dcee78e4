/*
 * String labels that tell file downloads apart from stream downloads.
 */
package com.evlazo.android.fokusonlibrary.model;

public class DownloadType {

    public static final String FILE = "FILE";
    public static final String STREAM = "STREAM";
}
