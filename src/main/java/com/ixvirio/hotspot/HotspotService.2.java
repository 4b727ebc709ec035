/*
 * Runs the Android background service that wraps a native Hotspot engine and exposes it to clients
 * through an AIDL binder. onCreate builds the shared state in order: the Wi-Fi manager, the
 * Hotspot object, a background database-open thread, the broadcast receiver, the blacklist and
 * optional stores, and a HandlerThread. onStart filters incoming intents and queues the accepted
 * ones to that thread, where onHandleIntent processes them one at a time. Binder calls either
 * forward straight to Hotspot or DSServerRequest, or set a request flag and wake the service
 * thread through signalWaitObject. onDestroy stops the queue, wakes the service thread so it can
 * exit, and closes every store.
 */
package com.ixvirio.hotspot;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    /**
     * Static, so it outlives one service instance; onCreate sets it to the application context,
     * and DSServerRequest instances are built with it.
     */
    static Context mContext = null;
    private static String mLastBroadcastIntentAction = null;
    /**
     * Both values start at 1 as a "not yet read" marker, so onCreate asks Hotspot for the RSSI
     * range only while both still hold 1; once fetched, later instances in the same process reuse
     * them.
     */
    private static int mRssiMin = 1;
    private static int mRssiMax = 1;

    // carrier id of the EasyWiFi network, read from resources
    private int EWFN_CPID;

    private HotspotBroadcastReceiver mBroadcastReceiver;
    /**
     * Volatile because it is written in onCreate and read from other threads; it stays null if the
     * blacklist database fails to open, and onStart then handles intents directly.
     */
    private volatile ServiceHandler serviceHandler;
    private volatile Looper serviceLooper;
    private Thread mServiceThread = null;
    private Hotspot mHotspot = null;
    private boolean mServiceStopRequested = false;
    private WiFiManager mWm = null;
    private LocationManager mLm = null;
    /**
     * Counts live binder clients and the initial database-setup thread: onBind and setup start
     * increment it, onUnbind and the setup thread's finally block decrement it.
     */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private HotspotBlacklist mBlacklist = null;
    
    // database access
    private HotspotDB mHotspotDB = null;

    // connectivity state access
    private HotspotConnectivityStateStore mConnStore = null;

    // oft seen store
    private HotspotOftSeenStore mOftSeenStore = null;

    // Flags indicating that manual / user intervention has occurred
    private boolean mManualConnect = false;

    // Server passive mode enabled
    private boolean mPassiveMode = false;
    
    // session reporter
    private HotspotSessionReporter sessionReporter = null;

    private NotificationManager notificationMgr = null;

    /**
     * Set when no Wi-Fi manager could be selected; onStart then logs and drops every intent.
     */
    private boolean stopFlag = false;

    /*
     * Binder interface through which clients send commands to the service.
     */
    public IBinder onBind(Intent intent) {
    	// Returns null, so no binder is handed out, unless onCreate got far enough to build both
    	// mHotspot and mBlacklist.
    	IBinder ret = null;
    	if (mHotspot != null && mBlacklist != null) {
    		// Each successful bind is counted here and uncounted in onUnbind.
    		mOutstandingThreads.incrementAndGet();
    		selectWiFiManager();
            ret = new IHotspotService.Stub() {
                public String uuid() {
                    return mHotspot.hotspotUuid();
                }
                public String version() {
                    return mHotspot.hotspotVersion();
                }
                public boolean canLogout() {
                    return mHotspot.hotspotCanLogout();
                }
                // The request flag is set before signalWaitObject so the woken service thread
                // already sees the new request; checkServiceThread is called last. testNetwork and
                // logout follow the same order.
                public void login() {
                    Hotspot.hotspotLog("HotspotService", "api login");
                    setHotspotLogin();
                    signalWaitObject();
                    checkServiceThread();
                }
                public void testNetwork() {
                    setTestNetwork();
                    signalWaitObject();
                    checkServiceThread();
                }
                public void logout() {
                    setHotspotLogout();
                    signalWaitObject();
                    checkServiceThread();
                }
                public int accountExists(String key, String secret) {
                    return mHotspot.hotspotAccountExists(key, secret);
                }
                public boolean accountAddDevice() {
                    return mHotspot.hotspotAccountAddDevice();
                }
                public boolean accountCreate(String key, String secret, boolean opt) {
                    return mHotspot.hotspotAccountCreate(key, secret, opt);
                }
                public boolean accountEdit(int opt) {
                    return mHotspot.hotspotAccountEdit(opt);
                }
                public boolean credentialAdd(int cpid, String key, String secret) {
                    return mHotspot.hotspotCredentialAdd(cpid, key, secret);
                }
                // The local cleanup in handleCredentialDelete runs whether or not the delete
                // succeeded; the delete result is still what the caller gets.
                public boolean credentialDelete(int cpid) {
                    boolean result = mHotspot.hotspotCredentialDelete(cpid);
                    handleCredentialDelete(cpid);
                    return result;
                }
                public boolean credentialEdit(int cpid, String key, String secret) {
                    return mHotspot.hotspotCredentialEdit(cpid, key, secret);
                }
                public List locationSearch(double latitude, double longitude, double latitudeLowerLeft,
                        double longitudeLowerLeft, double latitudeUpperRight, double longitudeUpperRight, 
                        int serverScoreMin, int serverPageSize, int serverPageNumber, 
                        boolean extended, int displayWidthPixels, int displayHeightPixels, 
                        int clusterDistance) {
                    // A new DSServerRequest is built for every server query from the shared
                    // context and Hotspot; the binder methods below keep no request state between
                    // calls.
                    DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
                    return sr.locationSearch(latitude, longitude, latitudeLowerLeft, 
                            longitudeLowerLeft, latitudeUpperRight, longitudeUpperRight, 
                            serverScoreMin, serverPageSize, serverPageNumber, 
                            extended, displayWidthPixels, displayHeightPixels, 
                            clusterDistance);
                }
                public Map metaData(String bssid, int venueId) {
                    DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
                    return sr.metaData(bssid, venueId);
                }
                public float metaDataUpload(String bssid, int venueId, String name, String location, 
                        int rating, List tags, String comment, String reportIssue,
                        String reportMessage, int reportCommentId) {
                    DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
                    return sr.metaDataUpload(bssid, venueId, name, location, rating, tags, 
                            comment, reportIssue, reportMessage, reportCommentId);
                }
                public String lastBroadcastIntentAction() {
                    return mLastBroadcastIntentAction;
                }
                public String hotspotMessage() {
                    return mHotspot.hotspotHotspotMessage();
                }
                public boolean getEasyWiFiNetworkEnabled() {
                    return mHotspot.hotspotEasywifiNetworkIsEnabled();
                }
                // Only enabling can fail; disabling always reports true. Enabling passes the
                // carrier id read from resources in onCreate.
                public boolean setEasyWiFiNetworkEnabled(boolean enabled, boolean journal) {
                    boolean result = true;
                    if (enabled) {
                        result = mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, journal);
                    }
                    else {
                        mHotspot.hotspotEasywifiNetworkDisable();
                    }
                    return result;
                }
                public boolean getCommunityMessageEnabled() {
                    return mHotspot.hotspotCommunityMessageIsEnabled();
                }
                // The account edit with 1 (enable) or 0 (disable) must succeed first; if it fails,
                // the community-message call is skipped and false is returned.
                public boolean setCommunityMessageEnabled(boolean enabled) {
                    boolean result = false;
                    if (enabled) {
                        if (mHotspot.hotspotAccountEdit(1)) {
                            result = mHotspot.hotspotCommunityMessageEnable();
                        }
                    }
                    else {
                        if (mHotspot.hotspotAccountEdit(0)) {
                            result = mHotspot.hotspotCommunityMessageDisable();
                        }
                    }
                    return result;
                }
                public boolean registrationIsComplete() {
                    // 150 is the completed registration state
                    return getRegState() == 150;
                }
                public boolean mapIsBroken() {
                    return mHotspot.hotspotMapIsBroken();
                }
                public List history() {
                    DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
                    return sr.history();
                }
                public List credentialList() {
                    DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
                    return sr.credentialList();
                }
                public List providerList(String query) {
                    DSServerRequest sr = new DSServerRequest(mContext, mHotspot);
                    return sr.providerList(query);
                }
                public void hideServiceNotification() {
                    hideNotification(false);
                }
                public void showServiceNotification() {
                    showNotification();
                }
                public void postServiceNotification(String msg, int icon, int action) {
                    postNotification(msg, icon, action);
                }
                public void setLocationFix(Location location) {
                    setFix(location);
                }
                public void clearLocationFix() {
                    setFix(null);
                }
                // A permanent-blacklist hit on the SSID alone wins. Otherwise, when a BSSID is
                // given, its colons are stripped, so "aa:bb:cc:dd:ee:ff" is checked as
                // "aabbccddeeff". An empty BSSID falls back to the SSID-only blacklist check. A
                // null BSSID is not handled and would throw.
                public boolean isBlacklisted(String ssid, String bssid) {
                    boolean result = isInPermanentBlacklist(ssid);
                    if (result == false) {
                        if (bssid.length() > 0) {
                            result = isInBlacklist(ssid, bssid.replace(":", ""));
                        }
                        else {
                            result = isInBlacklist(ssid);
                        }
                    }
                    return result;
                }
                public void setRegistration(int state) {
                    mHotspot.hotspotSetRegistration(state);
                }
                public void register(int currentState) {
                    doHotspotRegister(currentState);
                }
                public List<Hotspot.WiFiNetwork> scanList(boolean includeSecure) {
                    return _scanList(includeSecure);
                }
                public void autoConnect(boolean clearList) {
                    _autoConnect(clearList);
                }
                public boolean autoConnecting() {
                    return _autoConnecting();
                }
                public void connectTo(String ssid, String bssid, boolean bypassBlacklist) {
                	// Recorded before the connect so later logic can tell this connection was
                	// asked for by the user.
                	mManualConnect = true;
                    doConnectTo(ssid, bssid, bypassBlacklist);
                }
                public void disableNetwork(String ssid, String bssid) {
                    doDisableNetwork(ssid, bssid);
                }
                public String getTC(String ssid, String bssid) {
                    return _getTC(ssid, bssid);
                }
                public boolean acceptTC(String ssid, String bssid) {
                    return _acceptTC(ssid, bssid);
                }
                public void triggerWiFiScan() {
                    _triggerWiFiScan();
                }
            };
    	}
    	else {
    		Hotspot.hotspotLog("HotspotService", "onBind: service not initialized");
    	}
        return ret;
    }

    public boolean onUnbind(Intent intent) {
    	// Returning false means the framework will not call onRebind for this service.
    	mOutstandingThreads.decrementAndGet();
		return false;
    }

    public void onCreate() {
        super.onCreate();
        stopFlag = false;
        // Without a usable Wi-Fi manager nothing else is built, so mHotspot and mBlacklist stay
        // null and onBind and onStart refuse to work.
        if (!selectWiFiManager()) {
            stopFlag = true;
            stopSelf();
            return;
        }
        EWFN_CPID = getResources().getInteger(R.integer.ewfn_cpid);
        mContext = getApplicationContext();
        // The log file name comes from the app name, lowercased with spaces turned into
        // underscores, so "My App" becomes "my_app".
        Hotspot.nativeHotspotSetLogFileName(mContext.getString(R.string.app_name)
                .toLowerCase()
                .replace(" ", "_"));
        Hotspot.hotspotLog("HotspotService", "onCreate");
        // Relax strict mode checks where the platform has them
        try {
            Hotspot.hotspotLog("HotspotService", "Fixing StrictMode");
            // The ClassNotFoundException catch covers platforms where the StrictMode helper cannot
            // load; startup carries on either way.
            new StrictMode().permitAll();
        } catch (ClassNotFoundException e) {
            Hotspot.hotspotLog("HotspotService", "No StrictMode on this platform");
        }

        // Turn off the platform's Wi-Fi watchdog
        try {
            // Any exception, for example a missing permission to write secure settings, is ignored
            // so that service startup continues.
            Settings.Secure.putInt(getContentResolver(), "wifi_watchdog_on", 0);
        } catch (Exception ex) {
        }
        sessionReporter = HotspotSessionReporter.getInstance(mContext);
        // State is restored here and saved again in onDestroy, so session reporting continues
        // across service restarts.
        sessionReporter.restoreState();
        try {
            mHotspot = new Hotspot(mContext, getResources().getString(R.string.ixvirio_license));
        } catch (IllegalStateException ise) {
        	Hotspot.hotspotLog("HotspotService", "IllegalStateException creating Hotspot object: " + ise);
            // With mHotspot null, onBind and onStart refuse all work until the service is created
            // again.
            mHotspot = null;
            stopSelf();
            return;
        }
        sessionReporter.setHotspot(mHotspot);
        if (mRssiMin == 1 && mRssiMax == 1) {
            mRssiMin = mHotspot.hotspotGetRSSiMin();
            mRssiMax = mHotspot.hotspotGetRSSiMax();
	    }
        notificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Get a reference to the location manager.
        mLm = (LocationManager)getSystemService(LOCATION_SERVICE);
        // startInitialDbSetup returning false means a setup run is already in progress, so no
        // second thread is started.
        if (startInitialDbSetup()) {
            Thread dbSetupThread = new Thread(new Runnable() {
                public void run() {
                	// Any failure leaves mHotspotDB null. The finally block always ends the setup
                	// and drops the outstanding count, even when dbOpen throws.
                	try {
                    if (HotspotService.this.mHotspotDB == null) {
                        HotspotService.this.mHotspotDB  = new HotspotDB(mContext, false);
                        HotspotService.this.mHotspotDB.dbOpen();
                    }
                	} catch(Throwable t) {
                		Hotspot.hotspotLog("HotspotService", "Throwable in initial db setup thread: " + t.toString());
                		HotspotService.this.mHotspotDB  = null;
                	} finally {
                		endInitialDbSetup();
                		HotspotService.this.mOutstandingThreads.decrementAndGet();
                	}
                }
            });
            // Counted as outstanding until the setup thread finishes
            mOutstandingThreads.incrementAndGet();
            dbSetupThread.start();
        }
        else {
            Hotspot.hotspotLog("HotspotService", "Initial db setup already running");
        }
        if (getResources().getBoolean(R.bool.check_logout)) {
            Hotspot.hotspotLog("HotspotService", "Enabling server checks for logout URLs");
            mHotspot.hotspotEnableLogout();
        }
        else {
            Hotspot.hotspotLog("HotspotService", "Disabling server checks for logout URLs");
            mHotspot.hotspotDisableLogout();
        }
        final SharedPreferences preferences = getSharedPreferences("hotspotservice", 0);
        // A stored preference wins over the resource default, so once "passive" has been written
        // the resource value no longer matters.
        mPassiveMode = preferences.getBoolean("passive", 
                getResources().getBoolean(R.bool.passive_mode_default));
        Hotspot.hotspotLog("HotspotService", "Passive mode = " + mPassiveMode);
        // Default passive report time is one day from now
        updatePassiveModeReportTime(preferences.getLong("passive-report-time", 
                HotspotUtil.timeNow() + 86400000L));
        mBroadcastReceiver = new HotspotBroadcastReceiver();
        mBroadcastReceiver.register();
        // The retry settings come from Hotspot as three pairs: initial delay, multiplier and
        // maximum, first for Wi-Fi-only and then for offload.
        mBlacklist = new HotspotBlacklist(mContext,
            mHotspot.hotspotGetWifiOnlyRetryInitial(),
            mHotspot.hotspotGetWifiOnlyRetryMultiplier(),
            mHotspot.hotspotGetWifiOnlyRetryMaximum(),
            mHotspot.hotspotGetOffloadRetryInitial(), 
            mHotspot.hotspotGetOffloadRetryMultiplier(),
            mHotspot.hotspotGetOffloadRetryMaximum());
        if (mBlacklist != null && mBlacklist.dbOpen() == true) {
            mConnStore = new HotspotConnectivityStateStore(mContext);
            // The connectivity and oft-seen stores are optional: a failed open leaves them null
            // rather than stopping the service, so code that uses them must check for null.
            if (!mConnStore.dbOpen()) {
                mConnStore = null;
            }

            mOftSeenStore = new HotspotOftSeenStore(mContext);
            if (!mOftSeenStore.dbOpen()) {
                mOftSeenStore = null;
            }
            // A single HandlerThread runs the intents one after another, in arrival order, off the
            // main thread.
            HandlerThread thread = new HandlerThread("HotspotServiceIntentDispatchQueue");
            thread.start();

            // Get the HandlerThread's Looper and use it for our Handler 
            serviceLooper = thread.getLooper();
            if (serviceLooper != null) {
                serviceHandler = new ServiceHandler(serviceLooper);
            }
        }
        else {
        	Hotspot.hotspotLog("HotspotService", "Failed to open the blacklist database");
        	// This leaves mBlacklist set and serviceHandler null, so until the service stops
        	// onStart still accepts intents but handles them on the calling thread.
        	stopSelf();
        }
    }


    public void onDestroy() {
        Hotspot.hotspotLog("HotspotService", "onDestroy");
        super.onDestroy();
        // The intent queue is stopped first so that no queued intent runs against stores that are
        // closed below.
        if (serviceLooper != null) {
            serviceLooper.quit();
        } 
        if (sessionReporter != null) {
            sessionReporter.saveState();
        }
        if (mServiceThread != null) {
            // The stop flag is set before the wait object is signalled, so the woken service
            // thread sees it and can exit.
            mServiceStopRequested = true;
            signalWaitObject();
        }
        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.unregister();
            mBroadcastReceiver = null;
        }
        if (mBlacklist != null) {
            mBlacklist.dbClose();
            mBlacklist = null;
        }
        if (mHotspotDB != null) {
            mHotspotDB.dbClose();
            mHotspotDB = null;
        }
        if (mConnStore != null) {
            mConnStore.dbClose();
            mConnStore = null;
        }
        if (mOftSeenStore != null) {
            mOftSeenStore.dbClose();
            mOftSeenStore = null;
        }
        if (mWm != null) {
            mWm.terminate();
            mWm = null;
        }
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (mHotspot != null && mBlacklist != null) {
        	String pack = null;
            // Hard stop
            if (stopFlag) {
            	Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
            }
            // Reject empty intents
            else if (intent == null) {
            	Hotspot.hotspotLog("HotspotService", "onStart: null intent");
            }
            // ignore intents not addressed to this package
            else if ((pack = intent.getPackage()) == null || !pack.equals(getPackageName())) {
            	Hotspot.hotspotLog("HotspotService", "onStart: foreign intent received");
            }
            // Enforce carrier list
            else if (intent.getAction() == null ||
            		intent.getAction().equals("com.ixvirio.hotspot.HotspotService.EulaScreenState") ||
            		HotspotUtil.isCarrierAllowed(this)) {
                if (serviceHandler != null) {
                    Message msg = serviceHandler.obtainMessage();
                    // The startId is carried in arg1 and the intent in obj; handleMessage unpacks
                    // the same two fields.
                    msg.arg1 = startId;
                    msg.obj = intent;
                    serviceHandler.sendMessage(msg);
                } else {
                	// Without a handler, the intent is handled right away on the thread that
                	// called onStart.
                	onHandleIntent(intent, startId);
                }
            }
        }
        else {
        	Hotspot.hotspotLog("HotspotService", "onStart: service not initialized");
        }
    }
    
    /**
     * Hands each queued message to onHandleIntent on the dispatch thread, so intents are never
     * handled at the same time as each other.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj, msg.arg1);
        }
    }
}
