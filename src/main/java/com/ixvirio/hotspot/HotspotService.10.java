package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    static Context mContext = null;

    private Hotspot mHotspot = null;
    private WiFiManager mWm = null;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private HotspotBlacklist mBlacklist = null;
    private HotspotDB mHotspotDB = null;

    private boolean mRegistrationResultPending = false;

    private Thread mDbUpdateCheckThread = null;

    private long mAliveCheckStart = 0L;

    private static String mTCSsid = null;
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;

    private static int mCurrentStatus = -1;

    private static int mRssiMin = 1;
    private static int mRssiMax = 1;

    private boolean mPassiveMode = false;

    private int EWFN_CPID;


    /**
     * Returns whether this device is in a state where only the WiFi network
     * should be used for data.
     * @return true if only WiFi should be used, false otherwise
     */
    private boolean isWifiOnly() {
        boolean wifiOnly = false;

        if (mContext != null) {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (inf == null ||
                (!inf.isAvailable() && !inf.isConnectedOrConnecting())) {
                wifiOnly = true;
            } else {
                if (HotspotUtil.isAirplaneMode(mContext)) {
                    wifiOnly = true;
                } else {
                    int mobileDataEnabled = Settings.Secure.getInt(mContext.getContentResolver(),
                                                                   "mobile_data", 1);
                    if (mobileDataEnabled != 1) {
                        wifiOnly = true;
                    } else {
                        try {
                            TelephonyManager tm = new TelephonyManager(mContext);
                            if (tm.isPhoneTypeGSM() && tm.isSimAbsent()) {
                                wifiOnly = true;
                            } else if (tm.isNetworkRoaming() &&
                                       Settings.System.getInt(mContext.getContentResolver(),
                                                              Settings.System.DATA_ROAMING, 0) == 0) {
                                wifiOnly = true;
                            }
                        } catch (ClassNotFoundException e) {
                        }
                    }
                }
            }
        }

        return wifiOnly;
    }

    private boolean cellDataAvailable() {
        boolean available = false;

        if (mContext != null) {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo inf = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (inf != null && inf.isAvailable()) {
                available = true;
            }
        }

        return available;
    }

    /**
     * Get the global T&Cs state.
     * @return true if the T&Cs have been accepted or are not required,
     *         false otherwise.
     */
    protected boolean getGlobalTCAccepted() {
        if (getResources().getBoolean(R.bool.global_tc_required)) {
            SharedPreferences savedState =
                getSharedPreferences("hotspotservice", MODE_PRIVATE);
            int globalTcState = savedState.getInt("global-tc-accepted", 0);
            Hotspot.hotspotLog("HotspotService", "Global TC state: " + globalTcState);
            if (globalTcState != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get the global T&Cs state.
     * @return the current global T&Cs state
     */
    protected int getGlobalTCState() {
        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        int globalTcState = savedState.getInt("global-tc-accepted", 0);
        return globalTcState;
    }

    /**
     * Get whether we should attempt to connect to new networks, globally
     * that is.
     * @return the stored try-new-networks setting, or its resource default
     */
    private int getTryNewNetworks() {
        int tryNewNetworksDefault = getResources()
                .getInteger(R.integer.prefs_try_new_networks_default_value);
        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        int try_new_networks = savedState.getInt("try_new_networks", tryNewNetworksDefault);
        return try_new_networks;
    }

    /**
     * Return whether the HND datastream server should be used
     * @param c Context
     * @return true if the server should be used, false otherwise
     */
    public static boolean isHNDServerEnabled(Context c) {
        SharedPreferences savedState =
            c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        return savedState.getBoolean("hnd-server-enabled", false);
    }

    /**
     * Set whether the HND datastream server should be used.
     * @param c Context
     * @param enabled true if should be enabled, false otherwise
     */
    public static void setHNDServerEnabled(Context c, boolean enabled) {
        SharedPreferences savedState =
            c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putBoolean("hnd-server-enabled", enabled);
        prefedit.commit();
    }

    /**
     * Return whether the HND datastream client should be used
     * @param c Context
     * @return true if the client should be used, false otherwise
     */
    public static boolean isHNDClientEnabled(Context c) {
        SharedPreferences savedState =
            c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        return savedState.getBoolean("hnd-client-enabled", true);
    }

    /**
     * Set whether the HND datastream client should be used
     * @param c Context
     * @param enabled true if should be enabled, false otherwise
     */
    public static void setHNDClientEnabled(Context c, boolean enabled) {
        SharedPreferences savedState =
            c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putBoolean("hnd-client-enabled", enabled);
        prefedit.commit();
    }

    /*
     * Starts a background thread that checks for profile DB updates and
     * commits downloaded DBs under the profile update lock.
     */
    private synchronized void doDbUpdateCheck() {
        if (!isSignupComplete(mContext) || (mDbUpdateCheckThread != null))
            return;

        mDbUpdateCheckThread = new Thread(
            new Runnable() {
                public void run() {
                    try {
                        if (mCurrentStatus == 1) {
                            boolean extDownloaded = mHotspotDB.handleExternalDbSetup();
                            boolean intDownloaded = mHotspotDB.handleInternalDbUpdate();
                            /* Nothing downloaded, nothing to commit */
                            if (!(extDownloaded || intDownloaded))
                                return;

                            if (!acquireProfileUpdateLock())
                                return;

                            if (extDownloaded) {
                                mHotspotDB.renameExternalDb();
                            }
                            if (intDownloaded)
                                mHotspotDB.renameInternalDb();

                            releaseProfileUpdateLock();
                        } else if (mCurrentStatus == 7) {
                            if (mHotspotDB.handleExternalDbSetup() == false)
                                return;

                            if (acquireProfileUpdateLock() != true)
                                return;

                            mHotspotDB.renameExternalDb();
                            releaseProfileUpdateLock();
                        }
                    }
                    catch (Throwable t) {
                        Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + t.toString());
                    } finally {
                        mDbUpdateCheckThread = null;
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            });
        mOutstandingThreads.incrementAndGet();
        mDbUpdateCheckThread.start();
    }

    /** Reset T&C state if same SSID/BSSID.
     *
     * @param ssid SSID that is to be removed
     * @param bssid BSSID that is to be removed
     */
    private void clearTCStateIfMatch(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);
        if (ssid != null) {
            if (bssid != null) {
                if (mTCSsid != null && mTCBssid != null &&
                    mTCSsid.equals(ssid) && mTCBssid.equals(bssid)) {
                    Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
                    hideTCNotification();
                    mTCBssid = null;
                    mTCBundle = null;
                    mTCSsid = null;
                }
            } else {
                // no BSSID given, match on SSID only
                if (mTCSsid != null && mTCSsid.equals(ssid)) {
                    Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
                    hideTCNotification();
                    mTCBssid = null;
                    mTCBundle = null;
                    mTCSsid = null;
                }
            }
        }
    }

    /** Reset T&C state.
     */
    private void clearTCState() {
        Hotspot.hotspotLog("HotspotService", "clearTCState");
        hideTCNotification();
        mTCBssid = null;
        mTCBundle = null;
        mTCSsid = null;
    }

    private void updatePassiveModeReportTime(long t) {
        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putLong("passive-report-time", t);
        prefedit.commit();

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_REPORT_ALARM");
        doAlarm.setPackage(mContext.getPackageName());
        am.set(AlarmManager.RTC,
               t,
               PendingIntent.getBroadcast(mContext, 0, doAlarm, 0));
    }

    private void rebootEULANoticeAlarm() {
        long alarmTime;

        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        alarmTime = savedState.getLong("next-eula-notification-time", -1);

        if (alarmTime != -1)
            setEULANoticeAlarm(alarmTime);

    }

    private boolean isEULANoticeAlarmSet() {
        long alarmTime;

        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        alarmTime = savedState.getLong("next-eula-notification-time", -1);

        return (alarmTime != -1);
    }

    private void scheduleEULANoticeAlarm() {
        long alarmTime = HotspotUtil.timeNow() +
            (1000 * getResources().getInteger(R.integer.eula_notify_frequency));

        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putLong("next-eula-notification-time", alarmTime);
        prefedit.commit();

        setEULANoticeAlarm(alarmTime);
    }

    private void setEULANoticeAlarm(long alarmTime) {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        doAlarm.setPackage(getPackageName());
        doAlarm.putExtra("displayed", false);

        am.set(AlarmManager.RTC,
               alarmTime,
               PendingIntent.getService(mContext, 0, doAlarm, 0));
    }

    private void cancelEULANoticeAlarm() {
        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putLong("next-eula-notification-time", -1);
        prefedit.commit();

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
        doAlarm.setPackage(getPackageName());

        am.cancel(PendingIntent.getService(mContext, 0, doAlarm, 0));
    }

    /* Process CPID */
    private int getDefaultCpid() {
        int cpid = -1;
        if (mHotspotDB != null)
            cpid = mHotspotDB.getExternalDbCpid();
        return cpid;
    }

    private boolean cpidChanged() {
        boolean changed = false;
        if ((mHotspotDB != null) && mHotspotDB.usingExternal()) {
            SharedPreferences savedState = getSharedPreferences("hotspotservice", MODE_PRIVATE);
            int cpid = savedState.getInt("cpid", getDefaultCpid()); // local cpid

            if (cpid != EWFN_CPID)
                changed = true;
        }
        return changed;
    }

    private void handleCpidChange() {
        SharedPreferences savedState =
            getSharedPreferences("hotspotservice", MODE_PRIVATE);
        int cpid = savedState.getInt("cpid", getDefaultCpid()); // local cpid
        // Delete old credentials and switch the network to the new CPID
        if (mHotspot.hotspotCredentialDelete(cpid) &&
            mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
            Hotspot.hotspotLog("HotspotService", "EWFN CPID changed " + cpid + " -> " + EWFN_CPID);

            // Update the CPID in SharedPrefs
            SharedPreferences.Editor prefedit = savedState.edit();
            prefedit.putInt("cpid", EWFN_CPID);
            prefedit.commit();

            // Remove external profiledb
            mHotspotDB.deleteExternalDb();
            Hotspot.hotspotLog("HotspotService", "Removed old external DB");
        }
    }

    private WifiConfiguration getConfiguredNetwork(String ssid, boolean secure) {
        if (ssid != null && selectWiFiManager()) {
            List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
            if (nets != null) {
                for (WifiConfiguration cfg : nets) {
                    if (cfg != null && cfg.SSID != null &&
                        ssid.equals(hexSSID(cfg.SSID)) &&
                        isSecureConfiguration(cfg) == secure) {
                        return cfg;
                    }
                }
            }
        }
        return null;
    }

    /*
     * Returns whether a configured secure network is in range
     */
    private boolean isSecureConfigInRange() {

        boolean found = false;
        List<ScanResult> results = getFilteredScanResults();
        if (results == null) {
            return found;
        }
        for (ScanResult sr : results) {
            if (HotspotUtil.hasSecureCapabilities(sr.capabilities)) {
                String hexSSID = HotspotUtil.hexString(sr.SSID);
                WifiConfiguration cfg =
                    getConfiguredNetwork(hexSSID, true);
                if (cfg != null) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }


    private boolean isConfigDisabled(String ssid, boolean sense) {
        WifiConfiguration cfg = getConfiguredNetwork(ssid, sense);
        if (cfg != null)
            return ((cfg.status == WifiConfiguration.Status.DISABLED) ? true : false);
        else
            return false;
    }

    private boolean isInProfileDb(String hexSSID, String bssid) {
        boolean found = false;
        List<ScanResult> results = getFilteredScanResults();

        if (results == null) {
            return found;
        }

        for (ScanResult sr : results) {
            String cmpssid = HotspotUtil.hexString(sr.SSID);
            String cmpbssid = sr.BSSID.replaceAll(":", "");
            if (cmpssid.equals(hexSSID) && cmpbssid.equals(bssid)) {
                boolean secure =
                    (HotspotUtil.hasSecureCapabilities(sr.capabilities));
                if (isInProfileDb(cmpssid, secure)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    private void enableWifi() {
        // don't enable wifi if airplane mode is on
        if (!HotspotUtil.isAirplaneMode(mContext))
            mWm.setWifiEnabled(true);
    }

    private void disableWifi() {
        mWm.setWifiEnabled(false);
    }

    private static void setScanAlarm(long alarmTime) {
        Intent doAlarm = new Intent("com.ixvirio.hotspot.DO_SCAN");
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi =
            PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        AlarmManager am =
            (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    public static void setCurrentQosScore(Context c, double score) {
        SharedPreferences savedState =
                c.getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putFloat("current-qos-score", (float) score);
        prefedit.commit();
    }

    private void handleCredentialDelete(int cpid) {
        ArrayList<ProfileXMLHandler.HotspotProfile> profiles =
                mHotspotDB.getProfilesForCpid(cpid);

        if ((profiles == null) || (profiles.size() < 1))
            return;

        mHotspotDB.deleteProfile(null, cpid);

        for (ProfileXMLHandler.HotspotProfile prof : profiles) {
            boolean sense = ((prof.psk != null || prof.wepkey != null) ? true : false);
            removeFromPreferredList(prof.ssid, sense);
        }
    }

    private class HotspotBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentPackage = intent.getPackage();
            if ((intentPackage == null) ||
                (!intentPackage.equals(context.getPackageName()))) {
                Hotspot.hotspotLog("HotspotService", "HotspotBroadcastReceiver: foreign intent, returning");
                return;
            }
            String action = intent.getAction();
            Hotspot.hotspotLog("HotspotService", "Received: " + action);
            String registered;

            if (action.equals("com.ixvirio.hotspot.LOGIN_STARTED")) {
                handleHotspotState(0, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
                handleHotspotState(1, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
                handleHotspotState(2, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
                handleHotspotState(3, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
                handleHotspotState(11, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
                handleHotspotState(4, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
                handleHotspotState(5, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
                handleHotspotState(6, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
                handleHotspotState(7, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
                handleHotspotState(8, intent);
            } else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
                handleHotspotState(9, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
                handleHotspotState(10, intent);
            } else if (action.equals("com.ixvirio.hotspot.REGISTRATION_CHANGE")) {
                registered = intent.getStringExtra("registered");
                if (registered.equals("unknown") && !mRegistrationResultPending) {
                    new Thread(new Runnable() {
                            public void run() {
                                 mHotspot.hotspotReRegisterDevice();
                                 mOutstandingThreads.decrementAndGet();
                            }
                        }).start();
                    mOutstandingThreads.incrementAndGet();
                }

                Hotspot.hotspotLog("HotspotService", "Registration state: " +
                                   registered);

                registrationStateChanged(registered);
                mAliveCheckStart = HotspotUtil.timeNow();
            } else if (action.equals("com.ixvirio.hotspot.GREY_SHADE_CHANGE")) {
                Hotspot.hotspotLog("HotspotService",
                                   "Grey shade from server changed - clear permanent blacklist");
                clearTCState();
                mBlacklist.clearBlacklist(true);
            } else if (action.equals("com.ixvirio.hotspot.SOFTWARE_UPDATE")) {
                displayUpdateNotification(R.drawable.status_alert, intent);
            } else if (action.equals("com.ixvirio.hotspot.PASSIVE_MODE_CHANGE")) {
                boolean before = mPassiveMode;
                SharedPreferences sp =
                    getSharedPreferences("hotspotservice", MODE_PRIVATE);

                mPassiveMode = sp.getBoolean("passive",
                           getResources().getBoolean(R.bool.passive_mode_default));
                Hotspot.hotspotLog("HotspotService", "Passive mode changed: " + before + " -> " + mPassiveMode);

                if (mPassiveMode) {
                    // Trim the preferred list on entering passive mode
                    trimPreferredList((-1), false);
                }
            } else if (action.equals("com.ixvirio.hotspot.RSSI_LIMITS_CHANGE")) {
                mRssiMin = mHotspot.hotspotGetRSSiMin();
                mRssiMax = mHotspot.hotspotGetRSSiMax();

                Hotspot.hotspotLog("HotspotService", "mRssiMin/mRssiMax changed: min is " + mRssiMin + " max is " + mRssiMax);

            } else if (action.equals("com.ixvirio.hotspot.CONFIG_UPDATE")) {

                if (selectWiFiManager())
                    mWm.startScan();
            }
        }

        public void register() {
            IntentFilter filter;

            filter = new IntentFilter();
            filter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            filter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            filter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
            filter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
            filter.addAction("com.ixvirio.hotspot.ALIVE");
            filter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
            filter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
            filter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
            filter.addAction("com.ixvirio.hotspot.GREY_SHADE_CHANGE");
            filter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
            filter.addAction("com.ixvirio.hotspot.PASSIVE_MODE_CHANGE");
            filter.addAction("com.ixvirio.hotspot.RSSI_LIMITS_CHANGE");
            filter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");

            registerReceiver(this, filter);
        }

        public void unregister() {
            unregisterReceiver(this);
        }
    }

    private class SecurityUnknownException extends Exception {
        static final long serialVersionUID = 1L;
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj, msg.arg1);
        }
    }
}
