/*
 * The last auto-connect outcome per SSID (hex) and BSSID (without colons), kept in SQLite in the
 * app's private storage. An outcome older than a day has expired.
 */
package com.ixvirio.hotspot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class HotspotConnectivityStateStore extends HotspotStore {
    /**
     * One day in milliseconds, the age at which getExpiredEntries reports a row.
     */
    private static final long MAX_AGE = 24 * 60 * 60 * 1000L;

    public HotspotConnectivityStateStore(Context context) {
        super(context, "connstate.db", "CREATE TABLE state (ssid TEXT, bssid TEXT, status INTEGER, secure INTEGER,"
                + " time INTEGER, PRIMARY KEY (ssid, bssid))");
    }

    public synchronized void addConnectionStateEntry(String ssid, String bssid, int status, int secure) {
        ContentValues v = new ContentValues();
        v.put("ssid", ssid);
        // The BSSID is stored as given, so callers have to use one form for writes and lookups.
        v.put("bssid", bssid);
        v.put("status", status);
        v.put("secure", secure);
        v.put("time", HotspotUtil.timeNow());
        // Replacing on (ssid, bssid) keeps a single row per pair and resets its time to now.
        mDb.insertWithOnConflict("state", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized Hotspot.WiFiNetwork getConnectionState(String ssid, String bssid) {
        try (Cursor c = mDb.rawQuery("SELECT status, secure FROM state WHERE ssid = ? AND bssid = ?",
                new String[] {ssid, bssid})) {
            // Null when the pair has no row. The age is not checked here, so an old outcome is
            // returned until it is deleted.
            if (!c.moveToFirst()) {
                return null;
            }
            Hotspot.WiFiNetwork net = new Hotspot.WiFiNetwork();
            net.ssid = ssid;
            net.bssid = bssid;
            net.status = c.getInt(0);
            net.secure = c.getInt(1);
            return net;
        }
    }

    public synchronized ArrayList<HashMap<String, String>> getExpiredEntries() {
        // The cutoff is now minus one day. A row written at or before that moment counts as
        // expired.
        return entries("SELECT ssid, bssid FROM state WHERE time <= ?", String.valueOf(HotspotUtil.timeNow() - MAX_AGE));
    }

    public synchronized void deleteConnectionStateEntry(String ssid, String bssid) {
        mDb.delete("state", "ssid = ? AND bssid = ?", new String[] {ssid, bssid});
    }

    public synchronized void clearConnectionStateStore() {
        mDb.delete("state", null, null);
    }
}
