/*
 * A foreground service that starts one download for each "ACTION_DOWNLOAD_START" intent and holds
 * a partial wake lock from creation until destruction. onStartCommand removes any earlier copy of
 * the download, checks free internal storage, stores the download in the database, hands it to the
 * DTD service with a fresh Callback, then moves itself to the foreground with a low-priority
 * notification. The Callback posts progress, completion and key-request results on the EventBus.
 * Each of those events restarts one shared Handler timer that stops the service 15 seconds later
 * if the queue is empty, or 2 minutes later while downloads remain.
 */
package com.evlazo.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evlazo.android.R;
import com.evlazo.android.activity.nativeviews.StartupActivity;
import com.evlazo.android.fokusonlibrary.api.DownloadController;
import com.evlazo.android.fokusonlibrary.dtd.DownloadIntentAdapter;
import com.evlazo.android.fokusonlibrary.dtd.StorageService;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.DownloadStatus;
import com.evlazo.android.fokusonlibrary.service.DownloadDbService;
import com.evlazo.android.fokusonlibrary.service.DtdService;
import com.evlazo.android.model.DownloadProgressDataClass;
import com.evlazo.android.model.DownloadStreamFinishedDataClass;
import com.evlazo.android.model.DownloadStreamFinishedKeyRequestDataClass;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerDownloader;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerDownloaderCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class DownloadForegroundService extends Service {

    private static final String TAG = DownloadForegroundService.class.getSimpleName();

    public static final String TAG_WAKELOCK = "DTD:WAKELOCK";
    public static final String CHANNELID = "FOKUSON_DTD_CHANNEL_ID";

    private DtdService mDtdService;
    private FoMediaPlayerDownloaderCallback mCallback;
    private DownloadController mDownloadController;
    private DownloadDbService mDownloadDbService;

    private NotificationCompat.Builder mNotificationCompatBuilder;

    private PowerManager.WakeLock mWakeLock;

    private FoMediaPlayerProperties mFoMediaPlayerProperties;

    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // This instance is built before any start intent is read, so its captured properties are
        // null; it is used only to report the insufficient-storage failure.
        mCallback = new DownloadForegroundService.Callback();

        mDownloadDbService = new DownloadDbService(this);

        mDownloadController = DownloadController.getInstance(this, getClass());

        mDtdService = mDownloadController.getDtdService();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is acquired without a
        // timeout and released only in onDestroy.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKELOCK);

        mHandler = new Handler();

        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips all work, as do other actions, but the call still reaches the super
        // return below.
        if(intent != null && intent.getAction().equals("ACTION_DOWNLOAD_START")) {

            Log.e(TAG, "DTD: Starting download service with action: " + intent.getAction() + ", object: " + this.hashCode());

            Download download = (Download) intent.getSerializableExtra("INTENT_KEY_DOWNLOAD");

            Log.e(TAG, "DTD Start download from foreground service! " + mDtdService.hashCode());

            mFoMediaPlayerProperties = (FoMediaPlayerProperties) intent.getSerializableExtra("INTENT_KEY_PROPERTIES");

            StorageService storageService = new StorageService();

            // Any existing copy is deleted first so the download restarts from scratch; the delete
            // result is only logged.
            Log.d(TAG, "DTD: Delete file because it already exist: " + mDtdService.deleteDownload(download));

            download.setId(download.getUuid());

            // Make sure the size is smaller than the available size, otherwise send fail download callback
            if (download.getSize() < storageService.getAvailableInternalMemorySize(this)) {
                // Status and progress are reset before insertion, and the stored object returned
                // by insertDownload replaces the local one, so the DTD service receives the
                // database version.
                download.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS);
                download.setDownloadProgress(0);
                download = mDownloadDbService.insertDownload(download);
                // A new Callback is created per download so it captures the properties read from
                // this intent; a later start intent replacing mFoMediaPlayerProperties does not
                // change earlier downloads' key requests.
                mDtdService.download(download, mFoMediaPlayerProperties, new DownloadForegroundService.Callback());

                // Let's add the foreground notification also; selecting it opens the app
                Intent notificationIntent = new Intent(this, StartupActivity.class);
                // Android 12 and later require an explicit mutability flag on pending intents;
                // without it this call throws.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, notificationIntent, PendingIntent.FLAG_MUTABLE);

                // Notification channels exist only from API 26; creating a channel with the same
                // fixed id again does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel serviceChannel = new NotificationChannel(
                            CHANNELID, CHANNELID, NotificationManager.IMPORTANCE_LOW
                    );
                    NotificationManager manager = getSystemService(NotificationManager.class);
                    manager.createNotificationChannel(serviceChannel);
                }

                // setProgress with indeterminate true shows a moving bar, so the 100 and 0 values
                // are not displayed.
                mNotificationCompatBuilder=
                        new NotificationCompat.Builder(this, CHANNELID)
                                .setContentText(getString(R.string.offline_notification_download))
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .setContentTitle(getString(R.string.offline_notification_download))
                                .setAutoCancel(true)
                                .setContentIntent(pendingIntent)
                                .setProgress(100, 0, true)
                                .setSmallIcon(R.drawable.ic_notification_download);

                Notification notification = mNotificationCompatBuilder.build();

                // The fixed id 1001 means every new download reposts the same notification instead
                // of adding another.
                startForeground(1001, notification);

            } else {
                // Insufficient storage space
                Log.e(TAG, "DTD: Could not start download - the size of the file is bigger than the available space");
                // The row is still stored, with the failure status, so the download list can show
                // why it did not start.
                download.setDownloadStatus(DownloadStatus.DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE);
                download.setDownloadProgress(0);

                mDownloadDbService.insertDownload(download);

                // This also restarts the stop timer through updateServiceTimeoutHandler, so the
                // service stops later even if the check below does not stop it now.
                mCallback.onStreamDownloadFinished(DownloadStatus.DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE, download);

                if (!mDtdService.hasActiveDownload()) {
                    stopSelf();
                }
            }

        }

        return super.onStartCommand(intent, flags, startId);

    }


    @Override
    public void onDestroy() {

        // Removes the pending stop runnable so stopSelf is not called on a destroyed service.
        mHandler.removeCallbacksAndMessages(null);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    /**
     * Receives events from the DTD service for one download and turns each into an EventBus post
     * plus a timer reset.
     */
    class Callback implements FoMediaPlayerDownloaderCallback {

        // the player properties of the start intent whose download this callback follows
        private final FoMediaPlayerProperties mProperties = mFoMediaPlayerProperties;

        @Override
        public void onStreamDownloadProgressChanged(int i, Download download) {
            EventBus.getDefault().post(new DownloadProgressDataClass(i, download));
            // Each progress tick pushes the stop deadline back, so a download that keeps reporting
            // progress keeps the service alive.
            updateServiceTimeoutHandler();
            Log.d(TAG, "DTD: onStreamDownloadProgressChanged: " + download);
        }

        @Override
        public void onStreamDownloadFinished(int i, Download download) {
            EventBus.getDefault().post(new DownloadStreamFinishedDataClass(i, download));
            Log.d(TAG, "DTD: Pending downloads: " + download);

            // We do not stop the service here
            // We wait with some delay to see if there is more to be downloaded...
            updateServiceTimeoutHandler();
        }

        @Override
        public boolean onStreamDownloadOfflineKeyRequest(DownloadIntentAdapter.ExtendedContentData extendedContentData, File file, String s) {

            // Builds a player fragment from the properties of this download's start intent just to
            // fetch offline keys. The result is posted and also returned.
            FoMediaPlayerFragment activeFragment = FoMediaPlayerFragment.newInstance(mProperties);

            boolean success = false;

            // A player fragment that does not support downloading leaves success false, and that
            // false result is still posted and returned.
            if (activeFragment instanceof FoMediaPlayerDownloader) {
                success = ((FoMediaPlayerDownloader) activeFragment).preFetchOfflineKeys(extendedContentData, file, s);
            } else {
                Log.e(TAG, "DTD: Player does not implement the FoMediaPlayerDownloader interface. Cannot provision asset");
            }

            Log.d(TAG, "DTD: onStreamDownloadOfflineKeyRequest" + "");
            // Posted whether or not key fetching succeeded, so listeners always learn the outcome.
            EventBus.getDefault().post(new DownloadStreamFinishedKeyRequestDataClass(success));

            return success;
        }

        @Override
        public void onStreamDownloadDeleted(Download download) {

            Log.d(TAG, "DTD: onStreamDownloadDeleted");

            // We do not stop the service here
            // We wait with some delay to see if there is more to be downloaded...
            updateServiceTimeoutHandler();
        }

        private void updateServiceTimeoutHandler() {

            // Clearing all callbacks first ensures at most one stop runnable is pending. For
            // example, with active downloads, an event at 0 s schedules a stop at 120 s. Another
            // event at 30 s moves it to 150 s. If the queue empties and a finish event arrives at
            // 200 s, the service stops at 215 s.
            mHandler.removeCallbacksAndMessages(null);

            // While downloading, keep the download service for 2 minutes
            if (!mDtdService.hasActiveDownload()) {
                Log.d(TAG, "DTD: Got NO active download in queue");
                // Let's remove the service after no downloads for 15 seconds
                mHandler.postDelayed(() -> {
                    Log.d(TAG, "DTD: Stopping download service after 15 seconds");
                    stopSelf();
                }, 15 * 1000);
            } else {
                Log.d(TAG, "DTD: Got active downloads in queue");
                // Let's remove the service after 2 minutes
                mHandler.postDelayed(() -> {
                    Log.d(TAG, "DTD: Stopping download service after 2 * 60 seconds");
                    stopSelf();
                }, 2 * 60 * 1000);
            }

        }
    }

}
