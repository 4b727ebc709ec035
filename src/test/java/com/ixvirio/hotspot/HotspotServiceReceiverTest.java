/*
 * Checks how HotspotServiceReceiver turns system and app broadcasts into HotspotService intents.
 * deliver sends a broadcast and runs the main looper so the manifest receiver acts. It then takes
 * the service start the receiver recorded and confirms through reachingService that the package
 * manager would route it to HotspotService. The tests compare actions and carried extras, and
 * cover two actions that start no service at all.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class HotspotServiceReceiverTest extends ServiceTestBase {

    /**
     * Returns null when the broadcast started no service; the DO_NOTHING check relies on this.
     */
    private Intent deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
        Intent s = shadowOf(app).getNextStartedService();
        return s == null ? null : reachingService(s);
    }

    private Intent own(String action) {
        // Setting the package limits the broadcast to this app's own receivers, as the app's
        // internal actions are sent.
        return new Intent(action).setPackage(app.getPackageName());
    }

    @Test
    public void eachBroadcastBecomesItsServiceIntent() {
        String[][] plain = {
            {WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, HotspotService.SERVICE_SCAN_RESULTS},
            {Intent.ACTION_BOOT_COMPLETED, HotspotService.SERVICE_BOOT_COMPLETED},
            {Intent.ACTION_POWER_CONNECTED, HotspotService.SERVICE_POWER_CONNECTED},
            {Intent.ACTION_USER_PRESENT, HotspotService.SERVICE_USER_ACTIVITY},
        };
        for (String[] p : plain) {
            Intent s = deliver(new Intent(p[0]));
            assertEquals(p[1], s.getAction());
            // Every mapped service intent is bound to the app's package.
            assertEquals(app.getPackageName(), s.getPackage());
        }
        String[][] media = {
            {Intent.ACTION_MEDIA_MOUNTED, HotspotService.SERVICE_SDCARD_PRESENT},
            {Intent.ACTION_MEDIA_EJECT, HotspotService.SERVICE_SDCARD_EJECTED},
            {Intent.ACTION_MEDIA_REMOVED, HotspotService.SERVICE_SDCARD_GONE},
        };
        // Robolectric hands no broadcast with data to a manifest filter, so these go to the receiver directly.
        for (String[] m : media) {
            new HotspotServiceReceiver().onReceive(app, new Intent(m[0], Uri.parse("file:///sdcard")));
            assertEquals(m[1], shadowOf(app).getNextStartedService().getAction());
        }
        String[][] ours = {
            {HotspotService.DO_LOGOUT, HotspotService.SERVICE_LOGOUT},
            {HotspotService.DO_REPORT_ALARM, HotspotService.SERVICE_REPORT_ALARM_FIRED},
            {HotspotService.DO_PERIODIC_ALIVE_CHECK, HotspotService.SERVICE_ALIVE_CHECK_ALARM_FIRED},
            {HotspotService.DO_EULA_NOTICE_CLEARED, HotspotService.SERVICE_EULA_NOTICE_CLEARED},
            {HotspotService.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED, HotspotService.SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED},
        };
        for (String[] o : ours) {
            assertEquals(o[1], deliver(own(o[0])).getAction());
        }
    }

    @Test
    public void extrasTravelWithTheServiceIntent() {
        Intent login = deliver(own(HotspotService.DO_LOGIN));
        assertEquals(HotspotService.SERVICE_LOGIN, login.getAction());
        // The receiver adds manual_login itself, since the broadcast carries no extras.
        assertTrue(login.getBooleanExtra("manual_login", false));

        Intent flow = deliver(own(HotspotService.DO_OFT_SEEN_HOTSPOT_FLOW).putExtra("ssid", "HomeNet"));
        assertEquals(HotspotService.SERVICE_OFT_SEEN_HOTSPOT, flow.getAction());
        assertEquals("HomeNet", flow.getStringExtra("ssid"));

        // The Wi-Fi state extra passes through unchanged.
        Intent state = deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, state.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));

        // The connectivity broadcast's no-connectivity flag arrives as noConnectivity. Its network
        // info is read back with WifiManager's key, the same key networkState in the base class
        // uses.
        Intent net = deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connect("CafeNet", "00:11:22:33:44:55"))
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(HotspotService.SERVICE_NETWORK_STATE, net.getAction());
        assertTrue(net.getBooleanExtra("noConnectivity", false));
        assertEquals(ConnectivityManager.TYPE_WIFI,
                ((android.net.NetworkInfo) net.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getType());

        // DO_NOTHING starts no service.
        assertNull(deliver(own(HotspotService.DO_NOTHING)));
        // An update opens an activity whose data is the given url, rather than starting the
        // service.
        deliver(own(HotspotService.DO_UPDATE).putExtra("url", "https://ixvirio.com/update"));
        assertEquals(Uri.parse("https://ixvirio.com/update"), shadowOf(app).getNextStartedActivity().getData());
    }
}
