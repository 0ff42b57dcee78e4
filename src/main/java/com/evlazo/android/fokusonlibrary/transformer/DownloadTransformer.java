/*
 * Converts Download objects to and from three forms: a JSON string or JSONObject, a database
 * Cursor row, and ContentValues for inserts or updates. The JSON methods use the key constants
 * below. The cursor and ContentValues methods use literal column names that mostly match those
 * keys but differ for the expiry and id fields. On failure, JSON parsing logs and returns null,
 * JSON serializing returns an empty object, and cursor reading returns null when no row is
 * available. downloadToContentValue writes exactly the columns cursorToDownload reads, so a stored
 * row reads back with every field filled.
 */
package com.evlazo.android.fokusonlibrary.transformer;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.model.Download;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTransformer {

    private static final String TAG = DownloadTransformer.class.getSimpleName();

    /**
     * JSON keys shared by jsonStringToDownload and downloadToJsonObject; in the database, the
     * EXPIRE and ID values live in the columns "expires" and "downloads_id" instead.
     */
    private static final String DURATION = "duration";
    private static final String UUID = "uuid";
    private static final String METADATA = "metadata";
    private static final String TITLE = "title";
    private static final String TYPE = "type";
    private static final String ORIGINURL = "originUrl";
    private static final String EXPIRE = "expire";
    private static final String ASSET_LOCAL_PATH = "assetLocalPath";
    private static final String ASSET_URL = "assetUrl";
    private static final String DOWNLOAD_PROGRESS = "downloadProgress";
    private static final String DOWNLOAD_STATUS = "downloadStatus";
    private static final String ID = "id";
    private static final String LAST_POSITION = "lastPosition";
    private static final String LAST_VIEWED = "lastViewed";
    private static final String SIZE = "size";
    private static final String DRM_TOKEN = "drmToken";
    private static final String SUMMARY = "summary";
    private static final String PREFERRED_VIDEO_BITRATE = "preferredVideoBitrate";
    private static final String PREFERRED_AUDIO_BITRATE = "preferredAudioBitrate";
    private static final String FOLDER = "folder";
    private static final String IO_TIMEOUT_TIMESTAMP = "ioTimeoutTimestamp";
    private static final String DOWNLOAD_HANDLER_TYPE = "downloadHandlerType";
    private static final String NUMBER_OF_PLAYBACKS_LEFT = "numberOfPlaybacksLeft";
    private static final String PLAYBACK_EXPIRY = "playbackExpiry";
    private static final String GROUP_ID = "groupId";
    private static final String FIRST_PLAYBACK_TIMESTAMP = "firstPlaybackTimestamp";
    private static final String VALIDITY_AFTER_FIRST_PLAYBACK = "validityAfterFirstPlayback";
    private static final String COVER_ORIENTATION = "coverOrientation";


    /**
     * Parse a JSON string into a download object
     */
    public Download jsonStringToDownload(String json) {
        // The Download is created before parsing, so optional fields absent from the JSON keep the
        // values a new Download starts with.
        Download download = new Download();
        try {
            // A malformed string makes this constructor throw JSONException, which the catch below
            // turns into a null result.
            JSONObject jsonDownload = new JSONObject(json);

            // These five keys are required. getLong and getString throw JSONException when a key
            // is missing or cannot be coerced, so a JSON object without "title" yields null rather
            // than a partly filled Download.
            download.setDuration(jsonDownload.getLong(DURATION));
            download.setUuid(jsonDownload.getString(UUID));
            download.setMetadata(jsonDownload.getString(METADATA));
            download.setTitle(jsonDownload.getString(TITLE));
            download.setType(jsonDownload.getString(TYPE));

            // Each remaining key is optional and read only if present, so
            // {"duration":0,"uuid":"a","metadata":"{}","title":"t","type":"v"} parses with every
            // other field left unset. A key that is present but holds a value of the wrong type
            // still throws, and the whole result becomes null.
            if (jsonDownload.has(ORIGINURL)) download.setOriginUrl(jsonDownload.getString(ORIGINURL));
            if (jsonDownload.has(EXPIRE)) download.setExpire(jsonDownload.getLong(EXPIRE));
            if (jsonDownload.has(ASSET_LOCAL_PATH)) download.setAssetLocalPath(jsonDownload.getString(ASSET_LOCAL_PATH));
            if (jsonDownload.has(ASSET_URL)) download.setAssetUrl(jsonDownload.getString(ASSET_URL));
            if (jsonDownload.has(DOWNLOAD_PROGRESS)) download.setDownloadProgress(jsonDownload.getInt(DOWNLOAD_PROGRESS));
            if (jsonDownload.has(DOWNLOAD_STATUS)) download.setDownloadStatus(jsonDownload.getInt(DOWNLOAD_STATUS));
            if (jsonDownload.has(ID)) download.setId(jsonDownload.getString(ID));
            if (jsonDownload.has(LAST_POSITION)) download.setLastPosition(jsonDownload.getLong(LAST_POSITION));
            if (jsonDownload.has(LAST_VIEWED)) download.setLastViewed(jsonDownload.getLong(LAST_VIEWED));
            if (jsonDownload.has(SIZE)) download.setSize(jsonDownload.getLong(SIZE));
            if (jsonDownload.has(DRM_TOKEN)) download.setDrmToken(jsonDownload.getString(DRM_TOKEN));
            if (jsonDownload.has(SUMMARY)) download.setSummary(jsonDownload.getString(SUMMARY));
            if (jsonDownload.has(PREFERRED_VIDEO_BITRATE)) download.setPreferredVideoBitrate(jsonDownload.getInt(PREFERRED_VIDEO_BITRATE));
            if (jsonDownload.has(PREFERRED_AUDIO_BITRATE)) download.setPreferredAudioBitrate(jsonDownload.getInt(PREFERRED_AUDIO_BITRATE));
            if (jsonDownload.has(FOLDER)) download.setFolder(jsonDownload.getString(FOLDER));
            if (jsonDownload.has(IO_TIMEOUT_TIMESTAMP)) download.setIoTimeoutTimestamp(jsonDownload.getLong(IO_TIMEOUT_TIMESTAMP));
            if (jsonDownload.has(DOWNLOAD_HANDLER_TYPE)) download.setDownloadHandlerType(jsonDownload.getString(DOWNLOAD_HANDLER_TYPE));
            if (jsonDownload.has(NUMBER_OF_PLAYBACKS_LEFT)) download.setNumberOfPlaybacksLeft(jsonDownload.getInt(NUMBER_OF_PLAYBACKS_LEFT));
            if (jsonDownload.has(PLAYBACK_EXPIRY)) download.setPlaybackExpiry(jsonDownload.getLong(PLAYBACK_EXPIRY));
            if (jsonDownload.has(GROUP_ID)) download.setGroupId(jsonDownload.getString(GROUP_ID));

            if (jsonDownload.has(FIRST_PLAYBACK_TIMESTAMP))
                download.setFirstPlaybackTimestamp(jsonDownload.getLong(FIRST_PLAYBACK_TIMESTAMP));
            if (jsonDownload.has(VALIDITY_AFTER_FIRST_PLAYBACK))
                download.setValidityAfterFirstPlayback(jsonDownload.getLong(VALIDITY_AFTER_FIRST_PLAYBACK));

            if (jsonDownload.has(COVER_ORIENTATION))
                download.setCoverOrientation(jsonDownload.getString(COVER_ORIENTATION));

        } catch (JSONException e) {
            // Any parse failure, including a missing required key, is logged and gives null, so
            // callers must check the result.
            Log.e(TAG, "JSONException", e);
            return null;
        }

        return download;
    }


    public JSONObject downloadToJsonObject(Download download) {
        JSONObject jsonDownload = new JSONObject();

        // A null download skips straight to the empty-object return at the end.
        if (download != null) {
            try {
                // Metadata is held as a string but written as a nested JSON object. If that string
                // is not valid JSON, this constructor throws, and the whole result becomes an
                // empty object rather than one that lacks only metadata.
                JSONObject jsonMetaData = new JSONObject(download.getMetadata());

                jsonDownload.put(DURATION, download.getDuration());
                jsonDownload.put(UUID, download.getUuid());
                jsonDownload.put(METADATA, jsonMetaData);
                jsonDownload.put(TITLE, download.getTitle());
                jsonDownload.put(TYPE, download.getType());
                // Optional fields are written unconditionally here, whereas jsonStringToDownload
                // guards each of their reads with has().
                jsonDownload.put(ORIGINURL, download.getOriginUrl());
                jsonDownload.put(EXPIRE, download.getExpire());
                jsonDownload.put(ASSET_LOCAL_PATH, download.getAssetLocalPath());
                jsonDownload.put(ASSET_URL, download.getAssetUrl());
                jsonDownload.put(DOWNLOAD_PROGRESS, download.getDownloadProgress());
                jsonDownload.put(DOWNLOAD_STATUS, download.getDownloadStatus());
                jsonDownload.put(ID, download.getId());
                jsonDownload.put(LAST_POSITION, download.getLastPosition());
                jsonDownload.put(LAST_VIEWED, download.getLastViewed());
                jsonDownload.put(SIZE, download.getSize());
                jsonDownload.put(ASSET_URL, download.getAssetUrl());
                jsonDownload.put(DRM_TOKEN, download.getDrmToken());
                jsonDownload.put(SUMMARY, download.getSummary());
                jsonDownload.put(PREFERRED_AUDIO_BITRATE, download.getPreferredAudioBitrate());
                jsonDownload.put(PREFERRED_VIDEO_BITRATE, download.getPreferredVideoBitrate());
                jsonDownload.put(FOLDER, download.getFolder());
                jsonDownload.put(IO_TIMEOUT_TIMESTAMP, download.getIoTimeoutTimestamp());
                jsonDownload.put(DOWNLOAD_HANDLER_TYPE, download.getDownloadHandlerType());
                jsonDownload.put(GROUP_ID, download.getGroupId());
                jsonDownload.put(NUMBER_OF_PLAYBACKS_LEFT, download.getNumberOfPlaybacksLeft());
                jsonDownload.put(PLAYBACK_EXPIRY, download.getPlaybackExpiry());
                jsonDownload.put(FIRST_PLAYBACK_TIMESTAMP,download.getFirstPlaybackTimestamp());
                jsonDownload.put(VALIDITY_AFTER_FIRST_PLAYBACK, download.getValidityAfterFirstPlayback());

                jsonDownload.put(COVER_ORIENTATION, download.getCoverOrientation());

                return jsonDownload;
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }

        // Reached only after a null download or a JSONException. A fresh empty object is returned
        // in both cases, so this method never returns null.
        return new JSONObject();
    }

    /**
     * Parse a cursor object and converts it to a download object
     */
    public Download cursorToDownload(Cursor cursor) {

        // The cursor is read at its current position and never moved, so the caller must place it
        // on a row first, e.g. with moveToFirst. A null cursor, or one past its last row (an empty
        // result included), gives null.
        if (cursor != null && !cursor.isAfterLast()) {
            Download download = new Download();

            // Each column is found by name through getColumnIndex, so the projection used for the
            // query must include all of the columns read here.
            download.setAssetLocalPath(cursor.getString(cursor.getColumnIndex("assetLocalPath")));
            download.setAssetUrl(cursor.getString(cursor.getColumnIndex("assetUrl")));
            download.setDownloadProgress(cursor.getInt(cursor.getColumnIndex("downloadProgress")));
            download.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("downloadStatus")));
            download.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            // The database column is "expires", while the JSON key is "expire".
            download.setExpire(cursor.getLong(cursor.getColumnIndex("expires")));
            // The Download id comes from the "downloads_id" column, not from one named "id".
            download.setId(cursor.getString(cursor.getColumnIndex("downloads_id")));
            download.setLastPosition(cursor.getLong(cursor.getColumnIndex("lastPosition")));
            download.setLastViewed(cursor.getLong(cursor.getColumnIndex("lastViewed")));
            download.setMetadata(cursor.getString(cursor.getColumnIndex("metadata")));
            download.setOriginUrl(cursor.getString(cursor.getColumnIndex("originUrl")));
            download.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            download.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            download.setType(cursor.getString(cursor.getColumnIndex("type")));
            download.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
            download.setDrmToken(cursor.getString(cursor.getColumnIndex("drmToken")));
            download.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
            download.setPreferredAudioBitrate(cursor.getInt(cursor.getColumnIndex("preferredAudioBitrate")));
            download.setPreferredVideoBitrate(cursor.getInt(cursor.getColumnIndex("preferredVideoBitrate")));
            download.setFolder(cursor.getString(cursor.getColumnIndex("folder")));
            download.setIoTimeoutTimestamp(cursor.getLong(cursor.getColumnIndex("ioTimeoutTimestamp")));
            download.setDownloadHandlerType(cursor.getString(cursor.getColumnIndex("downloadHandlerType")));
            download.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
            download.setNumberOfPlaybacksLeft(cursor.getInt(cursor.getColumnIndex("numberOfPlaybacksLeft")));
            download.setPlaybackExpiry(cursor.getLong(cursor.getColumnIndex("playbackExpiry")));

            download.setValidityAfterFirstPlayback(cursor.getLong(cursor.getColumnIndex("validityAfterFirstPlayback")));
            download.setFirstPlaybackTimestamp(cursor.getLong(cursor.getColumnIndex("firstPlaybackTimestamp")));
            download.setValidityAfterFirstPlayback(cursor.getLong(cursor.getColumnIndex("validityAfterFirstPlayback")));

            download.setCoverOrientation(cursor.getString(cursor.getColumnIndex("coverOrientation")));

            return download;
        } else {
            return null;
        }
    }


    /**
     * Parses a download object to a database content value object
     */
    public ContentValues downloadToContentValue(Download currentdownload) {
        // Every field is copied, so the result suits an insert or an update that overwrites the
        // whole row; currentdownload must not be null. The column names match those
        // cursorToDownload reads, "expires" and "downloads_id" included.
        ContentValues contentValues = new ContentValues();

        contentValues.put("assetLocalPath", currentdownload.getAssetLocalPath());
        contentValues.put("assetUrl", currentdownload.getAssetUrl());
        contentValues.put("downloadProgress", currentdownload.getDownloadProgress());
        contentValues.put("downloadStatus", currentdownload.getDownloadStatus());
        contentValues.put("downloads_id", currentdownload.getId());
        contentValues.put("duration", currentdownload.getDuration());
        contentValues.put("expires", currentdownload.getExpire());
        contentValues.put("lastPosition", currentdownload.getLastPosition());
        contentValues.put("lastViewed", currentdownload.getLastViewed());
        contentValues.put("metadata", currentdownload.getMetadata());
        contentValues.put("originUrl", currentdownload.getOriginUrl());
        contentValues.put("size", currentdownload.getSize());
        contentValues.put("title", currentdownload.getTitle());
        contentValues.put("type", currentdownload.getType());
        contentValues.put("uuid", currentdownload.getUuid());
        contentValues.put("summary", currentdownload.getSummary());
        contentValues.put("drmToken", currentdownload.getDrmToken());
        contentValues.put("preferredVideoBitrate", currentdownload.getPreferredVideoBitrate());
        contentValues.put("preferredAudioBitrate", currentdownload.getPreferredAudioBitrate());
        contentValues.put("folder", currentdownload.getFolder());
        contentValues.put("ioTimeoutTimestamp", currentdownload.getIoTimeoutTimestamp());
        contentValues.put("downloadHandlerType", currentdownload.getDownloadHandlerType());
        contentValues.put("groupId", currentdownload.getGroupId());
        contentValues.put("numberOfPlaybacksLeft", currentdownload.getNumberOfPlaybacksLeft());
        contentValues.put("playbackExpiry", currentdownload.getPlaybackExpiry());

        contentValues.put("firstPlaybackTimestamp", currentdownload.getFirstPlaybackTimestamp());
        contentValues.put("validityAfterFirstPlayback", currentdownload.getValidityAfterFirstPlayback());

        contentValues.put("coverOrientation",currentdownload.getCoverOrientation());

        return contentValues;
    }

    /**
     * Builds only four columns. Passed to an update, only lastPosition, lastViewed, expires and
     * title change, while download progress, status and all other columns keep their stored
     * values.
     */
    public ContentValues downloadToContentValues(long lastPosition, long lastViewed, long expire, String title) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("lastPosition", lastPosition);
        contentValues.put("lastViewed", lastViewed);
        contentValues.put("expires", expire);
        contentValues.put("title", title);

        return contentValues;
    }
}
