/*
 * Manages offline downloads of single files and DASH streams, saves their progress and results in
 * the download database, and reports them through a player downloader callback. A FILE download
 * runs one DownloadTask straight to disk. A STREAM download first fetches the manifest and picks
 * the available audio and video bitrates closest to the preferred ones. It then generates an
 * offline manifest, downloads each content URL that resolves inside the download folder, writes
 * the offline manifest and asks the callback for offline keys. Per-download state lives in two
 * maps keyed by Download, and removing an entry from the extended data map is how deletion and low
 * storage tell the running content task to stop; a shared counter of active downloads backs
 * hasActiveDownload.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.Context;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.dtd.BitrateHelper;
import com.evlazo.android.fokusonlibrary.dtd.Bitrates;
import com.evlazo.android.fokusonlibrary.dtd.ContentOfflinizer;
import com.evlazo.android.fokusonlibrary.dtd.ContentSlimmer;
import com.evlazo.android.fokusonlibrary.dtd.DTGUtilities;
import com.evlazo.android.fokusonlibrary.dtd.DashBitrateSelector;
import com.evlazo.android.fokusonlibrary.dtd.DownloadIntentAdapter;
import com.evlazo.android.fokusonlibrary.dtd.DownloadTask;
import com.evlazo.android.fokusonlibrary.dtd.Downloader;
import com.evlazo.android.fokusonlibrary.dtd.OfflineManifest;
import com.evlazo.android.fokusonlibrary.dtd.OfflineManifestGenerator;
import com.evlazo.android.fokusonlibrary.dtd.StorageService;
import com.evlazo.android.fokusonlibrary.dtd.XmlUtils;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.DownloadStatus;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerDownloaderCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okio.BufferedSink;
import okio.Okio;

import org.w3c.dom.Document;

/**
 * All state is held in memory on this instance: the maps and the counter start empty and are not
 * restored from the database.
 */
public class DtdService extends BaseService {

    private static final String TAG = "DtdService";

    /**
     * Used for the app's internal files directory, under which every download folder is built, and
     * for the free-space query.
     */
    private Context mContext;

    private DownloadDbService mDownloadDbService;
    private StorageService mStorageService;

    /**
     * Holds parsed stream data for STREAM downloads from download() until completion or deletion;
     * the completion and progress lambdas treat a missing key as a download that is no longer
     * wanted, and lookups depend on Download's equals and hashCode.
     */
    private Map<Download, DownloadIntentAdapter.ExtendedContentData> mExtendedContentDataMap = new HashMap<>();
    /**
     * Only the content task of a STREAM download is stored, after it starts; manifest tasks and
     * FILE tasks are never put here, so nothing here can cancel them.
     */
    private Map<Download, DownloadTask> mDownloadTaskMap = new HashMap<>();
    /**
     * One generator is reused for every stream; it turns a fetched manifest and a bitrate
     * selection into an offline manifest plus the list of content URLs to fetch.
     */
    private OfflineManifestGenerator mOfflineManifestGenerator = new OfflineManifestGenerator(new ContentSlimmer(),new ContentOfflinizer());

    /**
     * Replaced by each download() call and also used by deleteDownload, so it is null until the
     * first download has been started.
     */
    private FoMediaPlayerDownloaderCallback mFoMediaPlayerDownloaderCallback;

    // Need to remember last progress when offline download is progressing because progress listener is being called without actually updating the progress
    private int mDownloadProgress = 0;
    /**
     * Raised once per download() call and lowered on the finish paths; hasActiveDownload only
     * checks whether it is nonzero.
     */
    private int mDownloadCounter = 0;

    /**
     * The database service is supplied and shared with the caller, while the storage service is
     * created here.
     */
    public DtdService(Context context, DownloadDbService downloadDbService) {
        mContext = context;
        mDownloadDbService = downloadDbService;
        mStorageService = new StorageService();
    }

    /**
     * Deletes the downloaded files from disk. Also removes the download entry in the database.
     * @param download to be deleted including all locally downloaded files
     * @return the number of entries deleted
     */
    public int deleteDownloadAndFolder(Download download) {
        // Files are removed only for the batch downloader handler type; for any other type, or a
        // null download, only the database delete runs and receives the download as given.
        if (download != null && download.getDownloadHandlerType().equals("BATCHDOWNLOADER")) {
            // delete files for offline manifest asset located in the internal app directory
            boolean b = DTGUtilities.delete(mContext.getFilesDir(), download.getFolder());
            Log.d(TAG,"DTD: Deleted files batchdownloader: "+b);
        }
        // Returns whatever count the database service reports, for both branches.
        return mDownloadDbService.deleteDownload(download);
    }



    /**
     * Deletes the downloaded files from disk. Also removes the entry of the download in the database.
     * @param download to be deleted including all locally downloaded files
     */
    public boolean deleteDownload(Download download) {

        // A null download deletes nothing and reports false.
        if (download == null) return false;

        // get updated download item (in case multiple changes was made)
        List<Download> downloads = mDownloadDbService.getDownloads();

        // Lookup uses Download.equals, so the caller's object need not be the stored instance; the
        // stored copy is read because its folder and local path are the current ones.
        if (downloads.contains(download)) {
            Download storedDownload = downloads.get(downloads.indexOf(download));

            // A STREAM download owns a whole folder plus in-memory task state, while any other
            // type is removed as the single file at its recorded local path.
            if (download.getType().equals("STREAM")) {
                // delete download folder + download
                DTGUtilities.delete(mContext.getFilesDir(), storedDownload.getFolder());

                // stop active download
                DownloadTask downloadTask = mDownloadTaskMap.get(download);

                // Only a registered, still-running content task is cancelled and only then is the
                // counter lowered; a stream still fetching its manifest has no entry and keeps
                // running until its lambdas find the extended data gone.
                if (downloadTask != null && !downloadTask.isCancelled()) {
                    Log.e(TAG,"DTD: Stopping download. Interrupted! (deleteDownload)");
                    downloadTask.cancel(true);

                    // subtract download task
                    mDownloadCounter--;
                }

                // remove from extended content data map
                mExtendedContentDataMap.remove(download);
            }
            else {
                // delete file + download
                DTGUtilities.deleteFile(storedDownload.getAssetLocalPath());
            }

            // delete db entry
            mDownloadDbService.deleteDownload(download);

            // delete callback
            if (mFoMediaPlayerDownloaderCallback != null) {
                // Fires for every download found in the database, whatever its type.
                mFoMediaPlayerDownloaderCallback.onStreamDownloadDeleted(download);
            }

            // True means the download was found and removed.
            return true;
        }

        // Not stored in the database, so nothing was deleted and no callback fires.
        return false;
    }

    /**
     * Starts a single-item task that saves the origin URL into the download folder and passes each
     * progress report and the final result to the given lambdas; the task object is not kept.
     */
    private void downloadFile(Download download,DownloadTask.DownloadProgress downloadProgress, DownloadTask.DownloadCompleted downloadCompleted){
        if(download == null){
            return;
        }
        // The target combines the files directory, the download's folder and the name getFileName
        // derives from the origin URL.
        String localFile = DTGUtilities.buildLocalPath(mContext.getFilesDir(), download.getFolder(),DTGUtilities.getFileName(download.getOriginUrl()));
        DownloadTask downloadTask = new DownloadTask(downloadCompleted, downloadProgress);
        downloadTask.execute(new Downloader.Item(download.getOriginUrl(), localFile, download));
    }

    /**
     * Initiate a download.
     */
    public void download(final Download download, FoMediaPlayerProperties fopmpProperties, final FoMediaPlayerDownloaderCallback foMediaPlayerDownloaderCallback) {

        // Each call overwrites the stored callback, so deleteDownload notifies whoever started the
        // most recent download.
        mFoMediaPlayerDownloaderCallback = foMediaPlayerDownloaderCallback;

        // increase number of active downloads
        mDownloadCounter++;
        Log.d(TAG,"DTD: Type: "+download.getType()+" Filename: "+DTGUtilities.getFileName(download.getOriginUrl()));
        if(download.getType().equals("FILE")){
            // Every progress report marks the download in progress and saves it before forwarding
            // the progress value the task stored on the download object.
            downloadFile(download,(fileDownload) -> {
                        Log.d(TAG, "DTD: File progressUpdate : " + fileDownload + " - " + download);
                        fileDownload.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS);
                        mDownloadDbService.updateDownload(fileDownload);
                        if (foMediaPlayerDownloaderCallback != null) {
                            foMediaPlayerDownloaderCallback.onStreamDownloadProgressChanged(fileDownload.getDownloadProgress(), fileDownload);
                        }
                    },
                    (success,fileDownload) -> {
                        Log.d(TAG, "DTD: File completed : " + success + " - " + fileDownload);
                        // A null download from the task skips all bookkeeping, including the
                        // counter decrement and the callback.
                        if(fileDownload != null){
                            if(!success){
                                if(fileDownload != null){
                                    // Failed files are also set to 100 so the progress bar reaches
                                    // its end while the status carries the failure.
                                    fileDownload.setDownloadProgress(100); // 100 %
                                    fileDownload.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN);
                                }
                            }else{
                                fileDownload.setDownloadProgress(100); // 100 %
                                fileDownload.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_DONE);

                                // The full path where the file is stored on disk is part of the assetUrl
                                String localPath = DTGUtilities.buildOfflineFileLocalAsset(mContext.getFilesDir(), fileDownload.getFolder(), DTGUtilities.getFileName(fileDownload.getOriginUrl()));
                                fileDownload.setAssetLocalPath(localPath);

                                // The asset URL is that same local path placed after a fixed host
                                // prefix.
                                String assetUrl = "http://androidplatform.net" + localPath;
                                fileDownload.setAssetUrl(assetUrl);

                            }
                            // Saved for both outcomes before the callback fires, so a listener
                            // that reads the database sees the final status.
                            mDownloadDbService.updateDownload(fileDownload);
                            mDownloadCounter--;

                            if (foMediaPlayerDownloaderCallback != null) {
                                foMediaPlayerDownloaderCallback.onStreamDownloadFinished(fileDownload.getDownloadStatus(), fileDownload);
                            }

                        }
                    });

        }else if(download.getType().equals("STREAM")) {
            String drmToken = download.getDrmToken();

            final String offlineDir = download.getFolder();

            // Stored before the manifest request because downloadContent later looks this data up
            // by the same download; the DRM license URL comes from the player properties.
            final DownloadIntentAdapter.ExtendedContentData extendedContentData = parseIntent(download.getOriginUrl(), fopmpProperties.getDrmCasUrl(), drmToken, offlineDir);
            mExtendedContentDataMap.put(download, extendedContentData);

            Log.d(TAG, "DTD start download of stream " + extendedContentData.streamingUrl + " ");

            // manifest
            String manifestFolder = DTGUtilities.buildLocalPath(mContext.getFilesDir(), download.getFolder(), null);
            // The manifest is saved as manifest.mpd in the download folder, and
            // onDownloadManifestFinished reads it back from this exact path.
            String localManifest = DTGUtilities.buildLocalPath(mContext.getFilesDir(), download.getFolder(), "manifest.mpd");
            Log.d(TAG, "DTD: downloading manifest: " + extendedContentData.streamingUrl + " to " + manifestFolder);
            DownloadTask downloadTask = new DownloadTask((success, dwnld) -> {

                if (success) {

                    Log.d(TAG, "DTD: Offline manifest fetched successfully");
                    // Continues inside the completion lambda; a missing manifest file is thrown
                    // from there as a runtime exception.
                    onDownloadManifestFinished(localManifest, download, foMediaPlayerDownloaderCallback);
                } else {
                    Log.d(TAG, "DTD: Offline manifest could not be downloaded: " + extendedContentData.streamingUrl + " to " + manifestFolder + " - manifest location: " + localManifest);
                    // The status is saved on the object the task handed back, while the callback
                    // receives the download passed to this method.
                    dwnld.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN);
                    mDownloadDbService.updateDownload(dwnld);

                    // subtract download task
                    mDownloadCounter--;

                    if (foMediaPlayerDownloaderCallback != null) {
                        foMediaPlayerDownloaderCallback.onStreamDownloadFinished(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN, download);
                    }
                }
            }, (v) -> {
                // Manifest progress only marks the download in progress; no progress value is
                // forwarded to the callback.
                v.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS);
                mDownloadDbService.updateDownload(v);
            });
            // The manifest request uses the streaming URL from the extended data, not the origin
            // URL directly.
            downloadTask.execute(new Downloader.Item(extendedContentData.streamingUrl, localManifest, download));
        }
    }

    /**
     * Parses the saved manifest, asks DashBitrateSelector for the audio and video bitrates it
     * offers and maps the preferred bitrates onto them before starting content; each failure path
     * marks the download failed at 100 percent and leaves the manifest on disk.
     */
    private void onDownloadManifestFinished(String downloadedManifestLocation, Download download, FoMediaPlayerDownloaderCallback foMediaPlayerDownloaderCallback) {

        File file = new File(downloadedManifestLocation);
        if (!file.exists()) {
            // Thrown when the manifest task reported success but no file exists at the expected
            // path.
            throw new RuntimeException("Cannot find local manifest " + downloadedManifestLocation);
        }

        Document manifest = XmlUtils.dom(file);
        final Bitrates availableBitrates = new DashBitrateSelector().find(manifest);

        Log.d(TAG, "DTD: availableBitrates: " + availableBitrates.toString());

        // Both kinds of track are required, so a manifest with only audio or only video bitrates
        // fails here.
        if (availableBitrates.audioBitrates().size() == 0 || availableBitrates.videoBitrates().size() == 0) {
            Log.e(TAG, "DTD: Offline download could not start. No bitrates found in manifest " + download);

            // update download after finished
            download.setDownloadProgress(100); // 100 %
            download.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN);
            mDownloadDbService.updateDownload(download);

            // subtract download task
            mDownloadCounter--;

            if (foMediaPlayerDownloaderCallback != null) {
                foMediaPlayerDownloaderCallback.onStreamDownloadFinished(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN, download);
            }

            return;
        }

        // getClosestBitrate chooses among the available values; a result of -1 or less is treated
        // below as no usable match.
        int audioBitrate = BitrateHelper.getClosestBitrate(download.getPreferredAudioBitrate(), availableBitrates.audioBitrates());
        int videoBitrate = BitrateHelper.getClosestBitrate(download.getPreferredVideoBitrate(), availableBitrates.videoBitrates());

        if (audioBitrate <= -1 || videoBitrate <= -1) {
            Log.e(TAG, "DTD: Offline download could not start. Bitrates are invalid " + download);

            // update download after finished
            download.setDownloadProgress(100); // 100 %
            download.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN);
            mDownloadDbService.updateDownload(download);

            // subtract download task
            mDownloadCounter--;

            if (foMediaPlayerDownloaderCallback != null) {
                foMediaPlayerDownloaderCallback.onStreamDownloadFinished(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN, download);
            }

            return;
        }

        // The bitrates passed on are the matched available ones, not the preferred values.
        downloadContent(manifest, download, audioBitrate, videoBitrate, foMediaPlayerDownloaderCallback);
    }

    /**
     * Builds the offline manifest for the chosen bitrates, turns its content URLs into local
     * download items and runs them all in one task; the completion lambda writes the offline
     * manifest and requests keys, while the progress lambda watches free space and deletion.
     */
    private void downloadContent(Document manifest, Download download, int compromisedAudioBitrate, int compromisedVideoBitrate, FoMediaPlayerDownloaderCallback foMediaPlayerDownloaderCallback) {

        // extra data regarding the download parsed from intent
        DownloadIntentAdapter.ExtendedContentData extendedContentData = mExtendedContentDataMap.get(download);

        // Missing data means the entry was removed, for example by deleteDownload while the
        // manifest was fetched; then only the counter is lowered and no callback fires.
        if (extendedContentData != null) {

            String mpdUrl = extendedContentData.streamingUrl;

            // Selection takes the video bitrate first and the audio bitrate second.
            final OfflineManifest offlineManifest = mOfflineManifestGenerator.generate(manifest, mpdUrl, new Bitrates.Selection(compromisedVideoBitrate, compromisedAudioBitrate));

            // Path of the offline manifest written by dumpXml once all content has arrived.
            String offlineManifestPath = DTGUtilities.buildLocalPath(mContext.getFilesDir(), download.getFolder(), "offline.mpd");

            // prefix of the files that need to be downloaded
            String mpdUrlPrefix = mpdUrl.substring(0, mpdUrl.lastIndexOf("/") + 1);

            // convert the offline manifest urls to fully qualified download items
            String downloadFolder = DTGUtilities.buildLocalPath(mContext.getFilesDir(), download.getFolder(), null);
            List<Downloader.Item> listOfDownloadItems = new ArrayList<>();
            for (String url : offlineManifest.contentUrls()) {
                // strip the mpd prefix to get the location relative to the download folder
                String fileLocation = url.replace(mpdUrlPrefix, "");
                String localPath = DTGUtilities.buildLocalPath(mContext.getFilesDir(), download.getFolder(), fileLocation);
                // Entries whose relative part resolves outside the download folder, for example
                // through .. segments, are logged and not downloaded.
                if (!isInsideFolder(downloadFolder, localPath)) {
                    Log.w(TAG, "DTD: Skipping content outside of the download folder: " + url);
                    continue;
                }
                listOfDownloadItems.add(new Downloader.Item(url, localPath, download));
            }

            // Completion handler for the whole batch of content items.
            DownloadTask downloadTask = new DownloadTask((success, dwnld) -> {

                Log.d(TAG, "DTD: success: " + success + " Download1 " + dwnld);

                if (success) {
                    try {
                        Log.d(TAG,"DTD: Fetching key...");
                        // stop if the download has been deleted
                        if (mExtendedContentDataMap.containsKey(dwnld)) {

                            // If something set a status other than in progress, keys are not
                            // requested and that status is reported as is.
                            if (dwnld.getDownloadStatus() != DownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS) {
                                mExtendedContentDataMap.remove(dwnld);
                                mDownloadTaskMap.remove(dwnld);
                                onContentDownloadFinished(dwnld, dwnld.getDownloadStatus(), foMediaPlayerDownloaderCallback);
                            } else {

                                boolean offlineProvisioningResult = false;

                                // Store the manifest on disk
                                String offlineManifestLocal = DTGUtilities.buildLocalPath(mContext.getFilesDir(), download.getFolder(), "offline.mpd");
                                // The offline manifest is written to disk before the key request,
                                // and the callback receives the same serialized text that was
                                // written.
                                String xmlData = dumpXml(offlineManifest.document(), offlineManifestPath);

                                // Fetch the offline keys
                                if (foMediaPlayerDownloaderCallback != null) {
                                    // The extended data is read before the map entry is removed
                                    // below; the boolean the callback returns decides between done
                                    // and provisioning failure.
                                    offlineProvisioningResult = foMediaPlayerDownloaderCallback.onStreamDownloadOfflineKeyRequest(mExtendedContentDataMap.get(dwnld), new File(offlineManifestLocal), xmlData);
                                } else {
                                    Log.e(TAG, "DTD foMediaPlayerDownloaderCallback is null");
                                }

                                // remove from extended content data map
                                mExtendedContentDataMap.remove(dwnld);

                                // remove from download task map
                                mDownloadTaskMap.remove(dwnld);


                                // Without a callback the result stays false, so the download ends
                                // as a provisioning failure.
                                int downloadStatus = offlineProvisioningResult ? DownloadStatus.DOWNLOAD_STATUS_DONE : DownloadStatus.DOWNLOAD_STATUS_FAILED_PROVISIONING;

                                Log.d(TAG, "DTD: Keys fetched: " + offlineProvisioningResult);

                                // update download after finished
                                dwnld.setDownloadProgress(100); // 100 %
                                dwnld.setDownloadStatus(downloadStatus);
                                // Saves the download, lowers the counter and notifies the callback
                                // with the status just set.
                                onContentDownloadFinished(dwnld, dwnld.getDownloadStatus(), foMediaPlayerDownloaderCallback);
                            }
                        } else {
                            // Reached when the entry was removed while content was downloading.
                            Log.d(TAG,"DTD: Could not find the extendedContentData. Offline key fetch failed");

                            if (dwnld != null) {
                                dwnld.setDownloadProgress(100); // 100 %
                                dwnld.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN);
                            }
                            // The saved status is the unknown failure set above, while the
                            // callback is told the download failed provisioning.
                            onContentDownloadFinished(dwnld, DownloadStatus.DOWNLOAD_STATUS_FAILED_PROVISIONING, foMediaPlayerDownloaderCallback);
                        }
                    } catch (Exception e) {
                        // Any exception in key handling lands here, including a write failure that
                        // dumpXml rethrows unchecked, and is reported as a provisioning failure.
                        Log.d(TAG, "DTD: Could not download key",e);
                        if (dwnld != null) {
                            dwnld.setDownloadProgress(100); // 100 %
                            dwnld.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_PROVISIONING);
                            onContentDownloadFinished(dwnld, DownloadStatus.DOWNLOAD_STATUS_FAILED_PROVISIONING, foMediaPlayerDownloaderCallback);
                        } else {
                            // A null download is passed only to be logged;
                            // onContentDownloadFinished neither saves nor counts it.
                            onContentDownloadFinished(null, DownloadStatus.DOWNLOAD_STATUS_FAILED_PROVISIONING, foMediaPlayerDownloaderCallback);

                            Log.e(TAG,"DTD: Download object is null and offline provisioning failed");
                        }

                    }
                } else {
                    // DownloadTask stored the failure status (11 no space, 13 I/O) on the download
                    mExtendedContentDataMap.remove(dwnld);
                    // Both maps are cleared so later progress reports and deletes treat the
                    // download as gone.
                    mDownloadTaskMap.remove(dwnld);
                    // The status the task recorded is reported unchanged.
                    onContentDownloadFinished(dwnld, dwnld.getDownloadStatus(), foMediaPlayerDownloaderCallback);
                }

                // Reset for every outcome so the next content download's first progress report is
                // acted on, even if it repeats the last value seen here.
                mDownloadProgress = 0;
            }, (v) -> {

                // The progress listener is called several times with identical values, so only act when the data is updated
                if (mDownloadProgress != v.getDownloadProgress()) {
                    // Reached only when the reported progress differs from the last one acted on.
                    Log.d(TAG,"DTD: Progress: " + v.getDownloadProgress());

                    // Free space is checked on each changed progress report, and a value of zero
                    // or less stops the download.
                    long availableInternalSize = mStorageService.getAvailableInternalMemorySize(mContext);

                    if (availableInternalSize > 0) {
                        // Presence in the map means the download has not been deleted or stopped.
                        if (mExtendedContentDataMap.containsKey(v)) {
                            // update last progress
                            mDownloadProgress =  v.getDownloadProgress();

                            // The captured download is updated and saved using the progress taken
                            // from the reported object.
                            download.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS);
                            download.setDownloadProgress(mDownloadProgress);
                            mDownloadDbService.updateDownload(download);

                            if (foMediaPlayerDownloaderCallback != null) {
                                foMediaPlayerDownloaderCallback.onStreamDownloadProgressChanged(v.getDownloadProgress(), v);
                            }
                        } else {
                            // The entry is gone, so the running task is cancelled without touching
                            // the counter or the callback.
                            Log.d(TAG,"DTD: Stopping download. Download not found");

                            // stop active download
                            DownloadTask activeTask = mDownloadTaskMap.get(v);

                            // A task already cancelled is not cancelled again.
                            if (activeTask != null && !activeTask.isCancelled()) {
                                Log.d(TAG,"DTD: Stopping download. Interrupted!");
                                activeTask.cancel(true);
                            }

                            if (v != null) {
                                // we need to remove the download task from the map
                                mDownloadTaskMap.remove(v);
                            }
                        }
                    } else {
                        // Removing the entry first means the completion lambda, if it runs after
                        // the cancel, takes the missing-data branch.
                        mExtendedContentDataMap.remove(v);

                        download.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE);
                        mDownloadDbService.updateDownload(download);

                        // stop active download
                        DownloadTask activeTask = mDownloadTaskMap.get(v);

                        // Cancels the content task if it is still running.
                        if (activeTask != null && !activeTask.isCancelled()) {
                            Log.d(TAG,"DTD: Stopping download. Out of available space!");
                            activeTask.cancel(true);
                        }

                        // The counter is lowered only when a callback exists.
                        if (foMediaPlayerDownloaderCallback != null) {
                            // subtract download task
                            mDownloadCounter--;

                            // Reports the insufficient-storage status for the captured download.
                            foMediaPlayerDownloaderCallback.onStreamDownloadFinished(DownloadStatus.DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE, download);
                        }
                    }
                }

            });

            Downloader.Item[] downloadItems = new Downloader.Item[listOfDownloadItems.size()];
            // toArray fills the presized array and returns it.
            downloadItems = listOfDownloadItems.toArray(downloadItems);
            // All items run in one task; an empty list still starts a task with no items.
            downloadTask.execute(downloadItems);

            // add downloadTask instance to the map
            mDownloadTaskMap.put(download, downloadTask);
        } else {
            // subtract download task
            mDownloadCounter--;
        }
    }

    /**
     * Checks if an offline content is currently being downloaded.
     * @return true if there is an active download, otherwise false.
     */
    public boolean hasActiveDownload() {
        // Any nonzero count, including a negative one, reports an active download.
        return mDownloadCounter != 0;
    }


    /**
     * Called when a download (audio, video, drm, provisioned, etc...) has finished
     * @param download the current download that is finished
     */
    public void onContentDownloadFinished(Download download, int downloadStatus, FoMediaPlayerDownloaderCallback foMediaPlayerDownloaderCallback) {
        // Shared finish step for stream content, used for success and failure alike.
        Log.d(TAG,"DTD: Download finished. DownloadStatus: "+downloadStatus);
        if (download != null) {
            // Content is consumed from local storage, so point to it here
            download.setAssetLocalPath(DTGUtilities.buildOfflineUrl( mContext.getFilesDir(), download.getFolder()));
            // Both the local path and the asset URL point to the same offline URL for the folder,
            // whatever the status.
            download.setAssetUrl(DTGUtilities.buildOfflineUrl(mContext.getFilesDir(), download.getFolder()));


            // Saved before the counter changes and the callback fires.
            mDownloadDbService.updateDownload(download);

            // subtract download task
            mDownloadCounter--;

            // The status passed in is reported, which can differ from the status stored on the
            // download.
            if (foMediaPlayerDownloaderCallback != null) {
                foMediaPlayerDownloaderCallback.onStreamDownloadFinished(downloadStatus, download);
            } else {
                Log.e(TAG, "DTD foMediaPlayerDownloaderCallback is null (onContentDownloadFinished)");
            }
        } else {
            // A null download leaves the counter unchanged and no callback fires.
            Log.e(TAG,"DTD: Download failed. Download object is null");
        }

    }

    // The UUID is the Widevine DRM system id.
    public DownloadIntentAdapter.ExtendedContentData parseIntent(String streamingUrl, String drmLicenseUrl, String drmToken, String folder) {
        // Only wraps the arguments with a fixed DRM system id; nothing here parses or checks them.
        return new DownloadIntentAdapter.ExtendedContentData(streamingUrl, drmLicenseUrl, drmToken, "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed", folder);
    }



    /**
     * Compares canonical paths so .. segments and symbolic links are resolved before the prefix
     * test; the added separator stops a sibling such as folder2 from matching folder, the folder
     * itself does not count as inside, and resolution errors count as outside.
     */
    private static boolean isInsideFolder(String folderPath, String filePath) {
        try {
            String base = new File(folderPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serializes the document, prints it to standard output, writes it to the given path and
     * returns the same text; every failure is rethrown as an unchecked exception.
     */
    private static String dumpXml(Document document, String localManifestFile) {
        try {
            String data = getStringFromDoc(document);
            System.out.println(data);
            File file = new File(localManifestFile);

            if (!file.exists()) {
                file.createNewFile();
            }

            // The sink truncates any earlier content of the file, and closing it in finally
            // flushes the buffer and releases the file even if the write throws.
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            try {
                // The default charset on Android is UTF-8, which matches the encoding declared by
                // getStringFromDoc.
                sink.write(data.getBytes(Charset.defaultCharset()));
            } finally {
                sink.close();
            }

            // Return the xml data in a string
            return data;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses an identity Transformer, so the DOM is written as is apart from indentation and an XML
     * declaration naming UTF-8, collected in memory by the StringWriter.
     */
    public static String getStringFromDoc(Document doc) throws TransformerException {
        DOMSource domSource = new DOMSource(doc);

        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(domSource, result);
        writer.flush();
        return writer.toString();
    }
}
