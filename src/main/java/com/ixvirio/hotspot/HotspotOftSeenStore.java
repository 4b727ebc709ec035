/*
 * The often-seen secure networks, kept in SQLite in the app's private storage under the raw scan
 * SSID and BSSID: their security, state (0 learning, 1 reporting, 2 reported, 3 ignoring), the days
 * on which they were seen, when they were last seen, connected and noticed, how many notices were
 * sent, and the one notice that may be pending.
 */
package com.ixvirio.hotspot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class HotspotOftSeenStore extends HotspotStore {
    /**
     * Day numbers are mCurrentTime / DAY, whole days since the epoch in UTC.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Set by the caller before submit and getQualifyingLearning, which read it for lastSeen and
     * day numbers. It is 0 until set.
     */
    private long mCurrentTime = 0;

    /** One stored network; setState and resetReportingCounters are stored at once. */
    public class OftSeenHotspot {
        public String ssid;
        public String bssid;
        public int state;
        public long lastSeen;
        public long lastConnected;
        public long lastSentIntent;
        public int numSentIntent;

        public void setState(int newState) {
            state = newState;
            HotspotOftSeenStore.this.setState(ssid, bssid, newState);
        }

        public void resetReportingCounters() {
            lastSentIntent = 0;
            numSentIntent = 0;
            HotspotOftSeenStore.this.resetReportingCounters(ssid, bssid);
        }
    }

    public HotspotOftSeenStore(Context context) {
        super(context, "oftseen.db",
                "CREATE TABLE hotspot (ssid TEXT, bssid TEXT, security INTEGER, state INTEGER, lastSeen INTEGER,"
                + " lastConnected INTEGER, lastSentIntent INTEGER, numSentIntent INTEGER, PRIMARY KEY (ssid, bssid))",
                "CREATE TABLE seen (ssid TEXT, bssid TEXT, day INTEGER, PRIMARY KEY (ssid, bssid, day))",
                "CREATE TABLE pending (id INTEGER PRIMARY KEY, ssid TEXT, bssid TEXT, pending INTEGER)",
                "INSERT INTO pending VALUES (1, NULL, NULL, 0)");
    }

    public void setCurrentTime(long time) {
        mCurrentTime = time;
    }

    /** Records a sighting at the current time. */
    public synchronized void submit(ScanResult sr) {
        // Security is 1 for WEP, 3 for WPA2 or RSN, and 2 for anything else. For example,
        // "[WPA-PSK-CCMP]" gives 2 and "[WPA2-PSK-CCMP]" gives 3.
        int security = sr.capabilities.contains("WEP") ? 1
                : (sr.capabilities.contains("WPA2") || sr.capabilities.contains("RSN")) ? 3 : 2;
        String[] key = new String[] {sr.SSID, sr.BSSID};
        ContentValues v = new ContentValues();
        v.put("security", security);
        v.put("lastSeen", mCurrentTime);
        // The update is tried first, so a known network keeps its state and counters. Only when no
        // row changed is it inserted in state 0 with zeroed counters.
        if (mDb.update("hotspot", v, "ssid = ? AND bssid = ?", key) == 0) {
            v.put("ssid", sr.SSID);
            v.put("bssid", sr.BSSID);
            v.put("state", 0);
            v.put("lastConnected", 0);
            v.put("lastSentIntent", 0);
            v.put("numSentIntent", 0);
            mDb.insert("hotspot", null, v);
        }
        ContentValues day = new ContentValues();
        day.put("ssid", sr.SSID);
        day.put("bssid", sr.BSSID);
        day.put("day", mCurrentTime / DAY);
        // Ignoring conflicts keeps one row per network and day, however many sightings there are.
        // For example, a time of 3*DAY + 5 is day 3.
        mDb.insertWithOnConflict("seen", null, day, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private OftSeenHotspot[] query(String where, String... args) {
        List<OftSeenHotspot> list = new ArrayList<OftSeenHotspot>();
        try (Cursor c = mDb.rawQuery("SELECT ssid, bssid, state, lastSeen, lastConnected, lastSentIntent,"
                + " numSentIntent FROM hotspot h WHERE " + where, args)) {
            while (c.moveToNext()) {
                OftSeenHotspot h = new OftSeenHotspot();
                h.ssid = c.getString(0);
                h.bssid = c.getString(1);
                h.state = c.getInt(2);
                h.lastSeen = c.getLong(3);
                h.lastConnected = c.getLong(4);
                h.lastSentIntent = c.getLong(5);
                h.numSentIntent = c.getInt(6);
                list.add(h);
            }
        }
        // An empty result gives null and not an empty array.
        return list.isEmpty() ? null : list.toArray(new OftSeenHotspot[0]);
    }

    /** Learning networks seen on at least minUniqueDays days within the last daysSeenLimit days. */
    public synchronized OftSeenHotspot[] getQualifyingLearning(int minUniqueDays, int daysSeenLimit) {
        // The window holds days greater than today minus the limit, which is the last
        // daysSeenLimit days including today. With today at 100 and a limit of 7, days 94 to 100
        // count. CAST is needed because a COUNT compared with a text parameter would never be
        // greater or equal.
        return query("state = 0 AND (SELECT COUNT(*) FROM seen s WHERE s.ssid = h.ssid AND s.bssid = h.bssid"
                + " AND s.day > ?) >= CAST(? AS INTEGER)", String.valueOf(mCurrentTime / DAY - daysSeenLimit),
                String.valueOf(minUniqueDays));
    }

    /** Networks in any state but learning, or null when there are none. */
    public synchronized OftSeenHotspot[] getNonLearning() {
        return query("state <> 0");
    }

    public synchronized void remove(OftSeenHotspot h) {
        String[] key = new String[] {h.ssid, h.bssid};
        mDb.delete("hotspot", "ssid = ? AND bssid = ?", key);
        // The seen days go too, so a network seen again starts learning from nothing.
        mDb.delete("seen", "ssid = ? AND bssid = ?", key);
    }

    private void update(String ssid, String bssid, ContentValues v) {
        mDb.update("hotspot", v, "ssid = ? AND bssid = ?", new String[] {ssid, bssid});
    }

    public synchronized void setState(String ssid, String bssid, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        update(ssid, bssid, v);
    }

    public synchronized void resetReportingCounters(String ssid, String bssid) {
        ContentValues v = new ContentValues();
        v.put("lastSentIntent", 0);
        v.put("numSentIntent", 0);
        update(ssid, bssid, v);
    }

    /** A notice was sent and went away: its time is kept and it is counted. */
    public synchronized void setLastSentIntent(String ssid, String bssid, long time) {
        mDb.execSQL("UPDATE hotspot SET lastSentIntent = ?, numSentIntent = numSentIntent + 1"
                + " WHERE ssid = ? AND bssid = ?", new Object[] {time, ssid, bssid});
    }

    /** Called with a login's hex SSID and colon-less BSSID. */
    public synchronized void setLastConnected(String hexSsid, String bssid) {
        if (hexSsid != null && bssid != null) {
            // Rows hold the raw scan SSID, so the hex is turned back. Colons are stripped on both
            // sides because the stored BSSID keeps the scan form.
            mDb.execSQL("UPDATE hotspot SET lastConnected = ? WHERE ssid = ? AND REPLACE(bssid, ':', '') = ?",
                    new Object[] {HotspotUtil.timeNow(), HotspotUtil.unhexString(hexSsid), bssid.replace(":", "")});
        }
    }

    public synchronized int getSecurity(String ssid, String bssid) {
        try (Cursor c = mDb.rawQuery("SELECT security FROM hotspot WHERE ssid = ? AND bssid = ?",
                new String[] {ssid, bssid})) {
            // 0 when the network is unknown.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Null names keep the last ones, so the cleared notice can still be told apart. */
    public synchronized void setNotificationPending(String ssid, String bssid, boolean pending) {
        ContentValues v = new ContentValues();
        v.put("pending", pending ? 1 : 0);
        if (ssid != null) {
            v.put("ssid", ssid);
        }
        if (bssid != null) {
            v.put("bssid", bssid);
        }
        // No WHERE clause is needed, because the table only ever holds the seeded row.
        mDb.update("pending", v, null, null);
    }

    private String pending(int column) {
        try (Cursor c = mDb.rawQuery("SELECT ssid, bssid, pending FROM pending", null)) {
            // The pending column is read as text, so isNotificationPending compares with "1". Null
            // is returned if the row is missing.
            return c.moveToFirst() ? c.getString(column) : null;
        }
    }

    public synchronized boolean isNotificationPending() {
        return "1".equals(pending(2));
    }

    public synchronized String getPendingNotificationSSID() {
        return pending(0);
    }

    public synchronized String getPendingNotificationBSSID() {
        return pending(1);
    }
}
