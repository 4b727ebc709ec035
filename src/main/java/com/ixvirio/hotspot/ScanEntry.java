/*
 * One access point of the aged scan list: its latest scan result, how many scans in a row saw it
 * and how many in a row missed it.
 */
package com.ixvirio.hotspot;

import android.net.wifi.ScanResult;

public class ScanEntry {
    /** Scans in a row that make an entry active. */
    static int validLimit = 1;
    /** Scans in a row missed that drop an entry. */
    static int missedLimit = 1;

    ScanResult result;
    int seen = 1;
    int missed = 0;
    boolean pending = false;

    ScanEntry(ScanResult result) {
        this.result = result;
    }

    public static void refreshLimits(int valid, int missed) {
        validLimit = valid;
        missedLimit = missed;
    }

    boolean isActive() {
        return pending || seen >= validLimit;
    }
}
