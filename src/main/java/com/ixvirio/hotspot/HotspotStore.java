/*
 * What the service's SQLite stores share: a database in the app's private storage, created with
 * its schema on first use, and its opening and closing.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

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

    /** The ssid and bssid of each row that a query whose first two columns are those gives. */
    protected ArrayList<HashMap<String, String>> entries(String sql, String... args) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try (Cursor c = mDb.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                HashMap<String, String> h = new HashMap<String, String>();
                h.put("ssid", c.getString(0));
                h.put("bssid", c.getString(1));
                list.add(h);
            }
        }
        return list;
    }

    public void dbClose() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }
}
