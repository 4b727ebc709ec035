/*
 * Counts the service's Wi-Fi sessions and keeps the periodic alive check going while one lasts. A
 * session starts when the reporter finds Wi-Fi connected and ends when the service reports no
 * connectivity. Its state survives service restarts in the app's preferences.
 */
package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class HotspotSessionReporter {
    static final long ALIVE_CHECK_PERIOD = 15 * 60 * 1000L;
    private static HotspotSessionReporter sInstance = null;

    private final Context mContext;
    private Hotspot mHotspot = null;
    private long mSessionStart = 0;
    private int mSessionCount = 0;

    private HotspotSessionReporter(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized HotspotSessionReporter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HotspotSessionReporter(context);
        }
        return sInstance;
    }

    public void setHotspot(Hotspot hotspot) {
        mHotspot = hotspot;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("session-reporter", Context.MODE_PRIVATE);
    }

    public synchronized void restoreState() {
        mSessionStart = prefs().getLong("session-start", 0);
        mSessionCount = prefs().getInt("session-count", 0);
        schedulePeriodicAliveCheck();
    }

    public synchronized void saveState() {
        prefs().edit().putLong("session-start", mSessionStart).putInt("session-count", mSessionCount).commit();
    }

    /** Sets the next alive check and, while Wi-Fi is connected, opens a session if none is open. */
    public synchronized void schedulePeriodicAliveCheck() {
        if (mSessionStart == 0 && HotspotUtil.isWifiConnected(mContext, null)) {
            mSessionStart = HotspotUtil.timeNow();
        }
        Intent i = new Intent(HotspotService.DO_PERIODIC_ALIVE_CHECK);
        i.setPackage(mContext.getPackageName());
        ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                HotspotUtil.timeNow() + ALIVE_CHECK_PERIOD, PendingIntent.getBroadcast(mContext, 0, i, 0));
        saveState();
    }

    /** Ends the current Wi-Fi session, if one is open, and counts it. */
    public synchronized void setStateNoConnectivity() {
        if (mSessionStart != 0) {
            Hotspot.hotspotLog("HotspotSessionReporter", "Wi-Fi session of "
                    + (HotspotUtil.timeNow() - mSessionStart) / 1000 + " s ended");
            mSessionStart = 0;
            mSessionCount++;
            saveState();
        }
    }

    public synchronized int getSessionCount() {
        return mSessionCount;
    }

    public synchronized void resetSessionCount() {
        mSessionCount = 0;
        saveState();
    }
}
