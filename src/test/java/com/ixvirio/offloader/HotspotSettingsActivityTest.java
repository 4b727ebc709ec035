/*
 * Exercises the settings screen by calling each preference's click listener directly and checking
 * stored values, checkbox states, the alarm that turns auto-connect back on, the clipboard and the
 * screens opened. open must run first in each test: it accepts the terms, readies the service,
 * builds the screen and sends it a HOTSPOT_STATUS broadcast with status 1, running the main looper
 * after each step.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.ixvirio.hotspot.HotspotService;
import com.ixvirio.hotspot.ServiceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class HotspotSettingsActivityTest extends ServiceTestBase {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private HotspotSettingsActivity settings;

    private void open() throws Exception {
        acceptTerms();
        createReadyService();
        settings = Robolectric.buildActivity(HotspotSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(new Intent(HotspotService.HOTSPOT_STATUS).putExtra("status", 1));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Calls the listener itself instead of clicking a view, then runs the main looper so work the
     * listener posted is done before the caller checks anything.
     */
    private Preference click(String key) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowLooper.idleMainLooper();
        return p;
    }

    private boolean checked(String key) {
        return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
    }

    /**
     * Returns the first scheduled alarm whose pending intent carries the back-on action, or null
     * when none is set.
     */
    private ShadowAlarmManager.ScheduledAlarm backOnAlarm() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (HotspotSettingsActivity.AUTO_CONNECT_BACK_ON_ALARM.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void autoConnectOffSetsTheAdaptiveAlarmUnlessItWasTurnedOffOnManyDays() throws Exception {
        open();
        assertTrue(checked("auto_connect"));
        click("auto_connect");
        assertFalse(prefs().getBoolean("auto-connect", true));
        assertFalse(checked("auto_connect"));
        ShadowAlarmManager.ScheduledAlarm alarm = backOnAlarm();
        // Allows one minute for time spent between the click and this check: the alarm must fall
        // after now plus a day less 60000 ms.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + DAY - 60000);

        click("auto_connect");
        assertTrue(prefs().getBoolean("auto-connect", false));
        assertNull(backOnAlarm());

        // Two earlier turn-offs, two and four days ago, are stored as space-separated times;
        // turning off a third time sets no alarm, and the stored list grows to three entries.
        long now = System.currentTimeMillis();
        prefs().edit().putString("auto_connect_shutdowns", (now - 2 * DAY) + " " + (now - 4 * DAY)).commit();
        click("auto_connect");
        assertFalse(prefs().getBoolean("auto-connect", true));
        assertNull(backOnAlarm());
        assertEquals(3, prefs().getString("auto_connect_shutdowns", "").split(" ").length);
    }

    @Test
    public void togglesStoreTheirSettings() throws Exception {
        open();
        click("wifi_hotspot_report_locations");
        assertFalse(prefs().getBoolean("report-locations", true));
        assertFalse(checked("wifi_hotspot_report_locations"));
        click("notifications_enabled");
        assertFalse(HotspotSettingsActivity.getNotificationsEnabled(app));
        assertFalse(checked("notifications_enabled"));
        click("hnd_enabled");
        assertFalse(HotspotService.isHNDClientEnabled(app));
        click("hnd_enabled");
        assertTrue(HotspotService.isHNDClientEnabled(app));
        click("wifi_hotspot_enable_easywifi");
        // Easy Wi-Fi is switched on asynchronously, so the checkbox is polled before the flag in
        // the "hotspot" preferences is read.
        await("easy wifi on", () -> checked("wifi_hotspot_enable_easywifi"));
        assertTrue(app.getSharedPreferences("hotspot", 0).getBoolean("easywifi-enabled", false));
    }

    @Test
    public void uuidVersionAndScreens() throws Exception {
        open();
        String uuid = (String) click("ixvirio_uuid").getSummary();
        assertEquals(uuid, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("1.0-stub", settings.findPreference("ixvirio_version").getSummary());
        // Each key paired with the activity its click should start; getNextStartedActivity removes
        // what it returns, so each pass sees only the launch its own click made.
        String[][] screens = {
            {"ixvirio_help", HotspotHelpActivity.class.getName()},
            {"wifi_hotspot_personal_accounts", CredentialListActivity.class.getName()},
            {"home_network_wizard", HotspotHomeNetworkActivity.class.getName()},
        };
        for (String[] s : screens) {
            click(s[0]);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertNotNull(s[0], started);
            assertEquals(s[1], started.getComponent().getClassName());
        }
    }
}
