/*
 * Room database implementation for one table, app_item_table, keyed by a text app_id and holding a
 * last-opened time and an open count. createOpenHelper builds a RoomOpenHelper delegate for schema
 * version 1. Its callbacks create or drop the table, check the live table against the expected
 * columns on open, and forward lifecycle events to any registered callbacks.
 * createInvalidationTracker watches the same table for change notifications. appItemDao lazily
 * builds one AppItemDao_Impl shared by every caller, and clearAllTables empties the table.
 */
package com.evlazo.android.fokusonlibrary.access.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evlazo.android.fokusonlibrary.dao.AppItemDao;
import com.evlazo.android.fokusonlibrary.dao.AppItemDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FokusOnRoomDatabase_Impl extends FokusOnRoomDatabase {
  /**
   * Written once under the lock in appItemDao. It is volatile so a thread on the unlocked fast
   * path sees a fully built DAO.
   */
  private volatile AppItemDao _appItemDao;

  @Override
  @SuppressWarnings("deprecation")
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The two strings after the delegate are the identity hashes Room compares with
    // room_master_table. Changing the table means changing them together with createAllTables and
    // onValidateSchema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // All three columns are NOT NULL and app_id is the primary key, so a second row with the
        // same app_id conflicts at the SQLite level.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_item_table` (`app_id` TEXT NOT NULL, `last_opened` INTEGER NOT NULL, `no_of_times_opened` INTEGER NOT NULL, PRIMARY KEY(`app_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single identity row in room_master_table, which Room reads
        // back on later opens to check the schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3a4d03c69e569ed29793bce6267f1f51')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only app_item_table is dropped. Each registered callback is then told through
        // onDestructiveMigration, in list order.
        _db.execSQL("DROP TABLE IF EXISTS `app_item_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the invalidation tracker is set up and before callbacks
        // run, so both see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // In each Column, true marks NOT NULL, and the number is the position in the primary key:
        // 1 for app_id and 0 for columns outside the key.
        final HashMap<String, TableInfo.Column> _columnsAppItemTable = new HashMap<String, TableInfo.Column>(3);
        _columnsAppItemTable.put("app_id", new TableInfo.Column("app_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppItemTable.put("last_opened", new TableInfo.Column("last_opened", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppItemTable.put("no_of_times_opened", new TableInfo.Column("no_of_times_opened", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppItemTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppItemTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppItemTable = new TableInfo("app_item_table", _columnsAppItemTable, _foreignKeysAppItemTable, _indicesAppItemTable);
        final TableInfo _existingAppItemTable = TableInfo.read(_db, "app_item_table");
        // A false result makes RoomOpenHelper refuse the database, with a message showing the
        // expected and found table info.
        if (! _infoAppItemTable.equals(_existingAppItemTable)) {
          return new RoomOpenHelper.ValidationResult(false, "app_item_table(com.evlazo.android.fokusonlibrary.model.AppItem).\n"
                  + " Expected:\n" + _infoAppItemTable + "\n"
                  + " Found:\n" + _existingAppItemTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3a4d03c69e569ed29793bce6267f1f51", "5112c4c46b37c288a9f9b01cf9c9028b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views exist, so only direct changes to app_item_table reach observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_item_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `app_item_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, even when the delete fails, to checkpoint the write-ahead
      // log. VACUUM is skipped while an outer transaction is still open, since SQLite cannot
      // vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppItemDao.class, AppItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No automatic migrations exist, so Room gets an empty spec set here and an empty migration
    // list below.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public AppItemDao appItemDao() {
    // Double-checked locking: once the field is set, calls return without locking. The recheck
    // inside synchronized stops two threads that both saw null from each building a DAO.
    if (_appItemDao != null) {
      return _appItemDao;
    } else {
      synchronized(this) {
        if(_appItemDao == null) {
          _appItemDao = new AppItemDao_Impl(this);
        }
        return _appItemDao;
      }
    }
  }
}
