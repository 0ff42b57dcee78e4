/*
 * Carries an integer download status together with its Download; both are fixed at construction
 * and read through getters, with no setters.
 */
package com.evlazo.android.model;

import com.evlazo.android.fokusonlibrary.model.Download;

public class DownloadStreamFinishedDataClass {

    private int downloadStatus;
    private Download download;

    public DownloadStreamFinishedDataClass(int pDownloadStatus, Download pDownload) {
        downloadStatus = pDownloadStatus;
        download = pDownload;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public Download getDownload() {
        return download;
    }

}
