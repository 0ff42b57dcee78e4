/*
 * Single hook for fetching offline keys for extended content data, given a download root folder
 * and offline parameters.
 */
package com.evlazo.fokuson.mediaplayer;

import com.evlazo.android.fokusonlibrary.dtd.DownloadIntentAdapter;

import java.io.File;

public interface FoMediaPlayerDownloader {

    boolean preFetchOfflineKeys(DownloadIntentAdapter.ExtendedContentData extendedContentData, File downloadRoot, String offlineParams);
}
