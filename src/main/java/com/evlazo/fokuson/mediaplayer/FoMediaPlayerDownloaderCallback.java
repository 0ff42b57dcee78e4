package com.evlazo.fokuson.mediaplayer;

import com.evlazo.android.fokusonlibrary.dtd.DownloadIntentAdapter;
import com.evlazo.android.fokusonlibrary.model.Download;

import java.io.File;

public interface FoMediaPlayerDownloaderCallback {

    /**
     * Called when a Download moves into a final state
     *
     * @param downloadState This is the final state of the Download
     * @param download      This is the actual download, {@link Download}
     */
    void onStreamDownloadFinished(int downloadState, Download download);

    /**
     * During Downloading this gets called on progress changes
     *
     * @param newProgress This is the new progress of the Download
     * @param download    This is the actual Download being downloaded
     */
    void onStreamDownloadProgressChanged(int newProgress, Download download);

    /**
     * This gets called when a Download has been deleted
     *
     * @param download This is the deleted Download
     */
    void onStreamDownloadDeleted(Download download);

    boolean onStreamDownloadOfflineKeyRequest(DownloadIntentAdapter.ExtendedContentData extendedContentData, File downloadRootFolder, String downloadID);
}
