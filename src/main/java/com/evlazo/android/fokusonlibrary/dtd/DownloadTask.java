package com.evlazo.android.fokusonlibrary.dtd;

import android.os.AsyncTask;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.DownloadStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DownloadTask is async task that perform downloads of content files (hls/dash+drm files).
 *
 * Notice: "onPostExecute" is called in Main thread (as thread responsible for creating async task),
 *          but "doInBackground" is called in other thread
 */
public class DownloadTask extends AsyncTask<Downloader.Item,Void,List<Downloader.Item>> {

    private static final String TAG = "DownloadTask";
    private final DownloadCompleted completed;
    private final DownloadProgress progressCallback;
    private final static String NO_SPACE_TAG = "ENOSPC";
    private boolean failed = false;

    public interface DownloadCompleted {
        void completed(boolean success, Download download);
    }

    public interface DownloadProgress {
        void progress(Download download);
    }

    public DownloadTask(DownloadCompleted completed_cb, DownloadProgress progress_cb) {
        super();
        completed = completed_cb;
        progressCallback = progress_cb;
    }

    /**
     * Start downloading Downloader.Item list. This includes content and dash manifest
     */
    @Override
    protected List<Downloader.Item> doInBackground(Downloader.Item... params) {

        // Initialized here so the catch block can read it. It holds the passed params once asList
        // has run.
        List<Downloader.Item> items = new ArrayList<>();
        try {
            items = Arrays.asList(params);
            // A task cancelled before it starts downloads nothing but still returns the item list.
            if (!isCancelled()) {
                new BatchDownloader(new Downloader()).download(items, progressCallback::progress);
            }
            else {
                Log.d(TAG, "DTD: DownloadTask is cancelled");
            }
        } catch (IOException e) {
            // Status 11 marks a message containing ENOSPC (no space left on device), and 13 any
            // other I/O failure. No status is set when no items were passed.
            Download downloadObj = null;
            if(items.size() > 0){
                downloadObj = items.get(items.size() - 1).download;
            }
            if (downloadObj != null) {
                if(e.getMessage() != null && e.getMessage().contains(NO_SPACE_TAG)){
                   downloadObj.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE);
                }else{
                    downloadObj.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_IO);
                }
            }
            // Only the last item's download gets the failure status; onPostExecute reports it
            Log.d(TAG, "DTD: Could not download", e);
            failed = true;
        }
        return items;
    }

    /**
     * Called in Activity thread (thread responsible for creating async task)
     */
    @Override
    protected void onPostExecute(List<Downloader.Item> filesDownloaded) {
        // A cancelled task gets no completion callback here. The reported Download is the first
        // item's, or null when there were no items; a failed download is reported as failed.
        if(!this.isCancelled()) {
            if(filesDownloaded != null && filesDownloaded.size() > 0) {
                this.completed.completed(!failed, filesDownloaded.get(0).download);
            }
            else {
                this.completed.completed(!failed, null);
            }
        }
    }
}
