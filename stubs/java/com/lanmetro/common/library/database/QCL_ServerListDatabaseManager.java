// Stand-in for the maker's library class QCL_ServerListDatabaseManager (not available): written from its callers.
package com.lanmetro.common.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Table server_list: server_unique_id (primary key) and cloud_access_permission (1 allowed, 0 not).
 * A permission set for an id that has no row yet adds the row.
 */
public class QCL_ServerListDatabaseManager extends QCL_SQLiteDatabaseManager {
    static final String TABLE = "server_list";
    static final String COLUMN_UNIQUE_ID = "server_unique_id";
    static final String COLUMN_CLOUD_ACCESS = "cloud_access_permission";
    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + COLUMN_UNIQUE_ID + " TEXT PRIMARY KEY NOT NULL, "
            + COLUMN_CLOUD_ACCESS + " INTEGER NOT NULL DEFAULT 0)";

    public QCL_ServerListDatabaseManager(Context context) {
        super(context, getDefaultDatabaseName(context), null, getDefaultDatabaseVersion(context), null);
    }

    public void setCloudAccessPermission(String uniqueId, boolean allowed) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_CLOUD_ACCESS, allowed ? 1 : 0);
        int updated = db.update(TABLE, values, COLUMN_UNIQUE_ID + " = ?", new String[]{uniqueId});
        if (updated == 0) {
            values.put(COLUMN_UNIQUE_ID, uniqueId);
            db.insert(TABLE, null, values);
        }
    }

    /** Withdraws the cloud access permission of every saved server. */
    public void resetAllCloudAccessPermission() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CLOUD_ACCESS, 0);
        getWritableDatabase().update(TABLE, values, null, null);
    }
}
