// Stand-in for the maker's library class QCL_QidInfoDatabaseManager (not available): written from its callers.
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table qid_info, one row per QID (qid is unique; inserting a known qid replaces its row).
 * Columns: qid, qid_email, qid_phone, qid_display_name, qid_user_id, access_token, refresh_token,
 * cloud_device_list (the QID's cloud devices as JSON text, "" when none).
 */
public class QCL_QidInfoDatabaseManager extends QCL_SQLiteDatabaseManager {
    static final String TABLE = "qid_info";
    static final String COLUMN_QID = "qid";
    static final String COLUMN_ACCESS_TOKEN = "access_token";
    static final String COLUMN_CLOUD_DEVICE_LIST = "cloud_device_list";
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_QID + " TEXT NOT NULL UNIQUE, "
            + "qid_email TEXT DEFAULT '', "
            + "qid_phone TEXT DEFAULT '', "
            + "qid_display_name TEXT DEFAULT '', "
            + "qid_user_id TEXT DEFAULT '', "
            + COLUMN_ACCESS_TOKEN + " TEXT DEFAULT '', "
            + "refresh_token TEXT DEFAULT '', "
            + COLUMN_CLOUD_DEVICE_LIST + " TEXT DEFAULT '')";

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version, null);
    }

    public QCL_QidInfoDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                      DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /** All rows, in insertion order. The caller closes the cursor. */
    public Cursor query() {
        return getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid");
    }

    /** The row of one QID (matched ignoring case). The caller closes the cursor. */
    public Cursor query(String qid) {
        return getReadableDatabase().query(TABLE, null, COLUMN_QID + " = ? COLLATE NOCASE",
                new String[]{qid == null ? "" : qid}, null, null, null);
    }

    /** Adds a row, or replaces the row with the same qid. Returns the row id, -1 on failure. */
    public long insert(ContentValues values) {
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Empties cloud_device_list of one QID. */
    public int clearCloudDeviceList(String qid) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CLOUD_DEVICE_LIST, "");
        return getWritableDatabase().update(TABLE, values, COLUMN_QID + " = ? COLLATE NOCASE",
                new String[]{qid == null ? "" : qid});
    }

    /** Deletes the row of one QID. */
    public int delete(String qid) {
        return getWritableDatabase().delete(TABLE, COLUMN_QID + " = ? COLLATE NOCASE", new String[]{qid == null ? "" : qid});
    }

    public int deleteAll() {
        return getWritableDatabase().delete(TABLE, null, null);
    }
}
