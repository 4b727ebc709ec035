/*
 * Gives every HotspotService test a fresh world on Robolectric: a shared back-end stub,
 * HotspotService's changeable statics reset to their first-seen values, and Wi-Fi on. The service
 * is created with one bound client. Tests set preferences, profiles and Wi-Fi state through
 * helpers, then drive the service by calling onStart with intents checked against the manifest.
 * They poll sticky broadcasts, notifications and reflected fields with await. Creation must follow
 * the setup a test wants in place. send, binder and the reflection helpers need createService
 * first, and stopService destroys any controller a test created.
 */
package com.ixvirio.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.stubs.BackendStub;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Runs HotspotService behind the licence, on Robolectric's Wi-Fi and the back-end stub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspot.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ServiceTestBase {
    /**
     * Holds every static non-final field of HotspotService with its value, captured once under the
     * lock by the first test class to start. Later classes restore these same values.
     */
    private static final Map<Field, Object> INITIAL = new HashMap<Field, Object>();
    /**
     * Started once per test class and shared by all of its tests, so the requests it records pile
     * up across them.
     */
    protected static BackendStub backend;

    protected Application app;
    protected WifiManager wifi;
    protected NotificationManager notifications;
    protected ServiceController<HotspotService> controller;
    protected HotspotService service;
    /**
     * The binder onBind returned. It is also registered so that app.bindService to HotspotService
     * yields this same binder.
     */
    private android.os.IBinder bound;
    /**
     * Incremented on each send, so every onStart gets a new id.
     */
    private int startId = 0;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
        synchronized (INITIAL) {
            if (INITIAL.isEmpty()) {
                for (Field f : HotspotService.class.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        INITIAL.put(f, f.get(null));
                    }
                }
            }
        }
    }

    @Before
    public void setUpWorld() throws Exception {
        for (Map.Entry<Field, Object> e : INITIAL.entrySet()) {
            // ScanList fields get a new instance rather than the captured one, because that
            // captured object is the same list an earlier test may have filled.
            e.getKey().set(null, e.getKey().getType() == ScanList.class ? new ScanList() : e.getValue());
        }
        // Each name is split into class and field. A Timer held there is cancelled before the
        // field is cleared, so the old timer thread stops firing into the next test.
        for (String name : new String[] {"HotspotSessionReporter.sInstance", "TrafficStats.sTimer", "TrafficStats.sLast"}) {
            Field f = Class.forName("com.ixvirio.hotspot." + name.split("\\.")[0]).getDeclaredField(name.split("\\.")[1]);
            f.setAccessible(true);
            if (f.get(null) instanceof java.util.Timer) {
                ((java.util.Timer) f.get(null)).cancel();
            }
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched back on because some tests turn it off.
        wifi.setWifiEnabled(true);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stopService() {
        // controller stays null in tests that never create the service.
        if (controller != null) {
            controller.destroy();
        }
    }

    protected void acceptTerms() {
        prefs().edit().putInt("global-tc-accepted", 1).commit();
    }

    protected android.content.SharedPreferences prefs() {
        // The service's settings file "hotspotservice" is separate from the "hotspot" file that
        // signupComplete writes.
        return app.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
    }

    /** Creates the service with one client bound, as an open screen holds it. */
    protected void createService() {
        // Only onCreate runs here; onBind is called directly, and its binder is registered so that
        // bind requests reach it.
        controller = Robolectric.buildService(HotspotService.class).create();
        service = controller.get();
        bound = service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HotspotService.class), bound);
    }

    /** Creates the service and waits until its profile database is set up. */
    protected void createReadyService() throws Exception {
        createService();
        // The service is ready once its instance field mHotspotDB is set and the static flag
        // mProfileUpdateRunning is false.
        final Field db = HotspotService.class.getDeclaredField("mHotspotDB");
        final Field running = HotspotService.class.getDeclaredField("mProfileUpdateRunning");
        db.setAccessible(true);
        running.setAccessible(true);
        await("profile database", () -> db.get(service) != null && !(Boolean) running.get(null));
    }

    protected IHotspotService binder() {
        // Wraps the locally held binder in the AIDL interface, so calls run in this process.
        return IHotspotService.Stub.asInterface(bound);
    }

    /** Puts a profile into the app's profile database. */
    protected void profile(String name, int cpid) {
        HotspotDB db = new HotspotDB(app, false);
        db.dbOpen();
        // The name is stored hex-encoded; cpid is passed through as given.
        db.addProfile(hex(name), 5, 0, null, null, cpid);
        db.dbClose();
    }

    protected boolean hasProfile(String name, boolean secure) {
        HotspotDB db = new HotspotDB(app, false);
        db.dbOpen();
        // finally closes the database even when the lookup throws.
        try {
            return db.getProfile(new SSID(name.getBytes()), secure) != null;
        } finally {
            db.dbClose();
        }
    }

    protected boolean configured(String name) {
        for (android.net.wifi.WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // Android stores a text SSID in double quotes, so the name is quoted before comparing.
            if (("\"" + name + "\"").equals(c.SSID)) {
                return true;
            }
        }
        return false;
    }

    protected void signupComplete() {
        app.getSharedPreferences("hotspot", Context.MODE_PRIVATE).edit().putBoolean("signup-complete", true).commit();
    }

    /** Sends a service intent as the app's receiver and screens do, resolved through the manifest. */
    protected void send(Intent intent) {
        // The package lets resolveService find the app's manifest entry. onStart is then called
        // directly on the test thread.
        intent.setPackage(app.getPackageName());
        service.onStart(reachingService(intent), ++startId);
    }

    /**
     * Waits until the service counts no work but the bound screen, gives its thread a second to end
     * were nothing counted, then checks that it still takes an intent and that its count comes back
     * to rest.
     */
    protected void assertStillTakesIntents(String profiled, String bssid) throws Exception {
        Field count = HotspotService.class.getDeclaredField("mOutstandingThreads");
        count.setAccessible(true);
        // At rest means at most one outstanding count, the one the bound screen holds.
        Callable<Boolean> atRest = () -> ((java.util.concurrent.atomic.AtomicInteger) count.get(service)).get() <= 1;
        await("background work done", atRest);
        // Waits 1.5 seconds of wall time, passing the main looper meanwhile, so a service thread
        // that counted nothing can end.
        long until = System.currentTimeMillis() + 1500;
        await("a second for the service thread", () -> System.currentTimeMillis() > until);
        // The network must not be blacklisted yet, so the later true can only come from handling
        // the new intent.
        assertFalse(binder().isBlacklisted(hex(profiled), bssid));
        send(new Intent(HotspotService.SERVICE_ADD_BLACKLIST).putExtra("ssid", hex(profiled)).putExtra("bssid", bssid));
        await("the service taking an intent", () -> binder().isBlacklisted(hex(profiled), bssid));
        await("background work back at rest", atRest);
    }

    protected void send(String action) {
        send(new Intent(action));
    }

    /** Sends one of the engine's broadcasts to the service. */
    protected void engine(String action, String ssid, String bssid) {
        // The action gets the package prefix the engine's broadcasts use. Idling after sending
        // runs the receiver before this returns.
        Intent i = new Intent("com.ixvirio.hotspot." + action);
        i.setPackage(app.getPackageName());
        i.putExtra("ssid", ssid);
        i.putExtra("bssid", bssid);
        app.sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    protected static ScanResult scan(String ssid, String bssid, String capabilities, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = capabilities;
        r.level = level;
        return r;
    }

    protected void scanResults(ScanResult... results) {
        shadowOf(wifi).setScanResults(Arrays.asList(results));
    }

    /** Makes Wi-Fi connected to the given network, or disconnected with a null SSID. */
    protected NetworkInfo connect(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null SSID leaves the info with only a DISCONNECTED supplicant state, with no SSID,
        // BSSID or network id.
        boolean up = ssid != null;
        if (up) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setNetworkId(1);
            shadowOf(info).setLinkSpeed(54);
        }
        shadowOf(info).setSupplicantState(up ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        // The same NetworkInfo goes into the connectivity shadow and back to the caller, so
        // networkState can send it with the service intent.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        return ni;
    }

    protected void networkState(NetworkInfo ni) {
        Intent i = new Intent(HotspotService.SERVICE_NETWORK_STATE);
        // The info goes under WifiManager's key, the one the receiver's service intents use.
        i.putExtra(WifiManager.EXTRA_NETWORK_INFO, ni);
        send(i);
    }

    /** Waits, running the main looper, until the condition holds. */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 40 seconds, about 800 tries. Each try runs the main looper
        // first so that posted work lands. A null result counts as false.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        // The failure message adds notification 100's text and the current status, to show where
        // the service stopped.
        fail("timed out waiting for " + what + "; notice " + notificationText(100) + ", status " + status());
    }

    /** The next service intent with an action: binding records one without. */
    protected Intent nextServiceAction() {
        // Uses up recorded service starts until one has an action, skipping the action-less ones
        // binding records. It returns null once none are left, and the skipped intents cannot be
        // read again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getAction() != null) {
                return i;
            }
        }
        return null;
    }

    /** Checks that the package manager hands the service intent to HotspotService, as the system does. */
    protected static Intent reachingService(Intent i) {
        android.content.pm.ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveService(i, 0);
        // A null resolve result gives a null name, so an intent the manifest does not route to
        // HotspotService fails, named by its action.
        assertEquals(i.getAction(), HotspotService.class.getName(), r == null ? null : r.serviceInfo.name);
        return i;
    }

    protected Intent sticky(String action) {
        // With a null receiver, registerReceiver only returns the current sticky intent for the
        // action, or null if there is none.
        return app.registerReceiver(null, new IntentFilter(action));
    }

    protected int status() {
        Intent i = sticky(HotspotService.HOTSPOT_STATUS);
        // Integer.MIN_VALUE marks a missing status broadcast or status extra, apart from every
        // real status.
        return i == null ? Integer.MIN_VALUE : i.getIntExtra("status", Integer.MIN_VALUE);
    }

    protected String notificationText(int id) {
        Notification n = shadowOf(notifications).getNotification(id);
        // String.valueOf turns a missing text extra into the string "null" rather than returning
        // null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected static String hex(String s) {
        return HotspotUtil.hexString(s);
    }
}
