/*
 * The app's own traffic counter: every R.integer.traffic_stats_polling_period seconds it samples
 * the platform's counters and adds what was sent and received over Wi-Fi (offloaded) and over the
 * mobile network since the last sample. The usage screen shows and resets the totals.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class TrafficStats {
    public static final String WIFI_SENT = "wifi-sent";
    public static final String WIFI_RECEIVED = "wifi-received";
    public static final String CELL_SENT = "cell-sent";
    public static final String CELL_RECEIVED = "cell-received";
    public static final String SINCE = "since";

    private static Timer sTimer = null;
    private static long[] sLast = null;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("traffic-stats", Context.MODE_PRIVATE);
    }

    public static synchronized void startPeriodicCheck(final Context c) {
        if (sTimer != null) {
            return;
        }
        long period = c.getResources().getInteger(R.integer.traffic_stats_polling_period) * 1000L;
        sTimer = new Timer("TrafficStats", true);
        sTimer.schedule(new TimerTask() {
            public void run() {
                sample(c);
            }
        }, 0, period);
    }

    /** Adds what the counters moved since the last sample to the totals. */
    public static synchronized void sample(Context c) {
        long mobileTx = android.net.TrafficStats.getMobileTxBytes();
        long mobileRx = android.net.TrafficStats.getMobileRxBytes();
        long[] now = new long[] {android.net.TrafficStats.getTotalTxBytes() - mobileTx,
                android.net.TrafficStats.getTotalRxBytes() - mobileRx, mobileTx, mobileRx};
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor e = p.edit();
        if (p.getLong(SINCE, 0) == 0) {
            e.putLong(SINCE, HotspotUtil.timeNow());
        }
        if (sLast != null) {
            String[] keys = {WIFI_SENT, WIFI_RECEIVED, CELL_SENT, CELL_RECEIVED};
            for (int i = 0; i < keys.length; i++) {
                e.putLong(keys[i], p.getLong(keys[i], 0) + Math.max(0, now[i] - sLast[i]));
            }
        }
        e.commit();
        sLast = now;
    }

    /** A mobile interface came up: its counters start again, so the next sample is a baseline. */
    public static synchronized void interfaceAdded() {
        sLast = null;
    }

    /** A mobile interface went away: what it moved is counted before its counters go. */
    public static synchronized void interfaceRemoved(Context c) {
        sample(c);
        sLast = null;
    }

    public static long get(Context c, String key) {
        return prefs(c).getLong(key, 0);
    }

    public static synchronized void reset(Context c) {
        prefs(c).edit().clear().putLong(SINCE, HotspotUtil.timeNow()).commit();
    }
}
