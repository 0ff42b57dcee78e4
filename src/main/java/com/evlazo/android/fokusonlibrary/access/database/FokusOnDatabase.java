/*
 * Manages the SQLite file fokuson.db through SQLiteOpenHelper. The helper calls onCreate when the
 * file has no schema, and onUpgrade when the stored version is below DB_VERSION_CODE. onCreate
 * builds the current tables (setting, user, systemproperties, downloads, notifications) by
 * replaying the column additions that onUpgrade applies step by step. A fresh install and an
 * upgraded one therefore end with the same columns, in the same order and with the same defaults.
 * onUpgrade also runs two data steps: it rewrites downloads rows, and for two specific package
 * names it deletes a leftover file from the app data directory.
 */
package com.evlazo.android.fokusonlibrary.access.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evlazo.android.fokusonlibrary.access.model.ContentProviderContractDownloads;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.transformer.DownloadTransformer;

import java.io.File;
import java.util.ArrayList;

public class FokusOnDatabase extends SQLiteOpenHelper  {

    private static final String TAG = "FokusOnDatabase";
    /**
     * SQLiteOpenHelper stores this number in the database file. A schema change needs three
     * things: this number raised, a matching statement in onCreate, and a new oldVersion < N block
     * in onUpgrade. If either statement is left out, fresh installs or upgraded installs end up
     * without the column.
     */
    private static final int DB_VERSION_CODE = 56;
    private static final String DB_NAME = "fokuson.db";
    /**
     * Kept only for migrateViewRightFile, which needs the package name, the PackageManager and the
     * data directory while onUpgrade runs.
     */
    private Context mContext;

    public FokusOnDatabase(Context context){

        // A null factory means the default cursor factory. Nothing is opened here.
        // SQLiteOpenHelper opens the file, and runs onCreate or onUpgrade, on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION_CODE);

        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(TAG, "onCreate!");

        // Base columns of setting. Every later setting column is appended below with ALTER TABLE
        // rather than written into this statement, so the two paths keep the same column order.
        String sqlSetting = "CREATE TABLE setting ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "first_run INTEGER, "+
                "active_userid INTEGER, "+
                "appversion VARCHAR(250), "+
                "drm_cas_url VARCHAR(250), "+
                "drm_cas_id VARCHAR(250), "+
                "fo_player_version VARCHAR(250), "+
                "mac_address VARCHAR(250), "+
                "drm_cas_port INTEGER, "+
                "autologin INTEGER, "+
                "portal_client_URL VARCHAR(250) "+
                ");";

        // The user statement that follows already holds every user column that onUpgrade adds, in
        // the same order and with the same defaults (show_fair_warning 1, age_rating 0).
        db.execSQL(sqlSetting);

        // user, with the columns onUpgrade adds (V19, V21, V22, V25, V26, V40)
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, username VARCHAR(250), "
                + "password VARCHAR(250), customerno VARCHAR(250), show_fair_warning INTEGER DEFAULT 1, "
                + "device_id INTEGER, access_key INTEGER, preferred_subtitles VARCHAR, age_rating INTEGER DEFAULT 0, "
                + "profile_id INTEGER, custom_support_email VARCHAR, custom_url_logo VARCHAR, "
                + "custom_support_url_page VARCHAR, custom_support_phone VARCHAR)");

        //V5
        String sqlAlterSetting = "ALTER TABLE setting"
                + " ADD COLUMN "
                + "force_native_rendering INTEGER"
                + " DEFAULT 0";

        // Setting columns are appended in the same order onUpgrade adds them: 5, 14, 20, 23, 37,
        // 38, 39, 41, 43, 45, 48. A new setting column goes after the last one here, and also into
        // its own onUpgrade block.
        db.execSQL(sqlAlterSetting);

        //V14
        String sqlAlterSetting014 = "ALTER TABLE setting"
                + " ADD COLUMN "
                + "show_player_streaming_info INTEGER"
                + " DEFAULT 0";

        db.execSQL(sqlAlterSetting014);

        //V20
        String sqlAlterSetting20 = "ALTER TABLE setting"
                + " ADD COLUMN "
                + "fokuson_version INTEGER"
                + " DEFAULT 0";

        db.execSQL(sqlAlterSetting20);

        //V23
        String sqlAlterSetting23 = "ALTER TABLE setting"
                + " ADD COLUMN "
                + "rendering_method VARCHAR(250)";

        db.execSQL(sqlAlterSetting23);

        //V37
        String sqlAlterSetting37 = "ALTER TABLE setting"
                + " ADD COLUMN "
                + "portal_client_subpage VARCHAR(250)";

        db.execSQL(sqlAlterSetting37);

        //V38
        String sqlAlterSetting38 = "ALTER TABLE setting"
                + " ADD COLUMN "
                + "decoder_video INTEGER"
                + " DEFAULT 0";

        // Video and audio decoder columns both default to 0, so existing reads of either get 0
        // rather than NULL.
        db.execSQL(sqlAlterSetting38);

        //V38
        String sqlAlterSetting38_2 = "ALTER TABLE setting"
                + " ADD COLUMN "
                + "decoder_audio INTEGER"
                + " DEFAULT 0";

        db.execSQL(sqlAlterSetting38_2);

        //V39
        db.execSQL("ALTER TABLE setting"
                + " ADD COLUMN "
                + "redirect_router_url VARCHAR"
        );

        //V41
        db.execSQL("ALTER TABLE setting"
                + " ADD COLUMN "
                + "portal_client_url_modified INTEGER DEFAULT 0"
        );

        //V43
        db.execSQL("ALTER TABLE setting"
                + " ADD COLUMN "
                + "settings_modified INTEGER DEFAULT 0"
        );

        //V45
        db.execSQL("ALTER TABLE setting"
                + " ADD COLUMN "
                + "chromecast_id VARCHAR"
        );

        // V 23
        String sqlSystemProperty = "CREATE TABLE IF NOT EXISTS systemproperties ("+
            "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
            "property_key VARCHAR, "+
            "property_value VARCHAR, "+
            "sort_order INTEGER"+
            ")";

        // This is the only CREATE TABLE here using IF NOT EXISTS. No column is ever added to
        // systemproperties later, so this one statement is its whole schema on both paths.
        db.execSQL(sqlSystemProperty);


        //V48
        db.execSQL("ALTER TABLE setting"
                + " ADD COLUMN "
                + "native_ui_language VARCHAR"
        );

        // V 42
        db.execSQL("CREATE TABLE downloads ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "assetLocalPath VARCHAR(250), " +
                "downloadProgress INTEGER, " +
                "downloadStatus INTEGER, " +
                "duration INTEGER, " +
                "expires INTEGER, " +
                "downloads_id VARCHAR(250), " +
                "imageId VARCHAR(250), " +
                "imageAssetLocalPath VARCHAR(250), " +
                "imageUrl VARCHAR(250), " +
                "imageAssetUrl VARCHAR(250), " +
                "lastPosition INTEGER, " +
                "lastViewed INTEGER, " +
                "metadata VARCHAR(250), " +
                "originUrl VARCHAR(250), " +
                "size INTEGER, " +
                "title VARCHAR(250), " +
                "uuid VARCHAR(250), " +
                "type VARCHAR(250)" + ");"
        );


        //V44
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "extension VARCHAR(250)"
        );

        //v44
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "filename VARCHAR(250)"
        );
        //v49
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "summary VARCHAR(250)"
        );
        //v49
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "drmToken VARCHAR(250)"
        );

        //50
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "preferredVideoBitrate INTEGER"
        );

        //50
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "preferredAudioBitrate INTEGER"
        );

        //51
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "folder VARCHAR(250)"
        );
        //52
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "ioTimeoutTimestamp INTEGER"
        );
        //52
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "downloadHandlerType VARCHAR(250)"
        );

        //53
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "assetUrl VARCHAR(250)"
        );

        //54
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "groupId VARCHAR(250)"
        );

        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "numberOfPlaybacksLeft INTEGER"
        );

        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "playbackExpiry INTEGER"
        );

        //55
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "firstPlaybackTimestamp INTEGER"
        );
        //55
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "validityAfterFirstPlayback INTEGER"
        );

        //56
        db.execSQL("ALTER TABLE downloads"
                + " ADD COLUMN "
                + "coverOrientation INTEGER"
        );

        //46
        db.execSQL("CREATE TABLE notifications ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "notification_id VARCHAR(250), " +
                "notification_title VARCHAR(250), " +
                "notification_description VARCHAR(250), " +
                "notification_date INTEGER, " +
                "notification_request_code INTEGER" +
                " );"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every block below is guarded only by oldVersion < N and never by newVersion. All blocks
        // above the stored version therefore run, in ascending order. For example, a database at
        // 43 runs the 44 to 56 blocks and then migrateOldDownloads. ALTER TABLE ADD COLUMN fails
        // if the column already exists, so each bound must match the version that first had the
        // column.
        Log.e(TAG, String.format("FokusOnDatabase.onUpgrade (%d -> %d)", oldVersion, newVersion) );

        // Adding a column with DEFAULT 0 fills 0 into rows that already exist. Columns added
        // without a DEFAULT read NULL for those rows.
        if (oldVersion < 5) {

            String sqlAlter = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "force_native_rendering INTEGER"
                    + " DEFAULT 0";
            db.execSQL(sqlAlter);
        }

        if (oldVersion < 14) {

            String sqlAlter = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "show_player_streaming_info INTEGER"
                    + " DEFAULT 0";
            db.execSQL(sqlAlter);
        }

        // DEFAULT 1 matches onCreate, so users stored before this step read show_fair_warning as
        // 1, not NULL.
        if (oldVersion < 19) {

            String sqlAlter = "ALTER TABLE user"
                    + " ADD COLUMN "
                    + "show_fair_warning INTEGER"
                    + " DEFAULT 1";
            db.execSQL(sqlAlter);
        }

        if (oldVersion < 20) {

            String sqlAlterSetting = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "fokuson_version INTEGER"
                    + " DEFAULT 0";
            db.execSQL(sqlAlterSetting);
        }

        // Two columns under one step, both without a default. An upgraded user row reads NULL for
        // device_id and access_key until it is written.
        if (oldVersion < 21) {

            String sqlAlterUser = "ALTER TABLE user"
                    + " ADD COLUMN "
                    + "device_id INTEGER";
            db.execSQL(sqlAlterUser);

            sqlAlterUser = "ALTER TABLE user"
                    + " ADD COLUMN "
                    + "access_key INTEGER";
            db.execSQL(sqlAlterUser);
        }

        if (oldVersion < 22) {

            String sqlAlterUser = "ALTER TABLE user"
                    + " ADD COLUMN "
                    + "preferred_subtitles VARCHAR";
            db.execSQL(sqlAlterUser);
        }


        if (oldVersion < 23) {

            String sqlAlterSetting = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "rendering_method VARCHAR(250)";

            db.execSQL(sqlAlterSetting);
        }

        // This block has the same condition as the one above, so both run in the same upgrade. IF
        // NOT EXISTS keeps this CREATE from failing if systemproperties is already present.
        if (oldVersion < 23) {

            String sqlProperty = "CREATE TABLE IF NOT EXISTS systemproperties ("+
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "property_key VARCHAR, "+
                    "property_value VARCHAR, "+
                    "sort_order INTEGER"+
                    ")";

            db.execSQL(sqlProperty);

         }

        if (oldVersion < 25) {

            String sqlAlterUser = "ALTER TABLE user"
                    + " ADD COLUMN "
                    + "age_rating INTEGER DEFAULT 0";
            db.execSQL(sqlAlterUser);
        }

        if (oldVersion < 26) {

            String sqlUser = "ALTER TABLE user"
                    + " ADD COLUMN "
                    + "profile_id INTEGER";
            db.execSQL(sqlUser);
        }

        if (oldVersion < 37) {

            String sqlAlterSetting = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "portal_client_subpage VARCHAR(250)";
            db.execSQL(sqlAlterSetting);
        }

        // A database below 38 gets both decoder columns together, video first, matching the order
        // in onCreate.
        if (oldVersion < 38) {

            // Decoder options (Video - audio)
            String sqlDecoderVideo = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "decoder_video INTEGER"
                    + " DEFAULT 0";
            db.execSQL(sqlDecoderVideo);

            String sqlDecoderAudio = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "decoder_audio INTEGER"
                    + " DEFAULT 0";
            db.execSQL(sqlDecoderAudio);
        }


        if (oldVersion < 39) {

            // redirect router url
            String sqlRedirectRouter = "ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "redirect_router_url VARCHAR";
            db.execSQL(sqlRedirectRouter);

        }

        // The four user columns are added without defaults, so existing users read NULL for each
        // of them.
        if (oldVersion < 40) {

            db.execSQL("ALTER TABLE user ADD COLUMN custom_support_email VARCHAR;");
            db.execSQL("ALTER TABLE user ADD COLUMN custom_url_logo VARCHAR;");
            db.execSQL("ALTER TABLE user ADD COLUMN custom_support_url_page VARCHAR; ");
            db.execSQL("ALTER TABLE user ADD COLUMN custom_support_phone VARCHAR;");
        }

        if (oldVersion < 41) {
            db.execSQL("ALTER TABLE setting ADD COLUMN portal_client_url_modified INTEGER DEFAULT 0");
        }


        // downloads only exists from version 42 onward. On an older database this CREATE runs
        // first with the base columns, and the blocks after it add the rest in version order.
        if (oldVersion < 42) {
            db.execSQL("CREATE TABLE downloads ("+
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "assetLocalPath VARCHAR(250), " +
                    "downloadProgress INTEGER, " +
                    "downloadStatus INTEGER, " +
                    "duration INTEGER, " +
                    "expires INTEGER, " +
                    "downloads_id VARCHAR(250), " +
                    "imageId VARCHAR(250), " +
                    "imageAssetLocalPath VARCHAR(250), " +
                    "imageUrl VARCHAR(250), " +
                    "imageAssetUrl VARCHAR(250), " +
                    "lastPosition INTEGER, " +
                    "lastViewed INTEGER, " +
                    "metadata VARCHAR(250), " +
                    "originUrl VARCHAR(250), " +
                    "size INTEGER, " +
                    "title VARCHAR(250), " +
                    "uuid VARCHAR(250), " +
                    "type VARCHAR(250)" + ");"
            );
        }

        if (oldVersion < 43) {
            db.execSQL("ALTER TABLE setting ADD COLUMN settings_modified INTEGER DEFAULT 0");
        }

        // This block only adds the two columns. The version 44 data step, migrateOldDownloads,
        // waits until the end of onUpgrade.
        if (oldVersion < 44) {

            db.execSQL("ALTER TABLE downloads ADD COLUMN extension VARCHAR(250)");
            db.execSQL("ALTER TABLE downloads ADD COLUMN filename VARCHAR(250)");
        }

        if (oldVersion < 45){
            db.execSQL("ALTER TABLE setting ADD COLUMN chromecast_id VARCHAR");

        }
        // notifications never gets a later column, so this statement matches the one in onCreate
        // exactly.
        if (oldVersion < 46){
            //Notification Table added.
            db.execSQL("CREATE TABLE notifications ("+
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    "notification_id VARCHAR(250), " +
                    "notification_title VARCHAR(250), " +
                    "notification_description VARCHAR(250), " +
                    "notification_date INTEGER, " +
                    "notification_request_code INTEGER" +
                    " );"
            );
        }

        // Runs only on an upgrade from below 47, never from onCreate, so fresh installs skip this
        // file cleanup. It works on the file system and not on db, so rolling back the upgrade
        // transaction does not bring back a deleted file.
        if (oldVersion < 47){
            //Migration for vstore.dat
            migrateViewRightFile(mContext);
        }

        if (oldVersion < 48){

            //48
            db.execSQL("ALTER TABLE setting"
                    + " ADD COLUMN "
                    + "native_ui_language VARCHAR"
            );
        }

        if (oldVersion < 49){

            //49
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "summary VARCHAR(250)"
            );

            //49
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "drmToken VARCHAR(250)"
            );

        }

        if (oldVersion < 50){

            //50
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "preferredVideoBitrate INTEGER"
            );

            //50
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "preferredAudioBitrate INTEGER"
            );
        }

        if (oldVersion < 51){

            //51
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "folder VARCHAR(250)"
            );

        }
        if (oldVersion < 52){

            //52
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "ioTimeoutTimestamp INTEGER"
            );
            //52
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "downloadHandlerType VARCHAR(250)"
            );
        }

        if (oldVersion < 53){

            //53
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "assetUrl VARCHAR(250)"
            );
        }

        // Three columns in one step. A database at 53 gets groupId, numberOfPlaybacksLeft and
        // playbackExpiry in that order, all NULL for existing rows.
        if (oldVersion < 54){

            //54
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "groupId VARCHAR(250)"
            );

            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "numberOfPlaybacksLeft INTEGER"
            );

            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "playbackExpiry INTEGER"
            );
        }

        if (oldVersion < 55){

            //55
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "firstPlaybackTimestamp INTEGER"
            );
            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "validityAfterFirstPlayback INTEGER"
            );
        }

        // This is the latest step and equals DB_VERSION_CODE. The next schema change adds an
        // oldVersion < 57 block after it and raises the constant.
        if (oldVersion < 56){

            db.execSQL("ALTER TABLE downloads"
                    + " ADD COLUMN "
                    + "coverOrientation INTEGER"
            );
        }

        // The version-44 data step reads every downloads column, so it runs once all of them
        // exist. It runs inside the same upgrade transaction, so a failure rolls back the upgrade.
        if (oldVersion < 44) {
            migrateOldDownloads(db);
        }
    }

    /**
     * First removes every downloads row whose title is exactly avatar. It then reads all remaining
     * rows into memory. For each one it inserts an extra row with type and title set to image,
     * download manager status 0 and progress 100. That row copies the expiry, duration, metadata,
     * last position and uuid of its source row. Source rows are kept. For example, three rows with
     * one titled avatar leave two, and the table ends with four.
     */
    private void migrateOldDownloads(SQLiteDatabase db) {

        // Create imageDownloads from downloads.
        String whereClause = "title=?";
        String[] whereArgs = new String[]{"avatar"};
        // The delete runs before the query, so avatar rows are neither kept nor copied as image
        // rows.
        db.delete(
            "downloads",
            whereClause,
            whereArgs
        );

        // With every argument after the projection null, the query reads all rows with no filter,
        // grouping or ordering.
        Cursor cursor = db.query(
            "downloads",
            ContentProviderContractDownloads.PROJECTION,
            null,
            null,
            null,
            null,
            null,
            null
        );

        DownloadTransformer downloadTransformer = new DownloadTransformer();

        // The whole result is copied into a list, and the cursor is closed before the first
        // insert. The loop below therefore covers only rows that existed before this step and
        // never meets the image rows it adds.
        if(cursor != null) {

            ArrayList<Download> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(downloadTransformer.cursorToDownload(cursor));
            }
            cursor.close();

            for(Download download : list){

                // Only the fields set below come from the source row. The rest stay as a new
                // Download leaves them.
                Download newDownload = new Download();

                newDownload.setExpire(download.getExpire());

                newDownload.setType("image");

                newDownload.setTitle("image");

                newDownload.setDownloadManagerStatus(0);

                newDownload.setDuration(download.getDuration());

                newDownload.setDownloadProgress(100);

                newDownload.setMetadata(download.getMetadata());

                newDownload.setLastPosition(download.getLastPosition());

                newDownload.setUuid(download.getUuid());

                ContentValues cv = downloadTransformer.downloadToContentValue(newDownload);
                // insertOrThrow throws an SQLException on failure instead of returning -1. One
                // failed insert therefore stops the whole upgrade rather than quietly skipping a
                // row.
                db.insertOrThrow(
                    "downloads",
                    null,
                    cv
                );
            }
        }
    }

    /**
     * Does anything only when the app's package name equals one of the two fixed names, ignoring
     * case. For any other package it returns without touching the file system. When it does act,
     * it deletes vstore.dat from the app data directory if that path is a regular file.
     */
    private void migrateViewRightFile(Context context) {
        String appPackageName = context.getPackageName();

        if(appPackageName.equalsIgnoreCase("de.tks.phone") ||
            appPackageName.equalsIgnoreCase("de.tks.tablet")){
            try {
                PackageManager packageManager = context.getPackageManager();
                // Fallback path, used only if the package lookup below throws
                // NameNotFoundException. Otherwise applicationInfo.dataDir replaces it.
                String path = "/data/data/" + appPackageName;
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName, 0);
                    path = packageInfo.applicationInfo.dataDir;
                } catch (PackageManager.NameNotFoundException e) {
                    // keep the default data path
                }

                String fileName = path + File.separator + "vstore.dat";
                File viewrightFile = new File(fileName);
                // The isFile check leaves a directory of the same name in place. A missing file is
                // skipped with no log.
                if(viewrightFile.exists() && viewrightFile.isFile()) {
                    boolean deleted = viewrightFile.delete();
                    Log.e(TAG, "Migration successfull. Delete result: " + deleted);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not delete vStore.dat");
            }
        }
    }
}
