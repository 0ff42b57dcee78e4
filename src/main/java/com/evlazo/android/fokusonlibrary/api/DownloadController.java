package com.evlazo.android.fokusonlibrary.api;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.evlazo.android.fokusonlibrary.dtd.StorageService;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.DownloadStatus;
import com.evlazo.android.fokusonlibrary.service.DownloadDbService;
import com.evlazo.android.fokusonlibrary.service.DtdService;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade over the download database and the download service. Creating it also prunes
 * invalid downloads, so the first getInstance call does database and file work.
 */
public class DownloadController extends BaseController {

    private static final String TAG = DownloadController.class.getSimpleName();


    private static DownloadController sInstance;

    private DtdService mDtdService;
    private DownloadDbService mDownloadDbService;

    private Class<?> mForegroundServiceClass;

    // 30 days in millis
    private static final long DOWNLOAD_IO_TIMEOUT = 1000L * 60L * 60L * 24L * 30L;

    // Public static intent constants
    public static final String ACTION_DOWNLOAD_START = "ACTION_DOWNLOAD_START";
    public static final String INTENT_KEY_DOWNLOAD = "INTENT_KEY_DOWNLOAD";
    public static final String INTENT_KEY_FOMEDIAPROPERTIES = "INTENT_KEY_PROPERTIES";

    public static final String DOMAIN = "http://androidplatform.net";

    /**
     * Initializes and returns a singular instance of DTD
     *
     * @param context Context, used to initialize dependencies
     * @return DownloadController instance
     */
    public static DownloadController getInstance(Context context, Class<?> foregroundServiceClass) {
        // The context is replaced on every call. The foreground service class is only taken on the
        // first call; later values are ignored.
        setContext(context);
        if (sInstance == null) {
            DownloadDbService downloadDbService = new DownloadDbService(context);
            DtdService dtdService = new DtdService(context, downloadDbService);
            sInstance = new DownloadController(dtdService, downloadDbService, foregroundServiceClass);
        }

        return sInstance;
    }

    /**
     * Constructor, setting dependencies
     *
     * @param dtdService        DTD service
     * @param downloadDbService Download DB service
     */
    private DownloadController(DtdService dtdService, DownloadDbService downloadDbService, Class<?> foregroundServiceClass) {
        mDtdService = dtdService;
        mDownloadDbService = downloadDbService;

        // Saving the foreground service class variable
        mForegroundServiceClass = foregroundServiceClass;

        // Runs only once per process, when the singleton is first built.
        deleteInvalidFiles();
    }

    /**
     * Fetches all the downloads from the DB and deletes those that are expired
     * or have status 10 or 11.
     *
     * BATCHDOWNLOADER downloads with a status other than 0 are deleted as well,
     * once their IO timeout has passed.
     */
    private void deleteInvalidFiles() {
        List<Download> allDownloads = mDownloadDbService.getDownloads();

        Log.d(TAG, "DTD: Deleting invalid files...");

        for (Download download : allDownloads) {
            // A download is kept only if it has not expired, its status is not 10 or 11, and it
            // also has status 0, is not a BATCHDOWNLOADER, or its IO timeout is still ahead. An
            // expiry equal to now still counts as valid. Everything else falls through to
            // deletion.
            if (download.getExpire() >= System.currentTimeMillis()
                    && download.getDownloadStatus() != DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN
                    && download.getDownloadStatus() != DownloadStatus.DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE) {
                if (download.getDownloadStatus() == DownloadStatus.DOWNLOAD_STATUS_DONE
                        || !download.getDownloadHandlerType().equals("BATCHDOWNLOADER")
                        || download.getIoTimeoutTimestamp() >= System.currentTimeMillis()) {
                    continue;
                }
            }

            // Logs whether the IO timeout has passed, as a boolean, rather than the timestamp
            // itself.
            Log.d(TAG, "DTD: Deleting file (timeout timestamp: " +
                    (download.getIoTimeoutTimestamp() < System.currentTimeMillis()) + "): " + download);

            mDtdService.deleteDownload(download);
        }
    }

    /**
     * Getter for the DTD service
     *
     * @return DTD service
     */
    public DtdService getDtdService() {
        return mDtdService;
    }

    /**
     * Fetches all downloads from the DB
     *
     * @return List of all Downloads
     */
    public List<Download> getDownloads(long filter) {
        return mDownloadDbService.getDownloads();
    }

    /**
     * Updates the status of a given Download
     *
     * @param download The Download to update
     */
    public void updateDownload(Download download) {
        mDownloadDbService.updateDownload(download);
    }

    /**
     * Starts a download based on a given Download POJO
     *
     * @param download The download
     * @return Download
     */
    public Download startDownload(Download download, FoMediaPlayerProperties foMediaPlayerProperties) {
        // Sets the timeout only when it is unset (zero or negative), so a resumed download keeps
        // its original deadline. The 1000L literal keeps the arithmetic in long: 30 days is
        // 2,592,000,000 ms, which overflows an int.
        if (download.getIoTimeoutTimestamp() <= 0)
            download.setIoTimeoutTimestamp(System.currentTimeMillis() + DOWNLOAD_IO_TIMEOUT);

        // Foreground service intent setup
        Intent downloadStartIntent = new Intent(getContext(), mForegroundServiceClass);
        downloadStartIntent.setAction(ACTION_DOWNLOAD_START);
        downloadStartIntent.putExtra(INTENT_KEY_DOWNLOAD, download);
        downloadStartIntent.putExtra(INTENT_KEY_FOMEDIAPROPERTIES, foMediaPlayerProperties);

        // From API 26, a service started from the background must use startForegroundService. The
        // service must then call startForeground soon, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(downloadStartIntent);
        } else {
            getContext().startService(downloadStartIntent);
        }

        // Returns the same instance passed in, now carrying the timeout.
        return download;
    }

    /**
     * Cancels a download based on a given download
     *
     * @param download The Download
     */
    public void cancelDownload(Download download) {
        mDtdService.deleteDownload(download);
    }

    /**
     * Deletes a download
     *
     * @param download The Download
     */
    public void deleteDownload(Download download) {
        // Deleting and cancelling are the same operation.
        cancelDownload(download);
    }

    /**
     * Deletes all downloads and deletes all data in the database
     */
    public void deleteAllDownloads() {
        // The list must be read before the rows are cleared, because the folders are located from
        // these rows.
        List<Download> downloads = mDownloadDbService.getDownloads();
        for (Download download : downloads) {
            mDtdService.deleteDownloadAndFolder(download);
        }

        // Deleting all downloads in the database
        mDownloadDbService.deleteAllDownloads();
    }

    /**
     * Check the available space, both internal and external.
     * Will first check if there is external storage, and then if permissions have been granted
     *
     * @return JSON object with "internal" and "internalTotal", plus "external" and "externalTotal"
     * when external storage is available and permissions are granted
     */
    public JSONObject getAvailableSpace() {
        JSONObject jsonObject = new JSONObject();

        StorageService storageService = new StorageService();

        try {
            jsonObject.put("internal", storageService.getAvailableInternalMemorySize(getContext()));
            jsonObject.put("internalTotal", storageService.getTotalInternalMemorySize(getContext()));

            if (storageService.externalMemoryAvailable()) {
                // External figures are added only when both permissions are granted. Callers must
                // therefore treat "external" and "externalTotal" as optional.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    jsonObject.put("external", storageService.getAvailableExternalMemorySize());
                    jsonObject.put("externalTotal", storageService.getTotalExternalMemorySize());
                }
            }
        } catch (JSONException e) {
            // On failure the object is returned with whatever keys were already put.
            Log.e(TAG, "Could not fetch available space", e);
        }

        return jsonObject;
    }

    /**
     * Returns the version of the downloadcontroller
     *
     * @return Download controller version
     */
    public long getDownloadControllerVersion() {
        return 2;
    }
}
