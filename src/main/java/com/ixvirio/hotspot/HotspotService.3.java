/*
 * Runs as an Android service that turns framework and component intents, each named by an action
 * string, into hotspot work: login and logout, scan handling, blacklist edits, EULA and
 * terms-and-conditions prompts, boot and alarm handling. Every intent first makes sure the
 * reflectively created WiFi manager exists, then dispatches on the action, then calls
 * checkServiceThread and signalWaitObject. On scans, parseScanList fills mFoundHotspots with
 * database matches and candidate open networks, and parseFoundHotspots enables or adds the first
 * usable one. Static fields carry the pending T&C network, screen state and one-shot flags across
 * instances. Background work is counted in mOutstandingThreads.
 */
package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This service handles login and logout to hotspot networks.  It
 * is a single Android service that handles the multiple intents
 * sent by the Android framework or by external components.
 *
 */
public class HotspotService extends Service {

    /**
     * Static, so helper calls made from this class and its threads share one context.
     */
    static Context mContext = null;

    /**
     * When true, a Login intent always bypasses the blacklist, whatever its manual_login extra
     * says.
     */
    private static boolean mAutoConnectRunning = false;
    /**
     * SSID, BSSID and notification bundle of a network awaiting T&C acceptance; DisplayTC acts
     * only when all three are non-null, and parseScanList clears all three together.
     */
    private static String mTCSsid = null;
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;
    /**
     * Counts scans that did not show the T&C SSID; it is reset to zero only when the T&C state is
     * dropped.
     */
    private static int mTCScanStrikes = 0;
    /**
     * Indicates whether the EULA screen is currently displayed.
     */
    protected static boolean mEulaScreenDisplayed = false;
    /**
     * Indicates whether the EULA notice is displayed.
     */
    protected static boolean mEulaNoticeDisplayed = false;

    /**
     * Whether the screen is on is critical to whether an auto-login is done or not.  If the
     * screen is off and a scan is done, no login is attempted.  This must be initialized to
     * true so that a login attempt WILL be made upon service startup with no UI present.
     */
    private static boolean isScreenOn = true;

    /**
     * Set back to Integer.MAX_VALUE on user activity while isScreenOn is true.
     */
    private static int justWokeUp = Integer.MAX_VALUE;

    /**
     * Set when the report alarm fires, just before setTestNetwork is called.
     */
    private static boolean doingPassiveModeReport = false;
    /**
     * Static, so the first-scan EULA notice is shown at most once while the process lives.
     */
    private static boolean mFirstScanProcessed = false;
    /**
     * Set when the alive-check alarm fires, just before a login is requested.
     */
    private static boolean doingPeriodicAliveCheck = false;

    private Hotspot mHotspot = null;
    /**
     * Candidates collected by parseScanList and walked in order by parseFoundHotspots; the first
     * usable entry wins.
     */
    private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots =
        new ArrayList<ProfileXMLHandler.HotspotProfile>();
    private WiFiManager mWm = null;
    /**
     * Counts background work in progress; checkAutoSignup increments it before starting its thread
     * and the thread decrements it in finally.
     */
    private AtomicInteger mOutstandingThreads =
        new AtomicInteger(0);
    /**
     * Recomputed on every Login intent from the manual_login extra and mAutoConnectRunning.
     */
    private boolean mBypassBlacklist = false;

    private HotspotBlacklist mBlacklist = null;
    private HotspotOftSeenStore mOftSeenStore = null;
    private HotspotDB mHotspotDB = null;
    private HotspotSessionReporter sessionReporter;
    private Thread mAutoSignupThread = null;
    private boolean mManualConnect = false;
    private boolean mPassiveMode = false;
    /**
     * Profiles with this cpid are accepted by parseScanList only while easywifi networks are
     * enabled.
     */
    private int EWFN_CPID;

    /**
     * Created together with mWm in selectWiFiManager and acquired in doHotspotLogin only when not
     * already held.
     */
    private WifiManager.WifiLock mWifiLock = null;

    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent, int startId) {
        String action = null;
        try {
            /* Select the wifi manager instance to use. */
            selectWiFiManager();
            action = intent.getAction();
            if (action == null) {
                Hotspot.hotspotLog("HotspotService", "null action");
                // An intent without an action is treated as a login request.
                action = "com.ixvirio.hotspot.HotspotService.Login";
            }
            Hotspot.hotspotLog("HotspotService", "onStart: " + action);
            if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {
                // Example: manual_login=false with mAutoConnectRunning=true still gives true.
                mBypassBlacklist = intent.getBooleanExtra("manual_login", false) || mAutoConnectRunning ? true : false;
                Hotspot.hotspotLog("HotspotService", "external login set mBypassBlacklist to " +
                                   mBypassBlacklist);
                setHotspotLogin();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
                setHotspotLogout();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
                setDisconnectOccurred();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ScanResultsAvail")) {
                // The EULA check below runs after scan results are handled, and setting
                // mFirstScanProcessed first keeps the notice from showing again on later scans.
                setScanResultsAvail();
                /*
                 * Display the EULA notice if:
                 * 1) The user hasn't accepted the TOS.
                 * 2) The EULA notice isn't already being displayed.
                 * 3) the setting 'show_eula_on_first_scan' is enabled.
                 * 4) This the first scan since boot.
                 * 5) The EULA notice alarm isn't set.
                 */
                if (!getGlobalTCAccepted() &&
                        mEulaNoticeDisplayed == false &&
                        getResources().getBoolean(R.bool.show_eula_on_first_scan) &&
                        mFirstScanProcessed == false &&
                        !isEULANoticeAlarmSet()) {
                    mFirstScanProcessed = true;
                    showGlobalEULANotice();
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
                setProfileUpdate();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
                setLocationAvail();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
                // Passes the NetworkInfo parcel and the noConnectivity extra, which defaults to
                // false when absent.
                setNetworkState((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO),
                                         intent.getBooleanExtra("noConnectivity", false));
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                setWiFiState(state);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
                clearBlacklist();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {
                blacklistCurrentConnection();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
                addToBlacklist(intent.getStringExtra("ssid"),
                               intent.getStringExtra("bssid"));
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
                doConnectTo(ssid, bssid, bypassBlacklist);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                doDisableNetwork(ssid, bssid);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
                deleteFromBlacklist(intent.getStringExtra("ssid"),
                                    intent.getStringExtra("bssid"));
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
                // Adds the T&C network to the blacklist before showing the notice, so it is not
                // auto-joined while the terms are pending.
                if (mTCSsid != null && mTCBssid != null && mTCBundle != null) {
                    addToBlacklist(mTCSsid, mTCBssid);
                    displayTCNotification(getString(R.string.hotspot_tc_notification),
                                          HotspotUtil.unhexString(mTCSsid),
                                          R.drawable.terms_icon,
                                          mTCBundle);
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
                // Screen-on user activity resets justWokeUp and clears isScreenOn; either way a
                // scan is then requested.
                if (isScreenOn) {
                    Hotspot.hotspotLog("HotspotService", "Got user activity: isScreenON: true");
                    justWokeUp = Integer.MAX_VALUE;
                    isScreenOn = false;
                } else {
                    Hotspot.hotspotLog("HotspotService", "Got user activity: isScreenON: false");
                }
                if (mWm != null) {
                    mWm.startScan();
                }
                // A changed phone number triggers a new registration and marks signup as
                // incomplete, so checkAutoSignup just below may start a signup thread.
                if (hasNumberChanged()) {
                    doHotspotRegister(153);
                    setSignupComplete(false);
                }
                checkAutoSignup();
                doDbUpdateCheck();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardPresent")) {
                Hotspot.hotspotLog("HotspotService", "SDCard is present");
                setSdcardPresent();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardGone")) {
                Hotspot.hotspotLog("HotspotService", "SDCard is gone");
                setSdcardGone();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.SDCardEjected")) {
                Hotspot.hotspotLog("HotspotService", "SDCard is being ejected");
                setSdcardEjected();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
                mEulaScreenDisplayed = intent.getBooleanExtra("displayed", false);
                // We need to cancel the EULA notice alarm regardless of the reason
                // we are hitting this.
                cancelEULANoticeAlarm();
                if (mEulaScreenDisplayed) {
                    hideGlobalTCNotification();
                } else {
                    // After acceptance, easywifi networks are enabled and a login runs at once
                    // when WiFi is already connected; otherwise the network is tested instead.
                    if (getGlobalTCAccepted()) {
                        // User accepted the EULA, enable easywifi networks and set notification
                        mHotspot.hotspotEasywifiNetworkEnableLocally();
                        showNotification();
                        if (HotspotUtil.isWifiConnected(mContext, null)) {
                            setHotspotLogin();
                        } else {
                            setTestNetwork();
                        }
                        TrafficStats.startPeriodicCheck(mContext);
                    } else {
                        // User didn't accept the EULA, pop the notice if needed.
                        if (!isEULANoticeAlarmSet()) {
                            showGlobalEULANotice();
                        }
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
                Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
                doingPassiveModeReport = true;
                setTestNetwork();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
                // The registration state is reset to unknown only when it equals 151.
                if (getRegState() == 151) {
                    registrationStateChanged("unknown");
                }
                // A notification still pending from before the reboot is cleared and recorded as
                // last sent now.
                if (mOftSeenStore.isNotificationPending()) {
                    mOftSeenStore.setNotificationPending(null, null, false);
                    mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
                                                    mOftSeenStore.getPendingNotificationBSSID(),
                                                    HotspotUtil.timeNow());
                }
                // With adaptive auto-connect configured, every boot turns the stored auto-connect
                // preference back on.
                if (getResources().getBoolean(R.bool.use_adaptive_auto_connect_setting) == true) {
                    SharedPreferences sp = getSharedPreferences("hotspotservice",
                                                                Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putBoolean("auto-connect", true);
                    spe.commit();
                }
                // Boot clears the blacklist, tests the network and re-arms the EULA notice alarm;
                // traffic checks start only when the global T&C has been accepted.
                clearBlacklist();
                setTestNetwork();
                if (getGlobalTCAccepted()) {
                    TrafficStats.startPeriodicCheck(mContext);
                }
                rebootEULANoticeAlarm();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired")) {
                doingPeriodicAliveCheck = true;
                // Schedules the next check before logging in, so the alive check keeps repeating
                // even if the login attempt fails.
                sessionReporter.schedulePeriodicAliveCheck();
                setHotspotLogin();
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow")) {
                handleOftSeenHotspotFlow(intent);
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
                mOftSeenStore.setNotificationPending(null, null, false);
                mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
                                                mOftSeenStore.getPendingNotificationBSSID(),
                                                HotspotUtil.timeNow());
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
                if (getResources().getBoolean(R.bool.wifi_enable_at_power_connected)) {
                    // WiFi is switched on only when the power-connected setting is enabled and
                    // WiFi is currently off.
                    if (mWm.isWifiEnabled() == false) {
                        enableWifi();
                    }
                }
            } else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
                scheduleEULANoticeAlarm();
            }
            // Runs after every action that did not throw, so waiting code is signalled each time
            // an intent is handled.
            checkServiceThread();
            signalWaitObject();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception starting service (onStart): " + e);
        }
    }

    protected void handleOftSeenHotspotFlow(Intent intent) {
        // Shows the often-seen hotspot dialog, built from the intent's extras.
        OftSeenHotspotDialog.createDialog(mContext, intent);
    }

    /**
     * Synchronized so that concurrent callers create at most one manager and one lock.
     */
    private synchronized boolean selectWiFiManager() {
        // Returns true immediately when a manager already exists; creation is attempted only while
        // mWm is null.
        boolean result = true;

        /* Try to instantiate the WiFi Manager interface only if it doesn't exist. */
        if (mWm == null) {
            // The manager class is named in a resource, so each build can use its own
            // implementation; it must have a public constructor taking a Context.
            String managerClass = getResources().getString(R.string.wifi_manager_class);
            if (managerClass != null) {
                try {
                    Class<?> wmc = Class.forName(managerClass);
                    Constructor<?> cons = wmc.getConstructor(Context.class);
                    mWm = (WiFiManager) cons.newInstance(this);
                } catch (ClassNotFoundException e) {
                    Hotspot.hotspotLog("HotspotService", "Unable to find WiFi Manager class: " + managerClass);
                } catch (NoSuchMethodException e) {
                    Hotspot.hotspotLog("HotspotService", "Unable to find compatible constructor for " + managerClass);
                } catch (InstantiationException e) {
                    Hotspot.hotspotLog("HotspotService", "Unable to create WiFi Manager instance for " + managerClass);
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Exception creating WiFi Manager (" + managerClass + "): " + e.toString());
                }
            }

            if (mWm != null) {
                // The lock is created only with a manager and only once, because this block is
                // skipped when mWm already exists.
                mWifiLock = mWm.createWifiLock(WifiManager.WIFI_MODE_FULL, "HotspotService");
            }
            result = (mWm != null);
        }

        return result;
    }

    /*
     * Returns true if 1) rule 1 is set and cellular data is not available, or
     * 2) the rule allows open wifi connections to networks not in the database.
     */
    private boolean parseScanListAllowAllOpen() {
        int rule = getTryNewNetworks();
        boolean cellData = cellDataAvailable();
        Hotspot.hotspotLog("HotspotService", "parseScanListAllowAllOpen rule " + rule + " " + cellData);
        // Example: rule 1 with cellular data gives false and rule 1 without it gives true; rule 2
        // always gives true; any other rule gives false.
        return (rule == 1 ? !cellData : rule == 2);
    }

    private ProfileXMLHandler.HotspotProfile getProfile(SSID ssid, boolean secure) {
        // Statically blacklisted SSIDs return null before the database is asked, so they can never
        // match a profile.
        return HotspotUtil.isStaticallyBlacklisted(mContext, ssid.toString())
            ? null : mHotspotDB.getProfile(ssid, secure);
    }

    /**
     * Do a lookup of each SSID in the database to find possible login
     * candidates.
     *
     * @param scanlist	a list of ScanResult objects from the latest scan.
     */
    private void parseScanList(List<ScanResult> scanlist) {
        // Returns without change when there is no scan list or no database.
        if (scanlist == null) {
            return;
        }
        if (mHotspotDB == null) {
            return;
        }
        boolean foundTCHotspot = false;
        // Computed once per scan, so every entry in this scan is judged by the same open-network
        // rule.
        boolean tryAllOpen = parseScanListAllowAllOpen();
        ArrayList<ProfileXMLHandler.HotspotProfile> toProbe = new ArrayList<ProfileXMLHandler.HotspotProfile>();
        boolean areEasyWifiNetworksEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();

        for (ScanResult res : scanlist) {
            try {
                if (res.SSID == null) {
                    continue;
                }
                SSID ssid = new SSID(res.SSID.getBytes());
                if (!foundTCHotspot &&
                    (mTCSsid != null && ssid.getString().equals(mTCSsid))) {
                    foundTCHotspot = true;
                }
                boolean secure = HotspotUtil.hasSecureCapabilities(res.capabilities);
                ProfileXMLHandler.HotspotProfile prof = getProfile(ssid, secure);
                if (prof != null) {
                    // A profile is kept when easywifi networks are enabled, or when its cpid is
                    // not EWFN_CPID and is either nonzero or the external database is in use.
                    // Example: cpid 0 with the internal database is dropped unless easywifi is
                    // enabled.
                    if (areEasyWifiNetworksEnabled ||
                        (prof.cpid != EWFN_CPID &&
                         (prof.cpid != 0 || mHotspotDB.usingExternal()))) {
                        // The BSSID is stored without colons, the same form used for blacklist
                        // lookups and the failed-login list.
                        prof.bssid = res.BSSID.replaceAll(":", "");
                        prof.ssidBlacklisted = isInBlacklist(ssid.getString());
                        prof.bssidBlacklisted = isInBlacklist(ssid.getString(), prof.bssid);
                        // Capability strings containing WPA2-PSK or RSN mark the profile as RSN;
                        // otherwise the rsn field is left as the profile already had it.
                        if (res.capabilities.contains("WPA2-PSK") ||
                            res.capabilities.contains("RSN")) {
                            prof.rsn = true;
                        }
                        prof.secure = secure;
                        mFoundHotspots.add(prof);
                    }
                } else if (tryAllOpen && !secure) {
                    ProfileXMLHandler.HotspotProfile prof1 = new ProfileXMLHandler.HotspotProfile();
                    prof1.ssid = HotspotUtil.hexString(res.SSID);
                    prof1.bssid = res.BSSID.replaceAll(":", "");
                    prof1.ssidBlacklisted = isInBlacklist(ssid.getString());
                    prof1.bssidBlacklisted = isInBlacklist(ssid.getString(), prof1.bssid);
                    prof1.secure = false;
                    // Don't add open wifi networks not in the database
                    // to the found list until we've checked whether
                    // T&C notification is needed.
                    toProbe.add(prof1);
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
            }
        }

        // Without global T&C acceptance, any profile match shows the EULA and empties the list, so
        // parseFoundHotspots finds nothing to connect to.
        if (!getGlobalTCAccepted()) {
            if (mFoundHotspots.size() > 0) {
                Hotspot.hotspotLog("HotspotService", "Display global EULA (found " +
                               mFoundHotspots.size() + " matching SSIDs)");
                showGlobalEULA();
                mFoundHotspots.clear();
            }
        } else {
            // Open networks without a profile are added only after acceptance, placed after all
            // profile matches in the list.
            mFoundHotspots.addAll(toProbe);
            /*
             * If we had a T&C hotspot, but it disappears without
             * user intervention in the UI, clear the T&C state and the
             * notifications.
             */
            if (!foundTCHotspot &&
                (mTCSsid != null && mTCScanStrikes++ > 2)) {
                hideTCNotification();
                hidePostLoginNotification();
                mTCSsid = null;
                mTCBssid = null;
                mTCBundle = null;
                mTCScanStrikes = 0;
            } else if (mTCSsid == null) {
                hideTCNotification();
            }

            /*
             * If the DB has errors, reset and try again immediately.
             */
            if (mHotspotDB.errors()) {
                // A rebuild is tried only when the initial database is not marked corrupt and the
                // database's storage is usable: an external database needs the external store to
                // be available, while an internal one always qualifies.
                if (!mHotspotDB.initialDbCorrupt() &&
                        ((mHotspotDB.usingExternal() &&
                            HotspotDB.isExternalDbAvailable(mContext)) ||
                         !mHotspotDB.usingExternal())) {
                    // startInitialDbSetup gates the rebuild, and the finally block always calls
                    // endInitialDbSetup, even when the rebuild throws.
                    if (startInitialDbSetup()) {
                        try {
                            Hotspot.hotspotLog("HotspotService", "Database corrupt, rebuilding");
                            mHotspotDB.dbClose();
                            // An external database has its file deleted and is reopened with false
                            // as the second argument, while an internal one is reopened with true.
                            if (mHotspotDB.usingExternal()) {
                                if (mHotspotDB.deleteExternalDb()) {
                                    Hotspot.hotspotLog("HotspotService", "Deleted external db file");
                                }
                                mHotspotDB = new HotspotDB(mContext, false);
                            } else {
                                mHotspotDB = new HotspotDB(mContext, true);
                            }
                            // Errors are cleared before the database is opened again, so later
                            // scans do not trigger another rebuild.
                            mHotspotDB.clearErrors();
                            mHotspotDB.dbOpen();
                        } catch (Throwable t) {
                            Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " + t.toString());
                        } finally {
                            endInitialDbSetup();
                        }
                    }
                }
            }
        }
    }

    /**
     * Go through the failed login list and remove any BSSIDs that are
     * no longer in the scan results.
     *
     * @param scanlist	a list of ScanResult objects from the latest scan.
     */
    private void resetInvisibleFailedLoginEntries(List<ScanResult> scanlist) {
        if (scanlist == null) {
            return;
        }
        if (mBlacklist == null) {
            return;
        }
        ArrayList<HashMap<String, String>> failed =
            mBlacklist.getFailedLoginEntries();
        // Returns early when nothing is on the failed-login list.
        if (failed == null || failed.size() == 0) {
            return;
        }

        for (ScanResult res : scanlist) {
            try {
                if (res.SSID == null) {
                    continue;
                }
                SSID ssid = new SSID(res.SSID.getBytes());
                String bssid = res.BSSID.replaceAll(":", "");
                // Each failed entry whose SSID and BSSID match a visible access point is marked
                // with the key found.
                for (HashMap<String, String> h : failed) {
                    String cmpSsid = h.get("ssid");
                    String cmpBssid = h.get("bssid");
                    if (cmpSsid.equals(ssid.getString()) &&
                        cmpBssid.equals(bssid)) {
                        h.put("found", "yes");
                    }
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Skipping scan list item (" + e + ")");
            }
        }

        /*
         * Now any failed login entry that is not marked 'found' is
         * assumed to be no longer visible and should be removed.
         */
        for (HashMap<String, String> h : failed) {
            String ssid = h.get("ssid");
            String bssid = h.get("bssid");
            // Only the presence of the key found is checked, not its value; unmarked entries are
            // deleted through deleteFromBlacklist.
            if (!h.containsKey("found")) {
                Hotspot.hotspotLog("HotspotService", "No longer visible " + ssid +
                                   " " + bssid + " removed from failed login list");
                deleteFromBlacklist(ssid, bssid);
            }
        }
    }

    /**
     * Work through the list of access points found by parseScanList(),
     * and enable or add the first usable network entry.
     *
     * @see com.ixvirio.hotspot.HotspotService#parseScanList(List)
     */
    private void parseFoundHotspots() {
        // Nothing is done when auto-connect is off, when the device is already connected, or when
        // a manual connect is in progress and getTryNewNetworks is zero or more.
        if (!autoConnectEnabled() ||
            (getTryNewNetworks() >= 0 && mManualConnect) ||
            HotspotUtil.isWifiConnected(mContext, mWm.getConnectionInfo())) {
            return;
        }
        for (ProfileXMLHandler.HotspotProfile prof : mFoundHotspots) {
            if (prof == null || prof.ssid == null) {
                Hotspot.hotspotLog("HotspotService", "Profile SSID is null?");
                continue;
            }
            // An SSID whose network entry is already enabled is skipped, so the next candidate
            // gets a chance.
            if (isNetworkAlreadyEnabled(prof.ssid, prof.secure)) {
                Hotspot.hotspotLog("HotspotService", "Already enabled: " + prof.ssid.toString());
                continue;
            }
            /*
             * Never add or connect to a permanently blacklisted SSID.
             * A blacklisted SSID is only used if its blacklisted BSSID
             * entry is not visible or a profile for it is still installed.
             */
            if (isInPermanentBlacklist(prof.ssid) ||
                (isInBlacklist(prof.ssid) &&
                 isBssidBlacklistedEntryVisible(prof) &&
                 !mBlacklist.isProfileInstalled(prof.ssid, prof.bssid))) {
                Hotspot.hotspotLog("HotspotService", "Blacklisted: " + prof.ssid.toString());
                continue;
            }

            // At most one network is touched per call: a disabled entry is re-enabled, otherwise a
            // new entry is added, and either way the loop ends.
            if (HotspotUtil.isNetworkDisabled(mContext, prof.ssid)) {
                Hotspot.hotspotLog("HotspotService", "Enabling " + prof.ssid.toString());
                HotspotUtil.enableNetworkEntry(mContext, prof.ssid);
                break;
            } else {
                Hotspot.hotspotLog("HotspotService", "Adding " + prof.ssid.toString());
                HotspotUtil.addNetworkEntry(mContext, prof, false);
                break;
            }
        }
    }

    /**
     * Returns true when a login or, in passive mode, a network test was started; it returns false
     * when the T&C is not accepted, no WiFi manager exists, or the connection is the pending T&C
     * network.
     */
    private boolean doHotspotLogin() {
        boolean loggedIn = false;
        if (getGlobalTCAccepted() && selectWiFiManager()) {
            if (mWifiLock != null) {
                /*
                  Acquire the WifiLock only if we don't currently hold it.
                  Acquiring the lock incrementally increases the reference
                  count leading to Exceptions later.
                */
                if (!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            }
            // In passive mode no login runs; a network test stands in for it and the
            // outstanding-work counter is raised.
            if (mPassiveMode) {
                Hotspot.hotspotLog("HotspotService", "Passive mode: trigger alive instead of login");
                hotspotTestNetwork();
                mOutstandingThreads.incrementAndGet();
                loggedIn = true;
            } else {
                WifiInfo inf = mWm.getConnectionInfo();
                SSID ssid = new SSID(inf);
                // A reconnect to the very SSID and BSSID awaiting T&C acceptance is not logged in,
                // so login waits for the user's decision.
                if (mTCSsid != null && mTCBssid != null &&
                        ssid.getString().equals(mTCSsid) &&
                        ssid.getBssid().equals(mTCBssid)) {
                    Hotspot.hotspotLog("HotspotService", "Not doing login for reconnect" +
                                       " to T&C network - wait for acceptance");
                } else {
                    mHotspot.hotspotLogin(mWm.getConnectionInfo());
                    loggedIn = true;
                }
            }
        }
        return loggedIn;
    }

    /**
     * Compare the current phone number with that found in the state.
     *
     * @returns boolean -- true if the phone number has changed
     *                     false if we are in Airplane mode because we don't know or
     *                     if the phone number hasn't changed.
     */
    private boolean hasNumberChanged() {
        // Starts as true, so any case not matched below counts as changed.
        boolean changed = true;

	// Airplane mode always reports unchanged.
	if (HotspotUtil.isAirplaneMode(mContext)) {
	    changed = false;
	} else {
	    String savedpn = getSharedPreferences("hotspotservice",
						  Context.MODE_PRIVATE).getString("phonenumber",
										  null);
	    String currentpn = getPhoneNumber(mContext);
	    // Example: with no saved and no current number, the result is unchanged only once signup
	    // is complete; before that it counts as changed, so registration is retried.
	    if (savedpn == null && currentpn == null) {
		if (isSignupComplete(mContext)) {
		    changed = false;
		}
	    } else if (savedpn != null && currentpn == null) {
		changed = false;
	    } else if ((savedpn != null || currentpn == null) &&
		       savedpn.equals(currentpn)) {
		changed = false;
	    }
	}
	return changed;
    }

    /**
     * Check to see if auto-signup is enabled, and if it is, start
     * a thread to execute it.
     */
    private void checkAutoSignup() {
	if (!HotspotUtil.isAirplaneMode(mContext)) {
	    // A new signup thread starts only when signup is incomplete, auto-signup is configured,
	    // and no signup thread exists yet; otherwise a cpid change is checked instead.
	    if (!isSignupComplete(mContext) &&
		getResources().getBoolean(R.bool.auto_signup) &&
		mAutoSignupThread == null) {
		mAutoSignupThread = new Thread(new Runnable() {
			public void run() {
			    try {
				Hotspot.hotspotLog("HotspotService", "Auto-signup started");
				doAutoSignup();
				Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
			    } catch (Throwable t) {
				Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " +
						   t.toString());
			    } finally {
				// The finally block always clears the thread field and lowers the counter, so a
				// later call can start a new signup even after a failure.
				mAutoSignupThread = null;
				mOutstandingThreads.decrementAndGet();
				signalWaitObject();
			    }
			}
		    });
		// The counter is raised before start, so the thread's decrement can never run before the
		// increment.
		mOutstandingThreads.incrementAndGet();
		mAutoSignupThread.start();
	    } else if (cpidChanged()) {
		handleCpidChange();
	    }
	}
    }
}
