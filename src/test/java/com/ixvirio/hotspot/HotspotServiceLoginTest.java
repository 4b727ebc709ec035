/*
 * Checks that a connected network-state intent leads HotspotService to the online status and a
 * logged-in notice, and that a disconnected one leads to the no-connectivity status and a
 * not-connected notice.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HotspotServiceLoginTest extends ServiceTestBase {

    @Test
    public void wifiConnectStartsLoginAndDisconnectPostsNotConnected() throws Exception {
        acceptTerms();
        // createService does not wait for the profile database, so the login status is polled with
        // await.
        createService();
        networkState(connect("CafeNet", "00:11:22:33:44:55"));
        await("login status", () -> status() == HotspotService.HOTSPOT_STATUS_ONLINE);
        await("logged-in notice", () -> ("Logged in to CafeNet").equals(notificationText(100)));

        networkState(connect(null, null));
        await("no connectivity", () -> status() == HotspotService.HOTSPOT_STATUS_NO_CONNECTIVITY);
        assertEquals("Wi-Fi not connected", notificationText(100));
    }
}
