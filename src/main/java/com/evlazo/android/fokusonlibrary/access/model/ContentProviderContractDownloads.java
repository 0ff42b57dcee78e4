/*
 * Defines the SQLite "downloads" table and its content URI for the app's content provider. Column
 * names are string constants. One CREATE statement builds the first schema, and sixteen ALTER
 * statements add the later columns one at a time. A fully qualified projection selects every
 * column.
 */
package com.evlazo.android.fokusonlibrary.access.model;

import android.net.Uri;
import android.provider.BaseColumns;

import com.evlazo.android.fokusonlibrary.access.contentprovider.FokusOnContentProvider;

/**
 * BaseColumns supplies _ID, whose value "_id" matches the primary key column in TABLE_CREATE and
 * the first projection entry.
 */
public class ContentProviderContractDownloads implements BaseColumns {
    
    public static final String PATH = "downloads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + FokusOnContentProvider.AUTHORITY + "/" + PATH);
    
    /**
     * Both PATH and TABLE_NAME are "downloads", but they are separate constants, so changing one
     * does not change the other.
     */
    public static final String TABLE_NAME = "downloads";
    
    /**
     * Each constant is both the column name in the SQL below and the name used in the projection;
     * renaming one changes the schema those statements produce.
     */
    public static final String ASSET_LOCAL_PATH = "assetLocalPath";
    public static final String DOWNLOAD_PROGRESS = "downloadProgress";
    public static final String DOWNLOAD_STATUS = "downloadStatus";
    public static final String DURATION = "duration";
    public static final String EXPIRES = "expires";
    public static final String IMAGE_ASSET_LOCAL_PATH = "imageAssetLocalPath";
    public static final String IMAGE_ASSET_URL = "imageAssetUrl";
    public static final String IMAGE_URL = "imageUrl";
    public static final String LAST_POSITION = "lastPosition";
    public static final String DOWNLOADS_ID = "downloads_id";
    public static final String IMAGE_ID = "imageId";
    public static final String LASTVIEWED = "lastViewed";
    public static final String METADATA = "metadata";
    public static final String ORIGIN_URL = "originUrl";
    public static final String SIZE = "size";
    public static final String TITLE = "title";
    public static final String UUID = "uuid";
    public static final String EXTENSION = "extension";
    public static final String FILENAME = "filename";
    public static final String DRM_TOKEN = "drmToken";
    public static final String SUMMARY = "summary";
    public static final String TYPE = "type";
    public static final String PREFERRED_VIDEO_BITRATE = "preferredVideoBitrate";
    public static final String PREFERRED_AUDIO_BITRATE = "preferredAudioBitrate";
    public static final String FOLDER = "folder";
    public static final String IO_TIMEOUT_TIMESTAMP = "ioTimeoutTimestamp";
    public static final String DOWNLOAD_HANDLER_TYPE = "downloadHandlerType";
    public static final String ASSET_URL = "assetUrl";
    public static final String GROUP_ID = "groupId";
    public static final String NUMBER_OF_PLAYBACKS_LEFT = "numberOfPlaybacksLeft";
    public static final String PLAYBACK_EXPIRY = "playbackExpiry";
    public static final String FIRST_PLAYBACK_TIMESTAMP = "firstPlaybackTimestamp";
    public static final String VALIDITY_AFTER_FIRST_PLAYBACK = "validityAfterFirstPlayback";
    public static final String COVER_ORIENTATION = "coverOrientation";
    
    /**
     * Creates _id plus 18 of the 34 named columns; the other 16 exist only after the ALTER
     * statements run. SQLite gives VARCHAR(250) text affinity and does not enforce the length.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ASSET_LOCAL_PATH + " VARCHAR(250), " + DOWNLOAD_PROGRESS + " INTEGER, " + DOWNLOAD_STATUS + " INTEGER, "
            + DURATION + " INTEGER, " + EXPIRES + " INTEGER, " + DOWNLOADS_ID + " VARCHAR(250), " 
            + IMAGE_ID + " VARCHAR(250), " + IMAGE_ASSET_LOCAL_PATH + " VARCHAR(250), " + IMAGE_URL + " VARCHAR(250), "
            + IMAGE_ASSET_URL + " VARCHAR(250), " + LAST_POSITION + " INTEGER, " + LASTVIEWED + " INTEGER, "
            + METADATA + " VARCHAR(250), " + ORIGIN_URL + " VARCHAR(250), " + SIZE + " INTEGER, " + TITLE + " VARCHAR(250), "
            + UUID + " VARCHAR(250), " + TYPE + " VARCHAR(250));";
    
    /**
     * Each ALTER adds exactly one column. A table made by TABLE_CREATE needs all sixteen applied
     * before PROJECTION can be queried, and SQLite rejects running any of them twice with a
     * duplicate column error.
     */
    public static final String TABLE_ALTER1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + EXTENSION + " VARCHAR(250)";
    public static final String TABLE_ALTER2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FILENAME + " VARCHAR(250)";
    public static final String TABLE_ALTER3 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + SUMMARY + " VARCHAR(250)";
    public static final String TABLE_ALTER4 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DRM_TOKEN + " VARCHAR(250)";
    public static final String TABLE_ALTER5 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PREFERRED_VIDEO_BITRATE + " INTEGER";
    public static final String TABLE_ALTER6 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PREFERRED_AUDIO_BITRATE + " INTEGER";
    public static final String TABLE_ALTER7 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FOLDER + " VARCHAR(250)";
    public static final String TABLE_ALTER8 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IO_TIMEOUT_TIMESTAMP + " INTEGER";
    public static final String TABLE_ALTER9 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DOWNLOAD_HANDLER_TYPE + " VARCHAR(250)";
    public static final String TABLE_ALTER10 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ASSET_URL + " VARCHAR(250)";
    public static final String TABLE_ALTER11 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + GROUP_ID + " VARCHAR(250)";
    public static final String TABLE_ALTER12 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + NUMBER_OF_PLAYBACKS_LEFT + " INTEGER";
    public static final String TABLE_ALTER13 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PLAYBACK_EXPIRY + " INTEGER";
    public static final String TABLE_ALTER14 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FIRST_PLAYBACK_TIMESTAMP + " INTEGER";
    public static final String TABLE_ALTER15 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VALIDITY_AFTER_FIRST_PLAYBACK + " INTEGER";
    /**
     * The last ALTER adds COVER_ORIENTATION. Together, TABLE_CREATE and the sixteen ALTERs cover
     * each of the 34 column constants exactly once.
     */
    public static final String TABLE_ALTER16 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COVER_ORIENTATION + " INTEGER";
    
    /**
     * Has 35 entries: _id first, then all 34 columns, each prefixed with "downloads." so names
     * stay unambiguous if the query joins another table. The order differs from the creation
     * order: COVER_ORIENTATION is last at index 34, and TYPE sits at index 22.
     */
    public static final String[] PROJECTION = new String[] { TABLE_NAME + "._id",
        TABLE_NAME + "." + DOWNLOADS_ID, TABLE_NAME + "." + ASSET_LOCAL_PATH, TABLE_NAME + "." + DOWNLOAD_PROGRESS,
        TABLE_NAME + "." + DOWNLOAD_STATUS, TABLE_NAME + "." + DURATION, TABLE_NAME + "." + EXPIRES,
        TABLE_NAME + "." + IMAGE_ASSET_LOCAL_PATH, TABLE_NAME + "." + IMAGE_ASSET_URL, TABLE_NAME + "." + IMAGE_URL,
        TABLE_NAME + "." + LAST_POSITION, TABLE_NAME + "." + IMAGE_ID, TABLE_NAME + "." + LASTVIEWED,
        TABLE_NAME + "." + METADATA, TABLE_NAME + "." + ORIGIN_URL, TABLE_NAME + "." + SIZE, TABLE_NAME + "." + TITLE,
        TABLE_NAME + "." + UUID, TABLE_NAME + "." + EXTENSION, TABLE_NAME + "." + FILENAME, TABLE_NAME + "." + DRM_TOKEN, 
        TABLE_NAME + "." + SUMMARY, TABLE_NAME + "." + TYPE, TABLE_NAME + "." + PREFERRED_VIDEO_BITRATE,
        TABLE_NAME + "." + PREFERRED_AUDIO_BITRATE, TABLE_NAME + "." + FOLDER, TABLE_NAME + "." + IO_TIMEOUT_TIMESTAMP,
        TABLE_NAME + "." + DOWNLOAD_HANDLER_TYPE, TABLE_NAME + "." + ASSET_URL, TABLE_NAME + "." + GROUP_ID,
        TABLE_NAME + "." + NUMBER_OF_PLAYBACKS_LEFT, TABLE_NAME + "." + PLAYBACK_EXPIRY, TABLE_NAME + "." + FIRST_PLAYBACK_TIMESTAMP, 
        TABLE_NAME + "." + VALIDITY_AFTER_FIRST_PLAYBACK, TABLE_NAME + "." + COVER_ORIENTATION };
}
