/*
 * The hotspot profile database that ProfileXMLHandler fills and the service reads, kept in SQLite
 * in the app's private storage or, where R.bool.external_db_enabled allows it, on the SD card.
 * SSIDs are stored in hex; a '%' in a stored SSID is a wildcard. The update check downloads a
 * newer database (a text dump of its profiles) from the server named by R.string.profile_server,
 * and the rename calls put the download in place.
 */
package com.ixvirio.hotspot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class HotspotDB {
    private final Context mContext;
    /**
     * Consumed by the first open of the internal file, so reopens after card events do not wipe it
     * again.
     */
    private boolean mFresh;
    private SQLiteDatabase mDb = null;
    private boolean mExternal = false;
    /**
     * Set by failed opens, inserts, deletes and lookups, and cleared only by clearErrors().
     */
    private boolean mErrors = false;
    /**
     * True only when the open that followed deleting the internal file for a fresh start failed.
     */
    private boolean mInitialCorrupt = false;

    /** With fresh set the internal database is started over. */
    public HotspotDB(Context context, boolean fresh) {
        mContext = context;
        mFresh = fresh;
    }

    private File internalFile() {
        return mContext.getDatabasePath("profiles.db");
    }

    private File externalFile() {
        return new File(mContext.getExternalFilesDir(null), "profiles.db");
    }

    public static boolean isExternalDbAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.external_db_enabled)
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean externalDbEnabled() {
        return mContext.getResources().getBoolean(R.bool.external_db_enabled);
    }

    public boolean usingExternal() {
        return mExternal;
    }

    private static SQLiteDatabase open(File file) {
        // The directory is created so the first open on a new install succeeds. IF NOT EXISTS
        // creates the tables in a new file and leaves those of an existing file as they are.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS profile (ssid TEXT, priority INTEGER, wildcard INTEGER,"
                + " psk TEXT, wep TEXT, cpid INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS meta (name TEXT PRIMARY KEY, value TEXT)");
        return db;
    }

    public synchronized boolean dbOpen() {
        // The card file is used only when it is enabled, mounted and already present; otherwise
        // the internal file is opened.
        mExternal = isExternalDbAvailable(mContext) && externalFile().exists();
        // The fresh start applies only to the internal file. If the card file is chosen, mFresh
        // stays set for a later internal open.
        boolean fresh = mFresh && !mExternal;
        if (fresh) {
            internalFile().delete();
            mFresh = false;
        }
        try {
            mDb = open(mExternal ? externalFile() : internalFile());
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "dbOpen: " + e);
            mErrors = true;
            mInitialCorrupt = fresh;
            return false;
        }
    }

    public synchronized void dbClose() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    public boolean errors() {
        return mErrors;
    }

    public void clearErrors() {
        mErrors = false;
    }

    public boolean initialDbCorrupt() {
        return mInitialCorrupt;
    }

    /**
     * The transaction calls are not synchronized and need an open database. They follow the usual
     * begin, success, end order, and ending without marking success rolls back.
     */
    public void transStart() {
        mDb.beginTransaction();
    }

    public void transSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void transEnd() {
        mDb.endTransaction();
    }

    public synchronized boolean addProfile(String ssid, int priority, int wildcard, String psk, String wep, int cpid) {
        try {
            ContentValues v = new ContentValues();
            v.put("ssid", ssid);
            v.put("priority", priority);
            v.put("wildcard", wildcard);
            v.put("psk", psk);
            v.put("wep", wep);
            v.put("cpid", cpid);
            // insertOrThrow throws instead of returning -1, so every failed insert reaches the
            // catch and sets mErrors.
            return mDb.insertOrThrow("profile", null, v) >= 0;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "addProfile: " + e);
            mErrors = true;
            return false;
        }
    }

    /** A null SSID deletes all the profiles of the cpid. */
    public synchronized boolean deleteProfile(String ssid, int cpid) {
        try {
            // Three cases: a null SSID deletes the cpid's rows, cpid 0 deletes the SSID under
            // every cpid, and otherwise both must match. For example, deleteProfile("41", 0)
            // removes every "41" row.
            if (ssid == null) {
                mDb.delete("profile", "cpid = ?", new String[] {String.valueOf(cpid)});
            } else if (cpid == 0) {
                mDb.delete("profile", "ssid = ?", new String[] {ssid});
            } else {
                mDb.delete("profile", "ssid = ? AND cpid = ?", new String[] {ssid, String.valueOf(cpid)});
            }
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "deleteProfile: " + e);
            mErrors = true;
            return false;
        }
    }

    public synchronized void clearProfiles() {
        mDb.delete("profile", null, null);
    }

    private static ProfileXMLHandler.HotspotProfile profile(Cursor c, String ssid) {
        ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
        // getProfile passes the scanned hex, so a wildcard match reports the scanned SSID and not
        // its pattern.
        prof.ssid = ssid != null ? ssid : c.getString(0);
        prof.priority = c.getInt(1);
        prof.wildcard = c.getInt(2);
        prof.psk = c.getString(3);
        prof.wepkey = c.getString(4);
        prof.cpid = c.getInt(5);
        return prof;
    }

    public synchronized ArrayList<ProfileXMLHandler.HotspotProfile> getProfilesForCpid(int cpid) {
        ArrayList<ProfileXMLHandler.HotspotProfile> list = new ArrayList<ProfileXMLHandler.HotspotProfile>();
        try (Cursor c = mDb.rawQuery("SELECT ssid, priority, wildcard, psk, wep, cpid FROM profile WHERE cpid = ?",
                new String[] {String.valueOf(cpid)})) {
            while (c.moveToNext()) {
                list.add(profile(c, null));
            }
        }
        return list;
    }

    /** The best profile for a scanned SSID with the given security, or null. */
    public synchronized ProfileXMLHandler.HotspotProfile getProfile(SSID ssid, boolean secure) {
        String hex = ssid.getString();
        // LIKE treats '%' as any run and '_' as one character, and ignores ASCII case, so hex
        // letters match in either case. A row counts as secure when it has a non-empty psk or wep,
        // and the 0/1 result must equal the requested security.
        try (Cursor c = mDb.rawQuery("SELECT ssid, priority, wildcard, psk, wep, cpid FROM profile"
                + " WHERE (ssid = ? OR (wildcard = 1 AND ? LIKE ssid))"
                + " AND (IFNULL(psk, '') <> '' OR IFNULL(wep, '') <> '') = CAST(? AS INTEGER)"
                + " ORDER BY wildcard, priority DESC LIMIT 1", new String[] {hex, hex, secure ? "1" : "0"})) {
            return c.moveToFirst() ? profile(c, hex) : null;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "getProfile: " + e);
            mErrors = true;
            return null;
        }
    }

    private String meta(String name, String def) {
        try (Cursor c = mDb.rawQuery("SELECT value FROM meta WHERE name = ?", new String[] {name})) {
            // def is returned when the name has no row.
            return c.moveToFirst() ? c.getString(0) : def;
        }
    }

    public synchronized String getLastUpdateId() {
        return meta("update-id", "0");
    }

    public synchronized void setLastUpdateId(String id) {
        ContentValues v = new ContentValues();
        v.put("name", "update-id");
        v.put("value", id);
        mDb.insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The version of the installed database, kept apart from the feed's update id; 0 before any download. */
    public synchronized String getDbVersion() {
        return meta("db-version", "0");
    }

    /** Still the database the app started with: no update has been stored in it. */
    public synchronized boolean getIsInitialDb() {
        // Both a stored "0" and a missing row count as the initial database.
        return "0".equals(getLastUpdateId());
    }

    public synchronized int getExternalDbCpid() {
        // -1 when the internal file is open or the external database holds no cpid row.
        return mExternal ? Integer.parseInt(meta("cpid", "-1")) : -1;
    }

    private static boolean hasSpace(File dir, long bytes) {
        // The bytes needed plus 1 MiB of headroom must be free. A null directory, as when external
        // storage is missing, gives false.
        return dir != null && dir.getUsableSpace() > bytes + 1024 * 1024;
    }

    public boolean isExternalSpaceAvailable(long bytes) {
        return isExternalDbAvailable(mContext) && hasSpace(mContext.getExternalFilesDir(null), bytes);
    }

    public boolean isInternalSpaceAvailable(long bytes) {
        return hasSpace(mContext.getFilesDir(), bytes);
    }

    public boolean isSpaceAvailable(long bytes) {
        // Card space counts only when the card database is enabled; otherwise internal space
        // decides.
        return (externalDbEnabled() && isExternalSpaceAvailable(bytes)) || isInternalSpaceAvailable(bytes);
    }

    /**
     * Reopening reruns dbOpen's choice of file, which is how the card events below switch
     * databases.
     */
    private synchronized void reopen() {
        dbClose();
        dbOpen();
    }

    public void sdcardPresent() {
        // Switches to the card only when it is enabled, the internal file is in use and a card
        // database file exists.
        if (externalDbEnabled() && !mExternal && externalFile().exists()) {
            reopen();
        }
    }

    public void sdcardGone() {
        // With the card unmounted, dbOpen falls back to the internal file.
        if (mExternal) {
            reopen();
        }
    }

    public void sdcardEjected() {
        sdcardGone();
    }

    public synchronized boolean deleteExternalDb() {
        // The file is deleted first, so the reopen that follows can only choose the internal file.
        boolean deleted = externalFile().delete();
        if (mExternal) {
            reopen();
        }
        return deleted;
    }

    /** Fetches a newer database of the given kind into dest; false when there is none. */
    private boolean download(String kind, File dest) {
        try {
            // The current db-version goes as id. A 200 answer means a newer database exists and
            // its body is the dump, stored next to the database as <path>.download.
            HttpURLConnection conn = (HttpURLConnection) new URL("https://"
                    + mContext.getString(R.string.profile_server) + "/db/" + kind + "?id="
                    + getDbVersion()).openConnection();
            if (conn.getResponseCode() != 200) {
                return false;
            }
            dest.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "download " + kind + ": " + e);
            return false;
        }
    }

    private File downloadFile(File db) {
        return new File(db.getPath() + ".download");
    }

    public boolean handleExternalDbSetup() {
        // Passing 0 bytes means the check asks only for the 1 MiB headroom.
        return isExternalSpaceAvailable(0) && download("external", downloadFile(externalFile()));
    }

    public boolean handleInternalDbUpdate() {
        return isInternalSpaceAvailable(0) && download("internal", downloadFile(internalFile()));
    }

    /** Builds a database from a downloaded dump and moves it over the given one. */
    private synchronized void install(File db) {
        File dump = downloadFile(db);
        File built = new File(db.getPath() + ".new");
        // A leftover .new file is deleted so an earlier partial build is not added to.
        built.delete();
        try (BufferedReader in = new BufferedReader(new FileReader(dump))) {
            SQLiteDatabase target = open(built);
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    // The -1 limit keeps trailing empty fields. For example, "41\t1\t0\t\t\t7"
                    // yields six fields with an empty psk and wep, which are stored as null. Lines
                    // with neither 2 nor 6 fields are skipped.
                    String[] f = line.split("\t", -1);
                    ContentValues v = new ContentValues();
                    if (f.length == 2) {
                        v.put("name", f[0]);
                        v.put("value", f[1]);
                        target.insertWithOnConflict("meta", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                    } else if (f.length == 6) {
                        v.put("ssid", f[0]);
                        v.put("priority", Integer.parseInt(f[1]));
                        v.put("wildcard", Integer.parseInt(f[2]));
                        v.put("psk", f[3].isEmpty() ? null : f[3]);
                        v.put("wep", f[4].isEmpty() ? null : f[4]);
                        v.put("cpid", Integer.parseInt(f[5]));
                        target.insert("profile", null, v);
                    }
                }
            } finally {
                target.close();
            }
            // The live database is closed before the built file is moved over it.
            dbClose();
            built.renameTo(db);
            // The dump is deleted only after a successful build; after an exception it stays on
            // disk.
            dump.delete();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotDB", "install " + db + ": " + e);
            dbClose();
        }
        // dbOpen runs on both paths, so the service always ends with a database it has picked
        // again.
        dbOpen();
    }

    public void renameExternalDb() {
        install(externalFile());
    }

    public void renameInternalDb() {
        install(internalFile());
    }
}
