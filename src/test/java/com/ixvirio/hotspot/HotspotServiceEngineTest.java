/*
 * Drives HotspotService through the broadcasts its login engine, its alarms and its screens send,
 * and checks the sticky status, notifications, preferences, alarms, profiles and back-end requests
 * that follow. Each test sets terms, signup and Wi-Fi state before creating the service, so these
 * are in place from its first intent. Engine results are broadcasts that run on the main looper,
 * while service intents go straight to onStart through send. Work that finishes later is polled
 * with await. The helper methods between the tests fire the alive-check alarm, count back-end
 * database requests and look for sent broadcasts.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.webkit.WebView;

import com.ixvirio.offloader.HotspotUsageScreenActivity;
import com.ixvirio.offloader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class HotspotServiceEngineTest extends ServiceTestBase {

    @Test
    public void eachEngineResultGivesItsStatusAndNotice() throws Exception {
        // Terms, signup and the connected network are all set before the service exists, so every
        // row below runs as a signed-up user on CafeNet.
        acceptTerms();
        signupComplete();
        connect("CafeNet", "00:11:22:33:44:55");
        createReadyService();
        // Each row holds an engine action, the status the sticky status broadcast must then carry,
        // and the expected text of notification 100, or null where that text is not checked. All
        // rows run in order against the same service.
        Object[][] results = {
            {"LOGIN_STARTED", 0, "Logging in to CafeNet"},
            {"LOGIN_SUCCESSFUL", 1, "Logged in to CafeNet"},
            {"LOGOUT_FAILED", 3, "Logout failed for CafeNet"},
            {"LOGOUT_STARTED", 4, "Logging out of CafeNet"},
            {"LOGOUT_COMPLETED", 5, "Logged out of CafeNet"},
            {"LOGIN_NONE_REQUIRED", 1, "Logged in to CafeNet"},
            {"LOGIN_NO_ACCOUNT", 2, "No account for CafeNet"},
            {"LOGIN_FAILED", 3, "Login failed for CafeNet"},
            {"NOT_ALIVE", 3, "Limited connectivity"},
            {"ALIVE_STARTED", 8, null},
            {"ALIVE", 1, null},
        };
        for (Object[] r : results) {
            // The SSID travels hex-encoded and the BSSID without colons, the form the engine's
            // broadcasts carry in these tests.
            engine((String) r[0], hex("CafeNet"), "001122334455");
            // The action is the assertion message, so a failure names the row that broke.
            assertEquals((String) r[0], r[1], status());
            if (r[2] != null) {
                assertEquals((String) r[0], r[2], notificationText(100));
            }
        }
        // The rows do not pin which result posts notification 101; only its title and text after
        // the loop are checked.
        Notification welcome = shadowOf(notifications).getNotification(101);
        assertEquals("Welcome back", welcome.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Cafe Net", welcome.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Two update broadcasts are sent in order. The later url is the one found on the update
        // notification's content intent, so the second update replaces the first under the same
        // id.
        for (String version : new String[] {"1.1", "1.2"}) {
            app.sendBroadcast(new Intent("com.ixvirio.hotspot.SOFTWARE_UPDATE").setPackage(app.getPackageName())
                    .putExtra("url", "https://www.ixvirio.com/offloader-" + version));
            // Idling runs the receiver for this broadcast before the next one is sent.
            ShadowLooper.idleMainLooper();
        }
        Notification update = shadowOf(notifications).getNotification(HotspotService.UPDATE_NOTIFICATION_ID);
        assertEquals("https://www.ixvirio.com/offloader-1.2", shadowOf(update.contentIntent).getSavedIntent().getStringExtra("url"));
        // Asking for terms acceptance sets status 3 and posts the terms notification under its own
        // id.
        engine("LOGIN_NEED_TC_ACCEPT", hex("CafeNet"), "001122334455");
        assertEquals(3, status());
        assertNotNull(shadowOf(notifications).getNotification(HotspotService.TC_NOTIFICATION_ID));
    }

    @Test
    public void eulaStateShowsTheNoticeAndClearingItSetsTheAlarm() throws Exception {
        // Terms are not accepted here, which the terms notice depends on.
        createReadyService();
        send(new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE).putExtra("displayed", false));
        // await is used because the notice is not checked until after send returns.
        await("terms notice", () -> shadowOf(notifications).getNotification(103) != null);
        send(HotspotService.SERVICE_EULA_NOTICE_CLEARED);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm must fire exactly at the stored next-eula-notification-time and re-send
        // SERVICE_EULA_SCREEN_STATE. Clearing the notice therefore schedules a later check instead
        // of dropping the reminder.
        await("notice alarm", () -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a ->
                a.triggerAtTime == prefs().getLong("next-eula-notification-time", -1)
                && HotspotService.SERVICE_EULA_SCREEN_STATE.equals(shadowOf(a.operation).getSavedIntent().getAction())));
        send(new Intent(HotspotService.SERVICE_EULA_SCREEN_STATE).putExtra("displayed", true));
        await("notice gone", () -> shadowOf(notifications).getNotification(103) == null);
        // getLong returning its -1 default shows the stored time was removed or reset once the
        // screen is shown.
        assertEquals(-1, prefs().getLong("next-eula-notification-time", -1));
    }

    @Test
    public void bootTurnsAutoConnectOnAndTestsTheNetworkAndPowerTurnsWifiOn() throws Exception {
        acceptTerms();
        // Auto-connect starts off, so finding it on after the boot intent proves that boot turned
        // it on.
        prefs().edit().putBoolean("auto-connect", false).commit();
        connect("OpenNet", "00:11:22:33:44:99");
        createReadyService();
        send(HotspotService.SERVICE_BOOT_COMPLETED);
        await("alive check", () -> status() == HotspotService.HOTSPOT_STATUS_ONLINE);
        assertTrue(prefs().getBoolean("auto-connect", false));

        // Wi-Fi is turned off first, so only the power-connected intent can turn it back on.
        wifi.setWifiEnabled(false);
        send(HotspotService.SERVICE_POWER_CONNECTED);
        await("wifi on", () -> wifi.isWifiEnabled());
    }

    /** Fires the armed alive-check alarm; its broadcast reaches the service through the app's receiver. */
    private void fireAliveCheckAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Finds the first scheduled alarm whose pending intent carries the periodic alive-check
        // action, or null.
        java.util.function.Supplier<ShadowAlarmManager.ScheduledAlarm> armed = () -> shadowOf(alarms).getScheduledAlarms()
                .stream().filter(a -> HotspotService.DO_PERIODIC_ALIVE_CHECK.equals(shadowOf(a.operation).getSavedIntent()
                .getAction())).findFirst().orElse(null);
        await("alive check armed", () -> armed.get() != null);
        shadowOf(alarms).fireAlarm(armed.get());
        // Right after firing, no alive-check alarm is left scheduled.
        assertNull(armed.get());
        ShadowLooper.idleMainLooper();
        // Robolectric only records the service start made by the receiver. The recorded intent,
        // after skipping the action-less one binding leaves, is handed to send so the service
        // handles it.
        Intent fired = nextServiceAction();
        assertEquals(HotspotService.SERVICE_ALIVE_CHECK_ALARM_FIRED, fired.getAction());
        send(fired);
    }

    @Test
    public void aliveCheckKeepsRepeatingWithWifiDownAndCountsTheSessionsItOpens() throws Exception {
        acceptTerms();
        // Starts with no link, so the first alarm meets a dead connection.
        connect(null, null);
        createReadyService();
        fireAliveCheckAlarm();
        await("no login on the dead link", () -> status() == HotspotService.HOTSPOT_STATUS_FAILED);
        // The network comes up without a network-state intent, so only the next alarm can start
        // the login.
        connect("CafeNet", "00:11:22:33:44:55");
        fireAliveCheckAlarm();
        await("logged in by the alive check", () -> status() == HotspotService.HOTSPOT_STATUS_ONLINE);
        networkState(connect(null, null));
        await("no connectivity", () -> status() == HotspotService.HOTSPOT_STATUS_NO_CONNECTIVITY);
        // The usage screen must report exactly one session: the failed check on the dead link
        // added none, and the login added one.
        HotspotUsageScreenActivity usage = Robolectric.buildActivity(HotspotUsageScreenActivity.class).setup().get();
        String shown = shadowOf((WebView) usage.findViewById(R.id.offload_webview)).getLastLoadData().data;
        assertTrue(shown, shown.contains("Wi-Fi sessions: 1"));
    }

    @Test
    public void wifiTurnedOffDropsTheNoticesAndThePendingOftSeenNotice() throws Exception {
        acceptTerms();
        connect("CafeNet", "00:11:22:33:44:55");
        createReadyService();
        // A successful login posts notification 100, which turning Wi-Fi off must remove.
        engine("LOGIN_SUCCESSFUL", hex("CafeNet"), "001122334455");
        assertNotNull(shadowOf(notifications).getNotification(100));
        HotspotOftSeenStore store = new HotspotOftSeenStore(app);
        store.dbOpen();
        // A pending often-seen notice is planted for another network before Wi-Fi goes off.
        store.setNotificationPending("HomeNet", "aa:bb:cc:dd:ee:ff", true);
        wifi.setWifiEnabled(false);
        // The shadow's state and the intent's extra both say disabled, as a real state change
        // would.
        send(new Intent(HotspotService.SERVICE_WIFI_STATE).putExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE,
                android.net.wifi.WifiManager.WIFI_STATE_DISABLED));
        await("notice gone", () -> shadowOf(notifications).getNotification(100) == null);
        assertFalse(store.isNotificationPending());
        // Dropping the pending notice also broadcasts OFT_SEEN_HOTSPOT with cancelled set.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                HotspotService.OFT_SEEN_HOTSPOT.equals(i.getAction()) && i.getBooleanExtra("cancelled", false)));
        store.dbClose();
    }

    private long databaseChecks() {
        // The stub's request log is static and lasts for the whole test class, so this count
        // includes earlier tests. Callers compare it with a count taken beforehand.
        return backend.requests.stream().filter(r -> r.startsWith("/db/internal")).count();
    }

    /** Sends a login or alive result as the engine does and waits until the database check and update it start are over. */
    private void engineChecksTheDatabase(String started, String done) throws Exception {
        // Snapshot taken before the two results, so only requests they cause count.
        long checks = databaseChecks();
        engine(started, hex("CafeNet"), "001122334455");
        engine(done, hex("CafeNet"), "001122334455");
        assertEquals(HotspotService.HOTSPOT_STATUS_ONLINE, status());
        // The check thread is an instance field and the update flag is static, hence get(service)
        // and get(null).
        java.lang.reflect.Field check = HotspotService.class.getDeclaredField("mDbUpdateCheckThread");
        java.lang.reflect.Field update = HotspotService.class.getDeclaredField("mProfileUpdateRunning");
        check.setAccessible(true);
        update.setAccessible(true);
        // Done means a new database request was made, the check thread has ended, and no profile
        // update is still running.
        await(done + " checks the database", () -> databaseChecks() > checks && check.get(service) == null
                && !(Boolean) update.get(null));
    }

    @Test
    public void afterTheFirstFeedLoginAndAliveCheckInstallTheServersDatabase() throws Exception {
        acceptTerms();
        signupComplete();
        connect("CafeNet", "00:11:22:33:44:55");
        createReadyService();
        // A profile update brings the secure HomeMember and open EasyWiFi profiles, but not
        // CafeNet yet.
        send(HotspotService.SERVICE_UPDATE_PROFILE);
        await("personal and dsnet profiles", () -> hasProfile("HomeMember", true) && hasProfile("EasyWiFi", false));
        assertFalse(hasProfile("CafeNet", false));
        // A login and then an alive check each run their database check. The downloaded CafeNet
        // and Air_Paris profiles are only looked for after both.
        engineChecksTheDatabase("LOGIN_STARTED", "LOGIN_SUCCESSFUL");
        engineChecksTheDatabase("ALIVE_STARTED", "ALIVE");
        await("downloaded database", () -> hasProfile("CafeNet", false) && hasProfile("Air_Paris", false));
    }

    @Test
    public void locationFixIsReportedWithTheScan() throws Exception {
        acceptTerms();
        connect(null, null);
        createReadyService();
        // The scan holds CafeNet with a BSSID the location search must later show.
        scanResults(scan("CafeNet", "00:11:22:33:44:77", "[ESS]", -50));
        Location fix = new Location("gps");
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        binder().setLocationFix(fix);
        send(HotspotService.SERVICE_LOCATION);
        // The search around the fix must return an entry whose list holds the scanned BSSID
        // without colons. That shows the report joined the fix to the scan.
        await("location report", () -> binder().locationSearch(48.85, 2.35, 48.8, 2.3, 48.9, 2.4, 0, 10, 0, false, 0, 0, 0)
                .stream().anyMatch(l -> String.valueOf(((java.util.Map) l).get("list")).contains("001122334477")));
    }

    private boolean broadcastSent(String action) {
        // Looks through every broadcast the application has sent during this test.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void userActivitySignsUpAndRegistersOnceTheTermsAreAccepted() throws Exception {
        // Terms are not accepted yet, so the first user activity must end unregistered.
        connect("CafeNet", "00:11:22:33:44:55");
        createReadyService();
        send(HotspotService.SERVICE_USER_ACTIVITY);
        await("registration answered", () -> broadcastSent("com.ixvirio.hotspot.deviceUnregistered"));
        assertFalse(HotspotService.isSignupComplete(app));
        assertFalse(binder().registrationIsComplete());

        // Once terms are accepted, the same intent completes signup, registers the device and
        // leads to a login that reaches the online status.
        acceptTerms();
        send(HotspotService.SERVICE_USER_ACTIVITY);
        await("signup", () -> HotspotService.isSignupComplete(app));
        await("registered", () -> broadcastSent("com.ixvirio.hotspot.deviceRegistered"));
        assertTrue(binder().registrationIsComplete());
        await("the login after signup", () -> status() == HotspotService.HOTSPOT_STATUS_ONLINE);
    }
}
