// Stand-in for the maker's library class QBW_ServerController (not available): written from its callers.
package com.lanmetro.base.wrapper.loginmanager.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.text.TextUtils;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;

import java.util.ArrayList;

/**
 * The saved server list, in database qbw_server_list.db, table server: unique_id (key),
 * sort_order (list order) and data (the server as written by its writeToParcel).
 * newServer and updateServer put the server last; updateServerNoChangeOrderToDB keeps its place.
 */
public class QBW_ServerController {
    private static Db sDb;
    private static Context sDbContext;

    private final Context mContext;

    public QBW_ServerController(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Opens (and if needed creates) the database. */
    public void init() {
        db(mContext).getWritableDatabase();
    }

    public ArrayList<QCL_Server> getServerList() {
        ArrayList<QCL_Server> servers = new ArrayList<>();
        try (Cursor cursor = db(mContext).getReadableDatabase().query("server", new String[]{"data"},
                null, null, null, null, "sort_order")) {
            while (cursor.moveToNext()) {
                servers.add(unmarshall(cursor.getBlob(0)));
            }
        }
        return servers;
    }

    /** Servers of the QID that have a username. */
    public ArrayList<QCL_Server> getServerList(String qid) {
        return getServerList(qid, false);
    }

    /** Servers of the QID; those without a username too when includeNoUsername. */
    public ArrayList<QCL_Server> getServerList(String qid, boolean includeNoUsername) {
        ArrayList<QCL_Server> servers = new ArrayList<>();
        for (QCL_Server server : getServerList()) {
            if (QCL_CloudUtil.compareTwoQidInfo(mContext, server.getQid(), qid)
                    && (includeNoUsername || !TextUtils.isEmpty(server.getUsername()))) {
                servers.add(server);
            }
        }
        return servers;
    }

    public int getSeverListCount() {
        try (Cursor cursor = db(mContext).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM server", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Saves a new server under uniqueId. databaseManagerClass names the maker's table class the
     * server belongs to; this stand-in keeps every server here.
     */
    public void newServer(QCL_Server server, String uniqueId, Class<?> databaseManagerClass) {
        save(mContext, uniqueId, server, true);
    }

    public void updateServer(String uniqueId, QCL_Server server) {
        save(mContext, uniqueId, server, true);
    }

    public void updateServerNoChangeOrderToDB(String uniqueId, QCL_Server server) {
        save(mContext, uniqueId, server, false);
    }

    public void deleteServer(String uniqueId) {
        db(mContext).getWritableDatabase().delete("server", "unique_id = ?", new String[]{uniqueId});
    }

    private static synchronized void save(Context context, String uniqueId, QCL_Server server, boolean moveToEnd) {
        server.setUniqueID(uniqueId);
        SQLiteDatabase database = db(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", marshall(server));
        int updated = 0;
        if (!moveToEnd) {
            updated = database.update("server", values, "unique_id = ?", new String[]{uniqueId});
        }
        if (updated == 0) {
            try (Cursor cursor = database.rawQuery("SELECT COALESCE(MAX(sort_order), 0) + 1 FROM server", null)) {
                values.put("sort_order", cursor.moveToFirst() ? cursor.getLong(0) : 1);
            }
            values.put("unique_id", uniqueId);
            database.insertWithOnConflict("server", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static byte[] marshall(QCL_Server server) {
        Parcel parcel = Parcel.obtain();
        try {
            server.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    private static QCL_Server unmarshall(byte[] data) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            return QCL_Server.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** One helper per application context, so every caller shares its connection. */
    private static synchronized Db db(Context context) {
        if (sDb == null || sDbContext != context) {
            if (sDb != null) {
                sDb.close();
            }
            sDb = new Db(context);
            sDbContext = context;
        }
        return sDb;
    }

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "qbw_server_list.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS server (unique_id TEXT PRIMARY KEY, "
                    + "sort_order INTEGER NOT NULL, data BLOB NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
