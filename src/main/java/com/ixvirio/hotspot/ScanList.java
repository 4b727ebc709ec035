/*
 * The aged scan list behind getFilteredScanResults and isInScanList. An access point turns active
 * once enough scans in a row have seen it, stays active while it is missed fewer times than the
 * missed limit, and is then dropped; its raw BSSID is kept as one of the latest removed. An access
 * point being logged into counts as active.
 */
package com.ixvirio.hotspot;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScanList {
    private final Map<String, ScanEntry> entries = new LinkedHashMap<String, ScanEntry>();
    private String[] latestRemoved = new String[0];

    public synchronized void update(List<ScanResult> results) {
        Map<String, ScanResult> now = new LinkedHashMap<String, ScanResult>();
        for (ScanResult r : results) {
            if (r != null && r.BSSID != null) {
                now.put(r.BSSID, r);
            }
        }
        List<String> removed = new ArrayList<String>();
        for (Iterator<Map.Entry<String, ScanEntry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ScanEntry> e = it.next();
            ScanResult r = now.remove(e.getKey());
            ScanEntry entry = e.getValue();
            if (r != null) {
                entry.result = r;
                entry.seen = entry.missed > 0 ? 1 : entry.seen + 1;
                entry.missed = 0;
            } else if (++entry.missed >= ScanEntry.missedLimit) {
                removed.add(e.getKey());
                it.remove();
            }
        }
        for (Map.Entry<String, ScanResult> e : now.entrySet()) {
            entries.put(e.getKey(), new ScanEntry(e.getValue()));
        }
        latestRemoved = removed.toArray(new String[0]);
    }

    public synchronized List<ScanResult> getActive() {
        List<ScanResult> active = new ArrayList<ScanResult>();
        for (ScanEntry e : entries.values()) {
            if (e.isActive()) {
                active.add(e.result);
            }
        }
        return active;
    }

    /** Marks the access point with this colon-less BSSID as active. */
    public synchronized void updatePendingResult(String bssid) {
        for (ScanEntry e : entries.values()) {
            if (e.result.BSSID.replace(":", "").equals(bssid)) {
                e.pending = true;
            }
        }
    }

    public synchronized String[] getLatestRemoved() {
        return latestRemoved;
    }
}
