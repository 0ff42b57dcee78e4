/*
 * Implements AppItemDao on a RoomDatabase, storing AppItem rows in app_item_table with an app id,
 * a last-opened value and an open count. Inserts, updates and delete-all each run in their own
 * transaction, which is marked successful only after the statement completes, so an exception
 * rolls the write back. Reads run a query through DBUtil and copy each cursor row into a new
 * AppItem through its setters. The three statement helpers are built once in the constructor and
 * shared by every call on this instance.
 */
package com.evlazo.android.fokusonlibrary.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evlazo.android.fokusonlibrary.model.AppItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppItemDao_Impl implements AppItemDao {

  // Database that all statements and queries run against, and the owner of every transaction begun
  // here.
  private final RoomDatabase db;

  // Uses INSERT OR REPLACE, so a row that breaks a table constraint, such as an existing app_id,
  // is replaced instead of making the insert fail.
  private final EntityInsertionAdapter<AppItem> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<AppItem> updateAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public AppItemDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<AppItem>(db) {
      @Override
      public String createQuery() {
        // The placeholder order (app_id, last_opened, no_of_times_opened) must match bind indices
        // 1 to 3 below.
        return "INSERT OR REPLACE INTO `app_item_table` (`app_id`,`last_opened`,`no_of_times_opened`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppItem value) {
        // A null app id is bound as SQL NULL rather than passed to bindString.
        if (value.getAppId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppId());
        }
        stmt.bindLong(2, value.getLastOpened());
        stmt.bindLong(3, value.getNoOfTimesOpened());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<AppItem>(db) {
      @Override
      public String createQuery() {
        // The app id is bound twice: index 1 is the new value in SET and index 4 is the key in
        // WHERE. Both come from the same getter, so this path never changes a row's key, and an
        // item with no matching row changes nothing.
        return "UPDATE OR REPLACE `app_item_table` SET `app_id` = ?,`last_opened` = ?,`no_of_times_opened` = ? WHERE `app_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppItem value) {
        if (value.getAppId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAppId());
        }
        stmt.bindLong(2, value.getLastOpened());
        stmt.bindLong(3, value.getNoOfTimesOpened());
        if (value.getAppId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAppId());
        }
      }
    };
    // The statement is compiled once and reused, so deleteAll must pair each acquire with a
    // release.
    this.deleteAllStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_item_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AppItem appItem) {
    // Fails fast if this blocking call is made from inside a suspending Room transaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapter.insert(appItem);
      // Marking the transaction successful before endTransaction commits it. If insert throws,
      // this line is skipped and endTransaction rolls back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void updateAppItem(final AppItem appItem) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Updates the rows whose app_id matches the item's. The count of affected rows is not
      // returned to the caller.
      updateAdapter.handle(appItem);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // The shared statement is acquired outside the transaction and released in the finally block,
    // so it goes back to the shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public List<AppItem> getAllAppItems() {
    // Sorting by app_id ascending gives callers a stable list order.
    final String _sql = "SELECT * from app_item_table ORDER BY app_id ASC";
    // The query takes no arguments. The finally block releases it back to Room's query pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // The false argument asks for no cursor copy, and null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Columns are looked up by name because of SELECT *. A missing column throws instead of
      // reading the wrong index.
      final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
      final int _cursorIndexOfLastOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "last_opened");
      final int _cursorIndexOfNoOfTimesOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "no_of_times_opened");
      // The list is presized to the row count. An empty table yields an empty list, not null.
      final List<AppItem> _result = new ArrayList<AppItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppItem _item;
        _item = new AppItem();
        final String _tmpAppId;
        if (_cursor.isNull(_cursorIndexOfAppId)) {
          _tmpAppId = null;
        } else {
          _tmpAppId = _cursor.getString(_cursorIndexOfAppId);
        }
        _item.setAppId(_tmpAppId);
        final long _tmpLastOpened;
        _tmpLastOpened = _cursor.getLong(_cursorIndexOfLastOpened);
        _item.setLastOpened(_tmpLastOpened);
        final long _tmpNoOfTimesOpened;
        _tmpNoOfTimesOpened = _cursor.getLong(_cursorIndexOfNoOfTimesOpened);
        _item.setNoOfTimesOpened(_tmpNoOfTimesOpened);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppItem getAppItem(final String app_id) {
    final String _sql = "SELECT * FROM app_item_table WHERE app_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and app_id = NULL is never true in SQL, so a null argument always
    // returns null.
    if (app_id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, app_id);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "app_id");
      final int _cursorIndexOfLastOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "last_opened");
      final int _cursorIndexOfNoOfTimesOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "no_of_times_opened");
      final AppItem _result;
      // moveToFirst is false when no row matched, and then the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new AppItem();
        final String _tmpAppId;
        if (_cursor.isNull(_cursorIndexOfAppId)) {
          _tmpAppId = null;
        } else {
          _tmpAppId = _cursor.getString(_cursorIndexOfAppId);
        }
        _result.setAppId(_tmpAppId);
        final long _tmpLastOpened;
        _tmpLastOpened = _cursor.getLong(_cursorIndexOfLastOpened);
        _result.setLastOpened(_tmpLastOpened);
        final long _tmpNoOfTimesOpened;
        _tmpNoOfTimesOpened = _cursor.getLong(_cursorIndexOfNoOfTimesOpened);
        _result.setNoOfTimesOpened(_tmpNoOfTimesOpened);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column maps directly to String or long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
