package com.evlazo.android.fokusonlibrary.access.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.evlazo.android.fokusonlibrary.dao.AppItemDao;
import com.evlazo.android.fokusonlibrary.model.AppItem;

/**
 * Room database of the launcher app list (app_item_table). It lives in its own file, apart from
 * fokuson.db, which the SQLiteOpenHelper keeps at a different version. FokusOnRoomDatabase_Impl is
 * its generated implementation.
 */
@Database(entities = {AppItem.class}, version = 1, exportSchema = false)
public abstract class FokusOnRoomDatabase extends RoomDatabase {

    private static final String DB_NAME = "fokuson_room.db";

    private static volatile FokusOnRoomDatabase sInstance;

    public abstract AppItemDao appItemDao();

    public static FokusOnRoomDatabase getDatabase(Context context) {
        if (sInstance == null) {
            synchronized (FokusOnRoomDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), FokusOnRoomDatabase.class, DB_NAME).build();
                }
            }
        }
        return sInstance;
    }
}
