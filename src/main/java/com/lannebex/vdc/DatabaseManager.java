package com.lannebex.vdc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton SQLite store for two tables: cached analytics events and internal log events. Every
 * accessor opens and closes through the reference-counted openDatabase/closeDatabase pair.
 */
final class DatabaseManager extends SQLiteOpenHelper {

    public static final String TAG = "DatabaseManager";

    private static DatabaseManager instance;

    /**
     * onUpgrade drops both tables, so raising this number discards every cached event and log row
     * on devices that already have the database.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "VDCMonitorStorage";

    //table for analytics events
    private static final String TABLE_EVENTS = "events";

    private static final String KEY_EVENTS_ID = "id";
    private static final String KEY_EVENTS_NAME = "name";
    private static final String KEY_EVENTS_TIMESTAMP = "timestamp";
    private static final String KEY_EVENTS_PROPERTIES = "properties";

    private static final String KEY_EVENTS_EVENT_ID = "event_id";

    private static final String KEY_EVENTS_FLAGS = "flags";
    private static final String KEY_EVENTS_FLAGS_ADDITION = "flags_addition";
    private static final String KEY_EVENTS_DT = "dt";
    private static final String KEY_EVENTS_DMS = "dms";
    private static final String KEY_EVENTS_D0 = "d0";
    private static final String KEY_EVENTS_D1 = "d1";
    private static final String KEY_EVENTS_D2 = "d2";
    private static final String KEY_EVENTS_D3 = "d3";
    private static final String KEY_EVENTS_R0 = "r0";
    private static final String KEY_EVENTS_R1 = "r1";
    private static final String KEY_EVENTS_R2 = "r2";
    private static final String KEY_EVENTS_R3 = "r3";
    private static final String KEY_EVENTS_DLT = "dlt";
    private static final String KEY_EVENTS_SQ = "sq";
    private static final String KEY_EVENTS_MD = "md";

    //table for internal logs
    private static final String TABLE_LOG_EVENTS = "events_log";

    private static final String KEY_LOG_EVENTS_ID = "id";
    private static final String KEY_LOG_EVENTS_NAME = "name";
    private static final String KEY_LOG_EVENTS_TIMESTAMP = "timestamp";
    private static final String KEY_LOG_EVENTS_PROPERTIES = "properties";

    private SQLiteDatabase mDatabase;

    private int mOpenCounter;

    private DatabaseManager(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the first call creates the instance; later calls are ignored, even with a different
     * context.
     */
    static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    /**
     * Throws until init(..) has run at least once.
     */
    static synchronized DatabaseManager getInstance() throws IllegalStateException {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call init(..) method first.");
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create analytics events table
        String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + "("
                + KEY_EVENTS_ID + " INTEGER PRIMARY KEY,"
                + KEY_EVENTS_NAME + " TEXT,"
                + KEY_EVENTS_TIMESTAMP + " NUMERIC,"
                + KEY_EVENTS_PROPERTIES + " TEXT,"
                + KEY_EVENTS_EVENT_ID + " NUMERIC,"
                + KEY_EVENTS_FLAGS + " NUMERIC,"
                + KEY_EVENTS_FLAGS_ADDITION + " NUMERIC,"
                + KEY_EVENTS_DT + " NUMERIC,"
                + KEY_EVENTS_DMS + " NUMERIC,"
                + KEY_EVENTS_D0 + " NUMERIC,"
                + KEY_EVENTS_D1 + " NUMERIC,"
                + KEY_EVENTS_D2 + " NUMERIC,"
                + KEY_EVENTS_D3 + " NUMERIC,"
                + KEY_EVENTS_R0 + " NUMERIC,"
                + KEY_EVENTS_R1 + " NUMERIC,"
                + KEY_EVENTS_R2 + " NUMERIC,"
                + KEY_EVENTS_R3 + " NUMERIC,"
                + KEY_EVENTS_DLT + " NUMERIC,"
                + KEY_EVENTS_SQ + " NUMERIC,"
                + KEY_EVENTS_MD + " NUMERIC"
                + ")";

        db.execSQL(CREATE_EVENTS_TABLE);

        // create internal logs table
        String CREATE_LOG_EVENTS_TABLE = "CREATE TABLE " + TABLE_LOG_EVENTS + "("
                + KEY_LOG_EVENTS_ID + " INTEGER PRIMARY KEY,"
                + KEY_LOG_EVENTS_NAME + " TEXT,"
                + KEY_LOG_EVENTS_TIMESTAMP + " NUMERIC,"
                + KEY_LOG_EVENTS_PROPERTIES + " TEXT"
                + ")";

        db.execSQL(CREATE_LOG_EVENTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG_EVENTS);

        // Creating tables again
        onCreate(db);
    }

    /**
     * Reference-counted open: only the first caller gets a fresh writable database, and later
     * callers share it. Every call must be matched by exactly one closeDatabase().
     */
    synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;

        if (mOpenCounter == 1) {
            mDatabase = getWritableDatabase();
        }

        return mDatabase;
    }

    /**
     * The shared database is closed only when the last holder releases it, that is, when the count
     * returns to zero.
     */
    synchronized void closeDatabase() {
        mOpenCounter--;

        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }

    /**
     * Inserts one event, then trims the table to the newest rows, all in one transaction so the
     * insert and the trim succeed or fail together.
     */
    void addEvent(final SendEvent event, final int cacheLimit) {
        SQLiteDatabase db = openDatabase();

        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(KEY_EVENTS_NAME, event.getName());
            values.put(KEY_EVENTS_TIMESTAMP, event.getTimestamp());
            values.put(KEY_EVENTS_PROPERTIES, JsonUtils.mapToJson(event.getProperties()).toString());

            values.put(KEY_EVENTS_EVENT_ID, event.getEventId());
            values.put(KEY_EVENTS_FLAGS, event.getFlags());
            values.put(KEY_EVENTS_FLAGS_ADDITION, event.getFlagsAddition());
            values.put(KEY_EVENTS_DT, event.getDt());
            values.put(KEY_EVENTS_DMS, event.getDms());
            values.put(KEY_EVENTS_D0, event.getD0());
            values.put(KEY_EVENTS_D1, event.getD1());
            values.put(KEY_EVENTS_D2, event.getD2());
            values.put(KEY_EVENTS_D3, event.getD3());
            values.put(KEY_EVENTS_R0, event.getR0());
            values.put(KEY_EVENTS_R1, event.getR1());
            values.put(KEY_EVENTS_R2, event.getR2());
            values.put(KEY_EVENTS_R3, event.getR3());
            values.put(KEY_EVENTS_DLT, event.getDlt());
            values.put(KEY_EVENTS_SQ, event.getSq());
            values.put(KEY_EVENTS_MD, event.getMd());

            // Inserting Row
            Log.i(TAG + " insert : ", String.valueOf(event.getEventId()));
            db.insert(TABLE_EVENTS, null, values);

            String[] column = new String[1];
            column[0] = KEY_EVENTS_TIMESTAMP;

            // timestamp of the newest row beyond the cache limit; older rows are dropped
            String selectQuery = "SELECT " + column[0] + " FROM " + TABLE_EVENTS + " ORDER BY " + column[0] + " DESC LIMIT 1 OFFSET " + cacheLimit;

            // Deletes rows strictly older than the timestamp at position cacheLimit in
            // newest-first order. Example: cacheLimit 100 and 150 rows with distinct timestamps
            // keeps 101 rows. Rows tied on that timestamp are all kept. With 100 rows or fewer the
            // subquery yields NULL, the comparison is never true, and nothing is deleted.
            db.delete(TABLE_EVENTS, "timestamp<" + "(" + selectQuery + ")", null);


            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            closeDatabase();
        }
    }

    // Sorting order
    private static final String orderBy = "timestamp ASC";

    // Distinct result
    private static final boolean distinct = true;


    /**
     * Returns every cached event, oldest timestamp first. Because the query is DISTINCT and the id
     * column is not selected, rows identical in every selected column come back as one event.
     */
    List<SendEvent> getEvents(final Context context, final Configuration configuration) {
        List<SendEvent> cachedEvents = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        // The projection order fixes the cursor indexes used below, and they must match the
        // SendEvent constructor's argument order.
        Cursor cursor = db.query(distinct, TABLE_EVENTS, new String[]{KEY_EVENTS_NAME, KEY_EVENTS_TIMESTAMP, KEY_EVENTS_PROPERTIES, // 0-2
                KEY_EVENTS_EVENT_ID, KEY_EVENTS_FLAGS, KEY_EVENTS_FLAGS_ADDITION, KEY_EVENTS_DT, KEY_EVENTS_DMS, KEY_EVENTS_D0, KEY_EVENTS_D1, KEY_EVENTS_D2, KEY_EVENTS_D3, // 3-11
                KEY_EVENTS_R0, KEY_EVENTS_R1, KEY_EVENTS_R2, KEY_EVENTS_R3, KEY_EVENTS_DLT, KEY_EVENTS_SQ, KEY_EVENTS_MD}, // 12-18
                null, null, null, null, orderBy, null);

        cursor.moveToFirst();

        // moveToFirst() on an empty cursor leaves no current row, so the do-while runs only when
        // there is at least one row.
        if (cursor.getCount() > 0) {
            do {
                SendEvent event = new SendEvent(context,
                        configuration,
                        cursor.getString(0),
                        cursor.getLong(1),
                        JsonUtils.jsonToMap(cursor.getString(2)),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getLong(6),
                        cursor.getLong(7),
                        cursor.getLong(8),
                        cursor.getLong(9),
                        cursor.getLong(10),
                        cursor.getLong(11),
                        cursor.getLong(12),
                        cursor.getLong(13),
                        cursor.getLong(14),
                        cursor.getLong(15),
                        cursor.getLong(16),
                        cursor.getLong(17),
                        cursor.getLong(18));

                cachedEvents.add(event);
            } while (cursor.moveToNext());
        }

        cursor.close();

        closeDatabase();

        return cachedEvents;
    }


    // for limiting the number of records sent
    List<SendEvent> getEvents(final Context context, final Configuration configuration, final int recordLimit) {
        int count = 0;
        List<SendEvent> cachedEvents = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(distinct, TABLE_EVENTS, new String[]{KEY_EVENTS_NAME, KEY_EVENTS_TIMESTAMP, KEY_EVENTS_PROPERTIES, // 0-2
                KEY_EVENTS_EVENT_ID, KEY_EVENTS_FLAGS, KEY_EVENTS_FLAGS_ADDITION, KEY_EVENTS_DT, KEY_EVENTS_DMS, KEY_EVENTS_D0, KEY_EVENTS_D1, KEY_EVENTS_D2, KEY_EVENTS_D3, // 3-11
                KEY_EVENTS_R0, KEY_EVENTS_R1, KEY_EVENTS_R2, KEY_EVENTS_R3, KEY_EVENTS_DLT, KEY_EVENTS_SQ, KEY_EVENTS_MD}, // 12-18
                null, null, null, null, orderBy, null);

        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            do {
                SendEvent event = new SendEvent(context,
                        configuration,
                        cursor.getString(0),
                        cursor.getLong(1),
                        JsonUtils.jsonToMap(cursor.getString(2)),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        cursor.getLong(5),
                        cursor.getLong(6),
                        cursor.getLong(7),
                        cursor.getLong(8),
                        cursor.getLong(9),
                        cursor.getLong(10),
                        cursor.getLong(11),
                        cursor.getLong(12),
                        cursor.getLong(13),
                        cursor.getLong(14),
                        cursor.getLong(15),
                        cursor.getLong(16),
                        cursor.getLong(17),
                        cursor.getLong(18));

                cachedEvents.add(event);
                count++;
                if (recordLimit <= count) {
                    break;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        closeDatabase();

        return cachedEvents;
    }

    /**
     * Counts by loading every row into a cursor rather than with COUNT(*).
     */
    int getEventsCount() {
        String countQuery = "SELECT * FROM " + TABLE_EVENTS;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        closeDatabase();

        return count;
    }

    /**
     * Matches on timestamp and event id together, so other events with the same timestamp stay.
     */
    void deleteEvent(final SendEvent event) {
        SQLiteDatabase db = openDatabase();

        db.delete(TABLE_EVENTS,
                KEY_EVENTS_TIMESTAMP + "=? AND " + KEY_EVENTS_EVENT_ID + "=?",
                new String[]{String.valueOf(event.getTimestamp()), String.valueOf(event.getEventId())});
        closeDatabase();
    }

    /**
     * Matches on timestamp and event id together, so other events with the same timestamp stay.
     */
    void deleteEvents(final List<SendEvent> events) {
        SQLiteDatabase db = openDatabase();

        for (SendEvent event : events) {
            db.delete(TABLE_EVENTS,
                    KEY_EVENTS_TIMESTAMP + "=? AND " + KEY_EVENTS_EVENT_ID + "=?",
                    new String[]{String.valueOf(event.getTimestamp()), String.valueOf(event.getEventId())});
        }

        closeDatabase();
    }

    void deleteAllEvents() {
        SQLiteDatabase db = openDatabase();
        db.delete(TABLE_EVENTS, null, null);
        closeDatabase();
    }

    /**
     * Inserts one log row, then walks all rows newest first and deletes each one at a position
     * greater than maxCount. Example: maxCount 3 with 6 rows deletes positions 4 and 5 and leaves
     * 4 rows. No transaction is used here.
     */
    void addLogEvent(final LogEvent event, final int maxCount) {
        SQLiteDatabase db = openDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_LOG_EVENTS_NAME, event.getName());
        values.put(KEY_LOG_EVENTS_TIMESTAMP, event.getTimestamp());
        values.put(KEY_LOG_EVENTS_PROPERTIES, JsonUtils.stringArrayToJson(event.getProperties()).toString());

        // Inserting Row
        db.insert(TABLE_LOG_EVENTS, null, values);

        Cursor cursor = db.query(true, TABLE_LOG_EVENTS, new String[]{KEY_LOG_EVENTS_ID, KEY_LOG_EVENTS_TIMESTAMP}, null, null, null, null, KEY_LOG_EVENTS_TIMESTAMP + " DESC", null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0 && cursor.getCount() > maxCount) {
            int index = 0;
            do {
                if (index > maxCount) {
                    db.delete(TABLE_LOG_EVENTS, KEY_LOG_EVENTS_ID + "=" + cursor.getString(0), null);
                }
                index++;
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
    }

    /**
     * No ORDER BY is given, so the row order is whatever SQLite returns.
     */
    List<LogEvent> getLogEvents() {
        List<LogEvent> cachedEvents = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(true, TABLE_LOG_EVENTS, new String[]{KEY_LOG_EVENTS_NAME, KEY_LOG_EVENTS_TIMESTAMP, KEY_LOG_EVENTS_PROPERTIES}, null, null, null, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            do {
                LogEvent event = new LogEvent(cursor.getString(0), cursor.getLong(1), JsonUtils.jsonToStringArray(cursor.getString(2)));
                cachedEvents.add(event);
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();

        return cachedEvents;
    }

    // Limits the number of records sent
    List<LogEvent> getLogEvents(final int logRecordLimit) {
        int count = 0;
        List<LogEvent> cachedEvents = new ArrayList<>();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.query(true, TABLE_LOG_EVENTS, new String[]{KEY_LOG_EVENTS_NAME, KEY_LOG_EVENTS_TIMESTAMP, KEY_LOG_EVENTS_PROPERTIES}, null, null, null, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            do {
                LogEvent event = new LogEvent(cursor.getString(0), cursor.getLong(1), JsonUtils.jsonToStringArray(cursor.getString(2)));
                cachedEvents.add(event);
                count++;
                if (logRecordLimit <= count) {
                    break;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();

        return cachedEvents;
    }

    int getLogEventsCount() {
        String countQuery = "SELECT * FROM " + TABLE_LOG_EVENTS;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        closeDatabase();

        return count;
    }

    /**
     * Deletes by timestamp and properties together, so log rows that only share a timestamp with a
     * listed one stay.
     */
    void deleteLogEvents(final List<LogEvent> events) {
        SQLiteDatabase db = openDatabase();

        for (LogEvent event : events) {
            db.delete(TABLE_LOG_EVENTS, KEY_LOG_EVENTS_TIMESTAMP + "=? AND " + KEY_LOG_EVENTS_PROPERTIES + "=?",
                    new String[]{String.valueOf(event.getTimestamp()), JsonUtils.stringArrayToJson(event.getProperties()).toString()});
        }

        closeDatabase();
    }

    void deleteAllLogEvents() {
        SQLiteDatabase db = openDatabase();
        db.delete(TABLE_LOG_EVENTS, null, null);
        closeDatabase();
    }
}
