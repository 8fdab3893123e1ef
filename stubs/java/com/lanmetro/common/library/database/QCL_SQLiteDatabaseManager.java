// Stand-in for the maker's library class QCL_SQLiteDatabaseManager (not available): written from its callers.
package com.lanmetro.common.library.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's SQLite database. Every table of the library is created here, so whichever manager
 * opens the file first makes all of them:
 * - qid_info: one row per signed-in QID (see QCL_QidInfoDatabaseManager).
 * - server_list: one row per saved server with its cloud access permission (see
 *   QCL_ServerListDatabaseManager).
 */
public class QCL_SQLiteDatabaseManager extends SQLiteOpenHelper {
    private static final String DEFAULT_DATABASE_NAME = "qcl_common.db";
    private static final int DEFAULT_DATABASE_VERSION = 1;

    protected QCL_SQLiteDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                        int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public static String getDefaultDatabaseName(Context context) {
        return DEFAULT_DATABASE_NAME;
    }

    public static int getDefaultDatabaseVersion(Context context) {
        return DEFAULT_DATABASE_VERSION;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(QCL_QidInfoDatabaseManager.CREATE_TABLE);
        db.execSQL(QCL_ServerListDatabaseManager.CREATE_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A file made by an older copy may lack a table; creating is a no-op when it exists.
        if (!db.isReadOnly()) {
            onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
