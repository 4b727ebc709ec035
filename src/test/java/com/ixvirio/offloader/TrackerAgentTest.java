/*
 * Sends broadcasts the app listens for and checks the results: a seen-hotspot broadcast posts a
 * tap-to-connect notice whose content intent starts the seen-hotspot flow for that network, a
 * cancelled one removes it, and the back-on alarm's action turns auto-connect on again.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.ixvirio.hotspot.ServiceTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class TrackerAgentTest extends ServiceTestBase {

    /**
     * Runs the main looper after sending, so receivers have run before the checks.
     */
    private void broadcast(Intent i) {
        app.sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oftSeenNoticeIsPostedThenCancelled() {
        broadcast(new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT").putExtra("ssid", "HomeNet")
                .putExtra("bssid", "aa:bb:cc:dd:ee:ff"));
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tap to connect to HomeNet", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent flow = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW", flow.getAction());
        assertEquals("HomeNet", flow.getStringExtra("ssid"));
        broadcast(new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT").putExtra("cancelled", true));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void adaptiveAlarmTurnsAutoConnectBackOn() {
        prefs().edit().putBoolean("auto-connect", false).commit();
        // setPackage limits the broadcast to receivers in the app's own package.
        broadcast(new Intent(HotspotSettingsActivity.AUTO_CONNECT_BACK_ON_ALARM).setPackage(app.getPackageName()));
        assertTrue(prefs().getBoolean("auto-connect", false));
    }
}
