/*
 * Feeds HotspotService scan lists through Robolectric's Wi-Fi shadow and checks what follows. It
 * covers Wi-Fi configurations added for profiled networks, often-seen-network notices built from
 * the oftseen database, and auto-connect passing over failed candidates. Each test seeds profiles
 * or stores before creating the service. It then sets the scan results, sends SERVICE_SCAN_RESULTS
 * and waits with await for the result.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;

public class HotspotServiceScanTest extends ServiceTestBase {

    @Test
    public void scanWithProfileMatchAddsNetworkEntry() throws Exception {
        acceptTerms();
        // Only CafeNet and Lounge get profiles, so Other must never be configured.
        profile("CafeNet", 2001);
        profile("Lounge", 2001);
        connect(null, null);
        createReadyService();
        scanResults(scan("CafeNet", "00:11:22:33:44:55", "[ESS]", -50), scan("Other", "00:11:22:33:44:66", "[ESS]", -50),
                scan("Lounge", "00:11:22:33:44:77", "[ESS]", -85)); // below the signal threshold, but profiled
        send(HotspotService.SERVICE_SCAN_RESULTS);
        await("CafeNet entry", () -> configured("CafeNet"));
        send(HotspotService.SERVICE_SCAN_RESULTS); // one entry is added per scan
        await("Lounge entry", () -> configured("Lounge"));
        // Other had no profile, so neither scan added an entry for it.
        assertFalse(configured("Other"));
    }

    @Test
    public void oftSeenSecureNetworkReachesNotice() throws Exception {
        acceptTerms();
        connect(null, null);
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        store.dbOpen();
        store.setCurrentTime(HotspotUtil.timeNow());
        store.submit(scan("OldNet", "aa:bb:cc:dd:ee:00", "[WPA2-PSK-CCMP][ESS]", -50));
        store.setState("OldNet", "aa:bb:cc:dd:ee:00", 3); // a network the user said No to, seen today
        store.dbClose();
        // A row is written straight into the seen table with a day number one before today. The
        // value is milliseconds since the epoch divided by a day's length, minus 1. For example,
        // 20000 days plus 5 ms gives 20000, and 19999 is stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("oftseen.db").getPath(), null, 0);
        db.execSQL("INSERT INTO seen VALUES (?, ?, ?)", new Object[] {"HomeNet", "aa:bb:cc:dd:ee:ff",
                HotspotUtil.timeNow() / 86400000L - 1});
        db.close();
        createReadyService();
        // HomeNet is now seen again on a later day than its stored row, which leads to the
        // tap-to-connect notice.
        scanResults(scan("HomeNet", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP][ESS]", -50));
        send(HotspotService.SERVICE_SCAN_RESULTS);
        await("often-seen notice", () -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if ("Tap to connect to HomeNet".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return true;
                }
            }
            return false;
        });
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent oftSeen = null;
        // Keeps the last OFT_SEEN_HOTSPOT broadcast sent, which must name HomeNet's BSSID.
        for (Intent i : sent) {
            if (HotspotService.OFT_SEEN_HOTSPOT.equals(i.getAction())) {
                oftSeen = i;
            }
        }
        assertEquals("aa:bb:cc:dd:ee:ff", oftSeen.getStringExtra("bssid"));
        store.dbOpen();
        assertTrue(store.isNotificationPending());
        assertEquals(3, store.getNonLearning()[0].state); // ignored for 30 days unseen, not at once
        store.dbClose();
    }

    @Test
    public void autoConnectPassesOverFailedCandidatesAndLogsIntoTheReachableOne() throws Exception {
        acceptTerms();
        profile("CafeNet", 2001);
        profile("Gone", 2001);
        profile("Lounge", 2001);
        prefs().edit().putBoolean("report-locations", false).commit(); // no GPS timer counted after the login
        connect(null, null);
        createReadyService();
        scanResults(scan("CafeNet", "00:11:22:33:44:55", "[ESS]", -50), scan("Gone", "00:11:22:33:44:66", "[ESS]", -50),
                scan("Lounge", "00:11:22:33:44:77", "[ESS]", -50));
        // CafeNet is blacklisted through a service intent first, so auto-connect must pass it
        // over.
        send(new Intent(HotspotService.SERVICE_ADD_BLACKLIST).putExtra("ssid", hex("CafeNet"))
                .putExtra("bssid", "001122334455"));
        await("blacklisted", () -> binder().isBlacklisted(hex("CafeNet"), "00:11:22:33:44:55"));
        binder().autoConnect(false);
        send(HotspotService.SERVICE_SCAN_RESULTS);
        await("Gone tried", () -> configured("Gone"));
        // Gone is tried and gives no connection, so Lounge is tried next.
        await("Lounge tried after Gone gave no connection", () -> configured("Lounge"));
        // Only Lounge connects, which ends auto-connect.
        networkState(connect("Lounge", "00:11:22:33:44:77"));
        await("auto-connect done", () -> {
            Intent s = sticky(HotspotService.HOTSPOT_STATUS);
            return s != null && s.getBooleanExtra("autoconnect-done", false);
        });
        assertEquals(HotspotService.HOTSPOT_STATUS_ONLINE, status());
        // In the returned list, blacklisted CafeNet comes first with status 4, and the third entry
        // has status 1.
        List<Hotspot.WiFiNetwork> list = binder().scanList(true);
        assertEquals(hex("CafeNet"), list.get(0).ssid);
        assertEquals(4, list.get(0).status);
        assertEquals(1, list.get(2).status);
        HotspotConnectivityStateStore conn = new HotspotConnectivityStateStore(app);
        conn.dbOpen();
        // The connectivity store keeps status 4 for both the blacklisted CafeNet and the failed
        // Gone.
        assertEquals(4, conn.getConnectionState(hex("CafeNet"), "001122334455").status);
        assertEquals(4, conn.getConnectionState(hex("Gone"), "001122334466").status);
        conn.dbClose();
        // After auto-connect, the service must still be able to handle an intent and return to
        // rest.
        assertStillTakesIntents("Lounge", "00:11:22:33:44:77");
    }

    @Test
    public void autoConnectGoesOnWhenANewScanShortensItsList() throws Exception {
        acceptTerms();
        profile("Gone", 2001);
        connect(null, null);
        createReadyService();
        scanResults(scan("Gone", "00:11:22:33:44:66", "[ESS]", -50), scan("Free", "00:11:22:33:44:88", "[ESS]", -50));
        binder().autoConnect(false);
        send(HotspotService.SERVICE_SCAN_RESULTS);
        await("Gone tried", () -> configured("Gone"));
        // The second list keeps Gone but drops Free's level to -89 while Gone is being tried.
        scanResults(scan("Gone", "00:11:22:33:44:66", "[ESS]", -50), scan("Free", "00:11:22:33:44:88", "[ESS]", -89));
        binder().triggerWiFiScan();
        send(HotspotService.SERVICE_SCAN_RESULTS); // a new list without the weak Free, while Gone is tried
        // Auto-connect must still finish after its candidate list shrinks under it.
        await("auto-connect done", () -> {
            Intent s = sticky(HotspotService.HOTSPOT_STATUS);
            return s != null && s.getBooleanExtra("autoconnect-done", false);
        });
    }
}
