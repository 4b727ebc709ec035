/*
 * The service's blacklist, kept in SQLite in the app's private storage. Timed entries per SSID
 * (hex) and BSSID (without colons) carry a failure count and an expiry; an entry whose time has
 * been cleared stops blacklisting but keeps its count, and the timed entries together are the
 * failed-login list. Permanent entries blacklist for good.
 */
package com.ixvirio.hotspot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The database handle, the context and entries() come from HotspotStore, which is created with the
 * file name and the table statements given below.
 */
public class HotspotBlacklist extends HotspotStore {
    /**
     * Each triple is {initial, multiplier, maximum} in minutes and is used by getBlacklistTime.
     */
    private final int[] mWifiOnlyRetry;
    private final int[] mOffloadRetry;

    public HotspotBlacklist(Context context, int wifiOnlyRetryInitial, int wifiOnlyRetryMultiplier,
            int wifiOnlyRetryMaximum, int offloadRetryInitial, int offloadRetryMultiplier,
            int offloadRetryMaximum) {
        super(context, "blacklist.db",
                "CREATE TABLE timed (ssid TEXT, bssid TEXT, count INTEGER, expiry INTEGER, cleared INTEGER,"
                + " PRIMARY KEY (ssid, bssid))",
                "CREATE TABLE permanent (ssid TEXT, bssid TEXT, PRIMARY KEY (ssid, bssid))");
        mWifiOnlyRetry = new int[] {wifiOnlyRetryInitial, wifiOnlyRetryMultiplier, wifiOnlyRetryMaximum};
        mOffloadRetry = new int[] {offloadRetryInitial, offloadRetryMultiplier, offloadRetryMaximum};
    }

    private static String plain(String bssid) {
        // Colons are stripped so that "aa:bb:cc" and "aabbcc" find the same row. A null BSSID is
        // stored as "", which is one SSID-wide key.
        return bssid == null ? "" : bssid.replace(":", "");
    }

    /** The back-off in minutes for the count-th failure, from the matching retry triple. */
    public int getBlacklistTime(int count, boolean wifiOnly) {
        int[] retry = wifiOnly ? mWifiOnlyRetry : mOffloadRetry;
        long time = retry[0];
        // Each failure after the first multiplies the time, stopping once the cap is reached. With
        // {5, 2, 60}, counts 1 to 5 give 5, 10, 20, 40 and 80, and the last is capped to 60. A
        // count of 0 or less gives the initial time.
        for (int i = 1; i < count && time < retry[2]; i++) {
            time *= retry[1];
        }
        // The time is kept as a long so the last multiplication cannot overflow before it is
        // capped.
        return (int) Math.min(time, retry[2]);
    }

    public synchronized void addBlacklistEntry(String ssid, String bssid, int time) {
        // The count restarts at 1 because the row is replaced whole.
        updateBlacklistEntry(ssid, bssid, time, 1, false);
    }

    /** With cleared set the entry stops blacklisting and keeps its count. */
    public synchronized void updateBlacklistEntry(String ssid, String bssid, int time, int count, boolean cleared) {
        ContentValues v = new ContentValues();
        v.put("ssid", ssid);
        v.put("bssid", plain(bssid));
        v.put("count", count);
        // expiry is in milliseconds, computed as now plus minutes times 60000. The long constant
        // keeps the product out of int overflow.
        v.put("expiry", HotspotUtil.timeNow() + time * 60000L);
        v.put("cleared", cleared ? 1 : 0);
        // Replacing on the (ssid, bssid) key overwrites the whole row, including the count and the
        // cleared flag.
        mDb.insertWithOnConflict("timed", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized int getBlacklistCount(String ssid, String bssid) {
        try (Cursor c = mDb.rawQuery("SELECT count FROM timed WHERE ssid = ? AND bssid = ?",
                new String[] {ssid, plain(bssid)})) {
            // A pair with no row counts 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private boolean exists(String sql, String... args) {
        try (Cursor c = mDb.rawQuery(sql, args)) {
            return c.moveToFirst();
        }
    }

    public synchronized boolean isBlacklisted(String ssid) {
        // The time is bound as text but is compared as a number because expiry has INTEGER
        // affinity. Any unexpired, uncleared row for the SSID counts, whatever its BSSID.
        return exists("SELECT 1 FROM timed WHERE ssid = ? AND cleared = 0 AND expiry > ?",
                ssid, String.valueOf(HotspotUtil.timeNow()));
    }

    public synchronized boolean isBlacklisted(String ssid, String bssid) {
        return exists("SELECT 1 FROM timed WHERE ssid = ? AND bssid = ? AND cleared = 0 AND expiry > ?",
                ssid, plain(bssid), String.valueOf(HotspotUtil.timeNow()));
    }

    public synchronized void addPermanentBlacklistEntry(String ssid, String bssid) {
        ContentValues v = new ContentValues();
        v.put("ssid", ssid);
        v.put("bssid", plain(bssid));
        mDb.insertWithOnConflict("permanent", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized boolean isPermanentBlacklisted(String ssid) {
        return exists("SELECT 1 FROM permanent WHERE ssid = ?", ssid);
    }

    public synchronized boolean isPermanentBlacklisted(String ssid, String bssid) {
        return exists("SELECT 1 FROM permanent WHERE ssid = ? AND bssid = ?", ssid, plain(bssid));
    }

    /** A null BSSID deletes all of the SSID's timed entries. */
    public synchronized void deleteBlacklistEntry(String ssid, String bssid) {
        if (bssid == null) {
            mDb.delete("timed", "ssid = ?", new String[] {ssid});
        } else {
            mDb.delete("timed", "ssid = ? AND bssid = ?", new String[] {ssid, plain(bssid)});
        }
    }

    public synchronized ArrayList<HashMap<String, String>> getExpiredEntries() {
        // Only entries still blacklisting are returned; cleared rows never appear here, whatever
        // their expiry.
        return entries("SELECT ssid, bssid FROM timed WHERE cleared = 0 AND expiry <= ?",
                String.valueOf(HotspotUtil.timeNow()));
    }

    public synchronized ArrayList<HashMap<String, String>> getFailedLoginEntries() {
        // Every timed row is returned, cleared or not and expired or not.
        return entries("SELECT ssid, bssid FROM timed");
    }

    public synchronized boolean clearFailedLoginList() {
        mDb.delete("timed", null, null);
        return true;
    }

    public synchronized boolean clearBlacklist() {
        return clearBlacklist(false);
    }

    /** Stops every timed entry blacklisting; with permanent set, the permanent entries go too. */
    public synchronized boolean clearBlacklist(boolean permanent) {
        ContentValues v = new ContentValues();
        v.put("cleared", 1);
        // Every row is marked cleared instead of deleted, so the counts survive and later
        // back-offs keep escalating.
        mDb.update("timed", v, null, null);
        if (permanent) {
            mDb.delete("permanent", null, null);
        }
        return true;
    }

    /** Whether the phone still has an enabled configured network for this SSID. */
    public boolean isProfileInstalled(String ssid, String bssid) {
        // The bssid argument takes no part in the check; a match on the hex SSID of any configured
        // network whose status is not DISABLED is enough.
        List<WifiConfiguration> nets = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE))
                .getConfiguredNetworks();
        if (nets != null) {
            for (WifiConfiguration cfg : nets) {
                if (cfg.SSID != null && HotspotUtil.hexString(cfg.SSID).equals(ssid)
                        && cfg.status != WifiConfiguration.Status.DISABLED) {
                    return true;
                }
            }
        }
        return false;
    }
}
