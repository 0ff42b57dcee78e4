/*
 * Reads, writes and deletes download records through the ContentResolver at the downloads content
 * URI, with DownloadTransformer turning cursor rows into Download objects and Download data into
 * ContentValues. Rows are matched by their uuid column, so updates and deletes affect every row
 * with that uuid. removeInvalidDownloads reads every row and calls deleteDownload for each one
 * that has expired, failed or timed out. Only database rows are touched; no method here deletes
 * files.
 */
package com.evlazo.android.fokusonlibrary.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractDownloads;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.DownloadStatus;
import com.evlazo.android.fokusonlibrary.transformer.DownloadTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes queries in the database.
 */

public class DownloadDbService {

    private static final String TAG = "DownloadDbService";

    private Context mContext;
    private DownloadTransformer mDownloadTransformer;

    public DownloadDbService(final Context context) {
        this.mContext = context;
        mDownloadTransformer = new DownloadTransformer();
    }

    public void removeInvalidDownloads() {

        final Cursor cursor = mContext.getContentResolver().query(ContentProviderContractDownloads.CONTENT_URI, ContentProviderContractDownloads.PROJECTION, null, null, null);

        // Any exception while reading or deleting ends the scan at that row and is only logged;
        // because the catch swallows it, control still reaches the close below.
        try {
            while (cursor.moveToNext()) {

                Download download = mDownloadTransformer.cursorToDownload(cursor);

                // Expired, in download status 10 or 11, or past the IO timeout
                if (download.getExpire() < System.currentTimeMillis() ||
                        download.getDownloadStatus() == DownloadStatus.DOWNLOAD_STATUS_FAILED_UNKNOWN ||
                        download.getDownloadStatus() == DownloadStatus.DOWNLOAD_STATUS_FAILED_INSUFFICIENT_STORAGE ||
                        download.getIoTimeoutTimestamp() < System.currentTimeMillis()) {

                    // The tests are ORed, so one is enough: a row whose expiry is an hour away but
                    // whose IO timeout passed a minute ago is deleted, and a row with either
                    // timestamp at 0 is always older than the current time and deleted too.
                    deleteDownload(download);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Could not delete invalid files", e);
        }

        cursor.close();
    }

    public List<Download> getDownloads() {
        final Cursor cursor = mContext.getContentResolver().query(ContentProviderContractDownloads.CONTENT_URI, ContentProviderContractDownloads.PROJECTION, null, null, null);

        //Transform cursor to list
        List<Download> downloadList = new ArrayList<>();
        // Reads every row in cursor order into a new list; an empty table gives an empty list.
        while (cursor.moveToNext()) {
            downloadList.add(mDownloadTransformer.cursorToDownload(cursor));
        }

        cursor.close();

        return downloadList;
    }


    public List<Download> getDownloadsByUuid(String uuid) {
        String selectionArgs[] = new String[]{uuid + ""};
        // The uuid is bound as a selection argument rather than joined into the where clause, so
        // its text is matched literally.
        final Cursor cursor = mContext.getContentResolver().query(ContentProviderContractDownloads.CONTENT_URI, ContentProviderContractDownloads.PROJECTION, "uuid=?", selectionArgs, null);

        //Transform cursor to list
        List<Download> downloadList = new ArrayList<>();
        while (cursor.moveToNext()) {
            downloadList.add(mDownloadTransformer.cursorToDownload(cursor));
        }

        cursor.close();

        return downloadList;
    }


    /**
     * Returns the number of rows removed, 0 when no row has that uuid.
     */
    public int deleteDownload(Download download) {
        String selectionArgs[] = new String[]{download.getUuid() + ""};
        return mContext.getContentResolver().delete(ContentProviderContractDownloads.CONTENT_URI, "uuid=?", selectionArgs);
    }


    /**
     * Writes every field the transformer maps from the Download into the rows with its uuid and
     * returns the count of updated rows.
     */
    public long updateDownload(Download download) {
        ContentValues values = mDownloadTransformer.downloadToContentValue(download);
        String selectionArgs[] = new String[]{download.getUuid()};
        return mContext.getContentResolver().update(ContentProviderContractDownloads.CONTENT_URI, values, "uuid=?", selectionArgs);
    }


    public long updateDownload(String uuid, long lastPosition, long lastViewed, long expires, String title) {
        // Builds values only from these four arguments instead of from a whole Download.
        ContentValues values = mDownloadTransformer.downloadToContentValues(lastPosition, lastViewed, expires, title);
        String selectionArgs[] = new String[]{uuid};
        return mContext.getContentResolver().update(ContentProviderContractDownloads.CONTENT_URI, values, "uuid=?", selectionArgs);
    }


    public Download insertDownload(Download download) {
        ContentValues values = mDownloadTransformer.downloadToContentValue(download);
        // The URI returned by insert is dropped; the caller gets back the same Download object it
        // passed in.
        mContext.getContentResolver().insert(ContentProviderContractDownloads.CONTENT_URI, values);
        return download;
    }

    /**
     * Remove downloads from the database, ignoring the
     * files on disk
     * @return The number of rows deleted
     */
    public int deleteAllDownloads() {
        // A null selection matches every row at the URI, so the whole table is emptied.
        return mContext.getContentResolver().delete(ContentProviderContractDownloads.CONTENT_URI, null, null);
    }
}
