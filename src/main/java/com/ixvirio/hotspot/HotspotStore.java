/*
 * What the service's SQLite stores share: a database in the app's private storage, created with
 * its schema on first use, and its opening and closing.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class HotspotStore {
    protected final Context mContext;
    protected SQLiteDatabase mDb = null;
    private final String mName;
    private final String[] mSchema;

    HotspotStore(Context context, String name, String... schema) {
        mContext = context;
        mName = name;
        mSchema = schema;
    }

    public boolean dbOpen() {
        try {
            mDb = new SQLiteOpenHelper(mContext, mName, null, 1) {
                public void onCreate(SQLiteDatabase db) {
                    for (String sql : mSchema) {
                        db.execSQL(sql);
                    }
                }

                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog(getClass().getSimpleName(), "dbOpen: " + e);
            return false;
        }
    }

    public void dbClose() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }
}
