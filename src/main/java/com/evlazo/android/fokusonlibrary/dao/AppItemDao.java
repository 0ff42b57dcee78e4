package com.evlazo.android.fokusonlibrary.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.evlazo.android.fokusonlibrary.model.AppItem;

import java.util.List;

/**
 * Room DAO of app_item_table; AppItemDao_Impl is its generated implementation.
 */
@Dao
public interface AppItemDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppItem appItem);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateAppItem(AppItem appItem);

    @Query("DELETE FROM app_item_table")
    void deleteAll();

    @Query("SELECT * from app_item_table ORDER BY app_id ASC")
    List<AppItem> getAllAppItems();

    @Query("SELECT * FROM app_item_table WHERE app_id = :app_id LIMIT 1")
    AppItem getAppItem(String app_id);
}
