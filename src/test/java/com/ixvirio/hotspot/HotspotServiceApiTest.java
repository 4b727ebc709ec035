package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class HotspotServiceApiTest extends ServiceTestBase {
    private boolean connected;

    private EasyWiFiManager manager() throws Exception {
        createReadyService();
        EasyWiFiManager m = new EasyWiFiManager(app, new EasyWiFiManagerCallbacks() {
            public void serviceConnected() {
                connected = true;
            }

            public void serviceDisconnected() {
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(connected);
        return m;
    }

    @Test
    public void accountCallsReachTheBackEnd() throws Exception {
        EasyWiFiManager m = manager();
        assertEquals(36, m.uuid().length());
        assertEquals("1.0-stub", m.version());
        List<Map<String, Object>> providers = m.providerList("cafe");
        assertEquals(1, providers.size());
        assertEquals("Member number", providers.get(0).get("usernameLabel"));
        assertEquals(2001, providers.get(0).get("provId"));
        assertTrue(m.credentialAdd(2001, "member-1", "pw"));
        assertEquals("Cafe Net", m.credentialList().get(0).get("name"));
        assertTrue(m.credentialEdit(2001, "member-2", "pw2"));
        assertFalse(m.credentialAdd(9999, "nobody", "pw"));
        assertTrue(m.credentialDelete(2001));
        assertTrue(m.credentialList().isEmpty());

        IHotspotService api = binder();
        assertEquals(4f, api.metaDataUpload("001122334455", 7, "Corner Cafe", "Main St", 4, Arrays.asList("quiet", "power"),
                "Good coffee", null, null, 0), 0);
        assertEquals(3f, api.metaDataUpload("001122334455", 7, null, null, 2, Arrays.asList("slow"), null, null, null, 0), 0);
        assertEquals(-1f, api.metaDataUpload("001122334455", 7, null, null, 9, null, null, null, null, 0), 0);
        Map venue = api.metaData("001122334455", 7);
        assertEquals("Corner Cafe", venue.get("name"));
        assertEquals(3.0, ((Number) venue.get("rating")).doubleValue(), 0);
        assertEquals(Arrays.asList("quiet", "power", "slow"), venue.get("tags"));
        assertNull(api.metaData("001122334455", 8));
        m.close();
    }

    @Test
    public void networkCallsReachTheService() throws Exception {
        acceptTerms();
        signupComplete();
        profile("Air_Paris", 2002);
        connect("Air_Paris", "00:11:22:33:44:88");
        prefs().edit().putBoolean("report-locations", false).commit(); // no GPS timer counted after the login
        EasyWiFiManager m = manager();
        m.login();
        await("terms asked for", () -> binder().isBlacklisted(hex("Air_Paris"), "00:11:22:33:44:88"));
        assertFalse(m.getEasyWiFiNetworkEnabled());
        assertTrue(m.setEasyWiFiNetworkEnabled(true, false));
        assertTrue(m.getEasyWiFiNetworkEnabled());
        assertEquals("Air Wave terms\u0001https://wsapi.ixvirio.com/terms", binder().getTC("Air_Paris", "00:11:22:33:44:88"));
        assertTrue(m.acceptTC("Air_Paris", "00:11:22:33:44:88"));
        assertFalse(binder().isBlacklisted(hex("Air_Paris"), "00:11:22:33:44:88"));
        m.login();
        await("login after terms", () -> status() == HotspotService.HOTSPOT_STATUS_ONLINE);

        connect("CafeNet", "00:11:22:33:44:55");
        binder().logout();
        await("no logout where not logged in", () -> status() == HotspotService.HOTSPOT_STATUS_FAILED);
        connect("Air_Paris", "00:11:22:33:44:88");
        binder().logout();
        await("logged out", () -> status() == HotspotService.HOTSPOT_STATUS_LOGGED_OUT);
        binder().logout(); // no longer logged in: the engine starts none
        assertStillTakesIntents("Air_Paris", "00:11:22:33:44:99");
        m.close();
    }
}
