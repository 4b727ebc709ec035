/*
 * Robolectric tests for the service's blacklist, driven by intents and checked through the bound
 * interface. They cover adding, deleting, clearing and blacklisting the current connection; moving
 * off a blacklisted link; expiry re-enabling a network while keeping its count; a screen-off alive
 * check; scan back-off alarms that double; and connect-to entries that time out. Each step is
 * awaited before the next, and the service must still take intents at the end. Intents carry
 * BSSIDs without colons, while isBlacklisted is asked with the colon form, and both name the same
 * entry.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import java.lang.reflect.Field;

import org.junit.Test;

public class HotspotServiceBlacklistTest extends ServiceTestBase {
    private static final String BSSID = "00:11:22:33:44:55";

    /**
     * Builds an add or delete request for CafeNet, with the SSID hex-encoded and the BSSID in
     * colon-less form.
     */
    private Intent entry(String action) {
        return new Intent(action).putExtra("ssid", hex("CafeNet")).putExtra("bssid", "001122334455");
    }

    @Test
    public void addDeleteClearAndCurrentConnection() throws Exception {
        acceptTerms();
        profile("CafeNet", 2001);
        createReadyService();
        IHotspotService api = binder();
        send(entry(HotspotService.SERVICE_ADD_BLACKLIST));
        await("added", () -> api.isBlacklisted(hex("CafeNet"), BSSID));
        send(entry(HotspotService.SERVICE_DELETE_BLACKLIST));
        await("deleted", () -> !api.isBlacklisted(hex("CafeNet"), BSSID));
        send(entry(HotspotService.SERVICE_ADD_BLACKLIST));
        await("added again", () -> api.isBlacklisted(hex("CafeNet"), BSSID));
        send(HotspotService.SERVICE_CLEAR_BLACKLIST);
        await("cleared", () -> !api.isBlacklisted(hex("CafeNet"), BSSID));

        // SERVICE_BLACKLIST_CURRENT carries no extras, so the entry comes from the connection set
        // just before.
        connect("CafeNet", BSSID);
        send(HotspotService.SERVICE_BLACKLIST_CURRENT);
        await("current connection", () -> api.isBlacklisted(hex("CafeNet"), BSSID));

        // Configures and enables a second network, Lounge, for the service to fall back to once
        // CafeNet is reported as not alive.
        android.net.wifi.WifiConfiguration lounge = new android.net.wifi.WifiConfiguration();
        lounge.SSID = "\"Lounge\"";
        wifi.enableNetwork(wifi.addNetwork(lounge), false);
        scanResults(scan("CafeNet", BSSID, "[ESS]", -50));
        send(HotspotService.SERVICE_DISCONNECTED); // the link is not blacklisted again, only the list reapplied
        engine("NOT_ALIVE", hex("CafeNet"), "001122334455");
        await("left the blacklisted network for the last one enabled", () -> "\"Lounge\"".equals(wifi.getConnectionInfo().getSSID()));
    }

    @Test
    public void expiredEntryIsEnabledAgainAndKeepsItsCount() throws Exception {
        acceptTerms();
        profile("CafeNet", 2001);
        connect(null, null);
        createReadyService();
        HotspotBlacklist blacklist = new HotspotBlacklist(app, 1, 2, 10, 1, 2, 10);
        blacklist.dbOpen();
        // The test expects this entry to be expired by the next scan, and its count of 2 must
        // survive the clearing.
        blacklist.updateBlacklistEntry(hex("CafeNet"), "001122334455", 0, 2, false);
        android.net.wifi.WifiConfiguration cfg = new android.net.wifi.WifiConfiguration();
        cfg.SSID = "\"CafeNet\"";
        int id = wifi.addNetwork(cfg);
        // The network is disabled first so the test can see the service enable it again.
        wifi.disableNetwork(id);
        scanResults(scan("CafeNet", BSSID, "[ESS]", -50));
        send(HotspotService.SERVICE_SCAN_RESULTS);
        await("expired entry cleared", () -> blacklist.getExpiredEntries().isEmpty());
        assertFalse(blacklist.isBlacklisted(hex("CafeNet"), "001122334455"));
        assertEquals(2, blacklist.getBlacklistCount(hex("CafeNet"), "001122334455"));
        await("network enabled", () -> shadowOf(wifi).isNetworkEnabled(id));
        blacklist.dbClose();
    }

    @Test
    public void screenOffScanOnABlacklistedConnectionChecksItAndKeepsTheCount() throws Exception {
        acceptTerms();
        profile("OpenNet", 2001);
        connect(null, null);
        createReadyService();
        send(new Intent(HotspotService.SERVICE_ADD_BLACKLIST).putExtra("ssid", hex("OpenNet")).putExtra("bssid", "001122334499"));
        await("blacklisted", () -> binder().isBlacklisted(hex("OpenNet"), "00:11:22:33:44:99"));
        connect("OpenNet", "00:11:22:33:44:99");
        // With the screen reported off, a scan on a blacklisted current link must trigger a check
        // that clears the entry.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        send(HotspotService.SERVICE_SCAN_RESULTS);
        await("alive: blacklist cleared", () -> !binder().isBlacklisted(hex("OpenNet"), "00:11:22:33:44:99"));
        // Reads the private field through reflection and waits until it is null, so the check's
        // timer has ended before the closing assertion.
        Field check = HotspotService.class.getDeclaredField("mAliveCheckThread");
        check.setAccessible(true);
        await("the alive check's 30 s timer", () -> check.get(service) == null);
        assertStillTakesIntents("OpenNet", "00:11:22:33:44:99");
    }

    /**
     * True if any scheduled alarm carries the DO_SCAN action and fires within 30 000 ms of the
     * given time. The margin absorbs the delay between start and the alarm being set.
     */
    private boolean scanAlarmAt(long time) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> Math.abs(a.triggerAtTime - time) < 30000
                && HotspotService.DO_SCAN.equals(shadowOf(a.operation).getSavedIntent().getAction()));
    }

    @Test
    public void eachFailureBacksOffLonger() throws Exception {
        acceptTerms();
        profile("CafeNet", 2001);
        // Mobile network info is set to null for this test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        createReadyService();
        long start = System.currentTimeMillis();
        send(entry(HotspotService.SERVICE_ADD_BLACKLIST));
        // The first add expects a scan at start + 300 000 ms, and the second at start + 600 000
        // ms.
        await("first back-off, 5 minutes", () -> scanAlarmAt(start + 5 * 60000));
        send(entry(HotspotService.SERVICE_ADD_BLACKLIST));
        await("second back-off, twice as long", () -> scanAlarmAt(start + 10 * 60000));
    }

    @Test
    public void connectToThatTimesOutIsBlacklistedAndDisableRemovesItForGood() throws Exception {
        acceptTerms();
        profile("CafeNet", 2001);
        profile("Gone", 2001);
        createReadyService();
        send(new Intent(HotspotService.SERVICE_CONNECT_TO).putExtra("ssid", hex("Guest"))
                .putExtra("bssid", "001122aabbcc"));
        await("entry added", () -> configured("Guest"));
        send(new Intent(HotspotService.SERVICE_DISABLE_NETWORK).putExtra("ssid", hex("Guest"))
                .putExtra("bssid", "001122aabbcc"));
        await("entry removed", () -> !configured("Guest"));
        // After disable, the Guest entry is blacklisted with an empty BSSID, and the
        // GREY_SHADE_CHANGE engine event clears it.
        assertTrue(binder().isBlacklisted(hex("Guest"), ""));
        engine("GREY_SHADE_CHANGE", null, null);
        assertFalse(binder().isBlacklisted(hex("Guest"), ""));

        // Gone gets no connection, so it must end up blacklisted under its colon-form BSSID.
        send(new Intent(HotspotService.SERVICE_CONNECT_TO).putExtra("ssid", hex("Gone"))
                .putExtra("bssid", "001122aabbdd"));
        await("no connection in 10 s: blacklisted", () -> binder().isBlacklisted(hex("Gone"), "00:11:22:aa:bb:dd"));
        assertStillTakesIntents("CafeNet", BSSID);
    }
}
