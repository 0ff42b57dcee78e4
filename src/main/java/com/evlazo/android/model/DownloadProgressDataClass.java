/*
 * Pairs an integer progress value with its Download; both fields are set once in the constructor
 * and only exposed through getters.
 */
package com.evlazo.android.model;

import com.evlazo.android.fokusonlibrary.model.Download;

public class DownloadProgressDataClass {

    private int progress;
    private Download download;

    public DownloadProgressDataClass(int pProgress, Download pDownload) {
        progress = pProgress;
        download = pDownload;
    }

    public int getProgress() {
        return progress;
    }

    public Download getDownload() {
        return download;
    }

}
