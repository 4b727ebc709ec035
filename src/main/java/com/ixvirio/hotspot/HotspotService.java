/*
 * Declares an Android Service that acts as the hub for hotspot login, scanning, blacklisting,
 * location reporting and notifications, and defines the shared vocabulary other components use to
 * talk to it. That vocabulary is intent action strings, settings keys, status and result codes,
 * and notification ids. Most runtime state is static, so it is shared by every thread and outlives
 * any one service instance while the class stays loaded. Per-instance fields hold managers,
 * timers, worker threads and pending-work flags. Queued start requests reach onHandleIntent
 * through ServiceHandler on its looper thread. Location updates enter through mLocListener, which
 * stores the fix and then wakes waiting work.
 *
 * Runs the Android background service that wraps a native Hotspot engine and exposes it to clients
 * through an AIDL binder. onCreate builds the shared state in order: the Wi-Fi manager, the
 * Hotspot object, a background database-open thread, the broadcast receiver, the blacklist and
 * optional stores, and a HandlerThread. onStart filters incoming intents and queues the accepted
 * ones to that thread, where onHandleIntent processes them one at a time. Binder calls either
 * forward straight to Hotspot or DSServerRequest, or set a request flag and wake the service
 * thread through signalWaitObject. onDestroy stops the queue, wakes the service thread so it can
 * exit, and closes every store.
 *
 * Runs as an Android service that turns framework and component intents, each named by an action
 * string, into hotspot work: login and logout, scan handling, blacklist edits, EULA and
 * terms-and-conditions prompts, boot and alarm handling. Every intent first makes sure the
 * reflectively created WiFi manager exists, then dispatches on the action, then calls
 * checkServiceThread and signalWaitObject. On scans, parseScanList fills mFoundHotspots with
 * database matches and candidate open networks, and parseFoundHotspots enables or adds the first
 * usable one. Static fields carry the pending T&C network, screen state and one-shot flags across
 * instances. Background work is counted in mOutstandingThreads.
 *
 * Filters Wi-Fi scan results against a signal threshold learned from earlier scans, runs a state
 * machine that decides when to broadcast a notice about a secure network seen often, and sends
 * location reports that pair a GPS fix with the visible access points. Raw results first pass
 * through the aged scan list in mScanList and then the RSSI filter. The filtered list feeds both
 * the notification logic and the location report. Notification state lives in mOftSeenStore and is
 * announced by broadcast. Static fields keep the RSSI range, screen tracking and scan list across
 * calls.
 *
 * Runs as an Android Service that reacts to Wi-Fi scans and network state changes, decides when to
 * start a hotspot login, post a notification, blacklist a network or run an alive check, and
 * downloads hotspot profiles from a server into HotspotDB. doProcessScanResults turns each
 * filtered scan into an auto-connect list and found-hotspot processing. handleNetworkStateChange
 * reads mNoConnectivity and mNetworkInfo, updates notifications, sends sticky HOTSPOT_STATUS
 * broadcasts and records the current SSID/BSSID. doProfileUpdate holds a static test-and-set flag,
 * asks the server for counts, then fetches profiles page by page and stores the last update id.
 * Current SSID/BSSID, status and the update flag are static, so every instance of the service
 * shares them.
 *
 * Runs a background Android service whose single worker thread polls boolean request flags raised
 * by the set* methods and handles scan results, login, logout, network tests, profile updates,
 * location fixes, WiFi, network and storage events. Scan, profile and fix work runs on short-lived
 * threads, each kind limited to one at a time and counted in mOutstandingThreads. The worker keeps
 * looping while that count is positive or flags remain, waiting up to a second per pass on a
 * shared monitor that signalWaitObject wakes. The remaining methods build status-bar notifications
 * for status, post-login, update and global terms, each under its own id.
 *
 * Manages a service that connects the device to Wi-Fi hotspots, keeps a timed blacklist of
 * networks that failed, and shows status notifications. A connect request runs on its own thread
 * through doConnectTo and _connectTo; when auto-connect is not running, a 10-second timer then
 * checks whether Wi-Fi connected and, if not, reports a login failure and blacklists the network.
 * Blacklisting removes matching entries from the platform's configured-network list and may
 * disconnect the current link. clearExpiredBlacklistEntries later re-enables those entries. Every
 * timer or thread started here increments mOutstandingThreads, and its finally block decrements
 * the count and calls signalWaitObject.
 */
package com.ixvirio.hotspot;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HotspotService extends Service {

    // use intents to send events between components
    public static final String SERVICE_WIFI_STATE = "com.ixvirio.hotspot.HotspotService.WiFiState";
    public static final String SERVICE_ALIVE_CHECK_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.AliveCheckAlarmFired";
    public static final String SERVICE_REPORT_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.ReportAlarmFired";
    public static final String SERVICE_NETWORK_STATE = "com.ixvirio.hotspot.HotspotService.NetworkState";
    public static final String SERVICE_SDCARD_PRESENT = "com.ixvirio.hotspot.HotspotService.SDCardPresent";
    public static final String SERVICE_SDCARD_EJECTED = "com.ixvirio.hotspot.HotspotService.SDCardEjected";
    public static final String SERVICE_SDCARD_GONE = "com.ixvirio.hotspot.HotspotService.SDCardGone";
    public static final String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login";
    public static final String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";
    public static final String SERVICE_LOCATION = "com.ixvirio.hotspot.HotspotService.LocationAvail";
    public static final String SERVICE_OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";
    public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";
    public static final String SERVICE_SCAN_RESULTS = "com.ixvirio.hotspot.HotspotService.ScanResultsAvail";
    public static final String SERVICE_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
    public static final String SERVICE_BOOT_COMPLETED = "com.ixvirio.hotspot.HotspotService.BootCompleted";
    public static final String SERVICE_POWER_CONNECTED = "com.ixvirio.hotspot.HotspotService.PowerConnected";
    public static final String SERVICE_UPDATE_PROFILE = "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
    public static final String SERVICE_USER_ACTIVITY = "com.ixvirio.hotspot.HotspotService.UserActivity";
    public static final String SERVICE_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo";
    public static final String SERVICE_BLACKLIST_CURRENT = "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
    public static final String SERVICE_CLEAR_BLACKLIST = "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
    public static final String SERVICE_ADD_BLACKLIST = "com.ixvirio.hotspot.HotspotService.AddBlacklist";
    public static final String SERVICE_DELETE_BLACKLIST = "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
    public static final String SERVICE_DISABLE_NETWORK = "com.ixvirio.hotspot.HotspotService.DisableNetwork";
    public static final String SERVICE_EULA_SCREEN_STATE = "com.ixvirio.hotspot.HotspotService.EulaScreenState";
    public static final String SERVICE_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";
    /**
     * Unlike the actions above, this value has no "HotspotService." segment in its prefix, so a
     * receiver must match this exact string rather than a shared prefix.
     */
    public static final String SERVICE_SCANLIST_CHANGED = "com.ixvirio.hotspot.SCANLIST_CHANGED";

    /**
     * These actions form a separate set from the SERVICE_ ones, all sharing the package prefix
     * without a class segment. Each string must stay unique, or two actions would be
     * indistinguishable to a receiver.
     */
    public static final String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";
    public static final String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";
    public static final String DO_DISPLAY_TC = "com.ixvirio.hotspot.DO_DISPLAY_TC";
    public static final String DO_SCAN = "com.ixvirio.hotspot.DO_SCAN";
    public static final String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";
    public static final String DO_PERIODIC_ALIVE_CHECK = "com.ixvirio.hotspot.DO_PERIODIC_ALIVE_CHECK";
    public static final String DO_REPORT_ALARM = "com.ixvirio.hotspot.DO_REPORT_ALARM";
    public static final String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";
    public static final String DO_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";
    public static final String DO_OFT_SEEN_HOTSPOT_FLOW = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";
    public static final String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";
  	public static final String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";

    /**
     * Name of the settings bundle; the keys that follow are entries inside it.
     */
    public static final String SETTINGS_BUNDLE = "hotspotservice";
    public static final String SETTINGS_PHONE_NUMBER = "phonenumber";
    public static final String SETTINGS_PASSIVE_MODE = "passive";
    public static final String SETTINGS_AUTO_CONNECT = "auto-connect";
    public static final String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
    public static final String SETTINGS_CPID = "cpid";
    public static final String SETTINGS_CURRENT_QOS_SCORE = "current-qos-score";
    public static final String SETTINGS_HND_SERVER = "hnd-server-enabled";
    public static final String SETTINGS_HND_CLIENT = "hnd-client-enabled";
    public static final String SETTINGS_REPORT_LOCATIONS = "report-locations";
    public static final String SETTINGS_NEXT_PASSIVE_REPORT_TIME = "passive-report-time";
    public static final String SETTINGS_NOTIFICATIONS = "notifications-enabled";
    public static final String SETTINGS_NEXT_EULA_NOTIFICATION_TIME = "next-eula-notification-time";
    public static final String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";

    /**
     * Key for a status value drawn from the HOTSPOT_STATUS_ codes below.
     */
    public static final String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";

    /**
     * The codes run from 0 to 8, with -1 for an error, so a negative value alone marks the error
     * case.
     */
    public static final int HOTSPOT_STATUS_LOGGING_IN = 0;
    public static final int HOTSPOT_STATUS_ONLINE = 1;
    public static final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
    public static final int HOTSPOT_STATUS_FAILED = 3;
    public static final int HOTSPOT_STATUS_LOGGING_OUT = 4;
    public static final int HOTSPOT_STATUS_LOGGED_OUT = 5;
    public static final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
    public static final int HOTSPOT_STATUS_CELLULAR = 7;
    public static final int HOTSPOT_STATUS_TEST_STARTED = 8;
    public static final int HOTSPOT_STATUS_ERROR = -1;

    /**
     * A three-way value: 0 means no answer yet, so accepted and declined can be told apart from an
     * unset default.
     */
    public static final int GLOBAL_TC_UNKNOWN = 0;
    public static final int GLOBAL_TC_ACCEPTED = 1;
    public static final int GLOBAL_TC_DECLINED = -1;

    private static final int LOCATION_UPDATE_MIN_TIME = 10000;
    private static final int LOCATION_UPDATE_MIN_DISTANCE = 10;
    private static final int ALIVE_CHECK_TIMEOUT = 30;
    private static final int MAX_FIX_AGE = 1000 * 60;
    /**
     * Caps the preferred list at 100 entries.
     */
    private static final int MAX_PREFERRED_LIST_SIZE = 100;
    private static final int AUTO_CONNECT_TIMEOUT = 10000;
    /**
     * Three times AUTO_CONNECT_TIMEOUT: 30000 against 10000.
     */
    private static final int AUTO_CONNECT_LOGIN_TIMEOUT = 30000;
    /**
     * Notification ids here and below (100 to 105) must stay distinct. NotificationManager keys
     * posted notifications by id, so a shared id would make one notification replace another.
     */
    public static final int TC_NOTIFICATION_ID = 102;

    /**
     * Evaluates to 300,000 (5 × 60 × 1000), matching five minutes in milliseconds.
     */
    public final static long PASSIVE_MODE_REPORT_FAILURE_DELAY = 1000 * 60 * 5;		// once every five minutes
    /**
     * Computed in int arithmetic before widening to long: 1000 × 60 × 60 × 24 = 86,400,000, well
     * below Integer.MAX_VALUE, so no overflow occurs.
     */
    public final static long PASSIVE_MODE_REPORT_SUCCESS_DELAY = 1000 * 60 * 60 * 24;	// once every day

    private static final int NOTIFICATION_ID = 100;
    private static final int POST_LOGIN_NOTIFICATION_ID = 101;
    public static final int UPDATE_NOTIFICATION_ID = 104;
    private static final int GLOBAL_TC_NOTIFICATION_ID = 103;
    private static final int GLOBAL_TC_DELETE_NOTIFICATION_ID = 105;

    // login status codes that get returned from hotspot login/logout

    private static final int LOGIN_STARTED = 0;
    /**
     * The result codes are unique but not grouped in order: the login codes take 0 to 4 and 11,
     * logout 5 to 7, test 8 to 10. Ranges cannot be tested with comparisons, so each code must be
     * matched exactly.
     */
    private static final int LOGIN_FAILED = 1;
    private static final int LOGIN_NO_ACCOUNT = 2;
    private static final int LOGIN_NONE_REQUIRED = 3;
    private static final int LOGIN_SUCCESSFUL = 4;
    private static final int LOGIN_NEED_TC_ACCEPT = 11;
    private static final int LOGOUT_FAILED = 5;
    private static final int LOGOUT_STARTED = 6;
    private static final int LOGOUT_SUCCESSFUL = 7;
    private static final int TEST_SUCCESSFUL = 8;
    private static final int TEST_FAILED = 9;
    private static final int TEST_STARTED = 10;

    /**
     * Plain Object instances with no state of their own, used only as lock or wait targets. Code
     * that synchronizes on one must use the same instance everywhere.
     */
    private static Object mThreadWaitObj = new Object();
    private static Object mProfileUpdateSyncObj = new Object();
    /**
     * Static, so it is visible to every thread and instance. Reads and writes must happen under
     * mProfileUpdateSyncObj to stay consistent.
     */
    private static boolean mProfileUpdateRunning = false;
    /**
     * Created once when the class loads and shared by all instances, so scan data persists across
     * service restarts within the process.
     */
    private static ScanList mScanList = new ScanList();

    /**
     * Static notification state that records what is currently shown, so it can be reposted or
     * compared later.
     */
    private static String mNotificationMsg = null;
    private static int mNotificationIcon = 0;
    private static int mNotificationAction = 0;
    private static boolean mProgressNotificationActive = false;
    private static String mLastBroadcastIntentAction = null;

    private static boolean mClearBlacklist = false;

    /**
     * Identity of the current network and auto-connect progress, shared statically. mNetworkList
     * starts null, so it must be checked before use.
     */
    private static String mCurrentSsid = null;
    private static String mCurrentBssid = null;
    private static String mLocationBssid = null;
    private static List<Hotspot.WiFiNetwork> mNetworkList = null;
    private static boolean mDoAutoConnect = false;
    private static boolean mAutoConnectRunning = false;
    private static Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;
    private static Object mAutoConnectWaitObj = new Object();

    /**
     * Network and bundle tied to a pending terms acceptance. mTCScanStrikes counts up from 0.
     */
    private static String mTCSsid = null;
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;
    private static int mTCScanStrikes = 0;

    /**
     * Protected static, so other classes in the package can read and set these flags directly.
     */
    protected static boolean mEulaScreenDisplayed = false;
    protected static boolean mEulaNoticeDisplayed = false;
    private static Notification lastDisplayedNotification = null;
    private static boolean isScreenOn = true;
    /**
     * Starts at Integer.MAX_VALUE rather than 0.
     */
    private static int justWokeUp = Integer.MAX_VALUE;
    private static boolean doingPassiveModeReport = false;
    private static boolean mFirstScanProcessed = false;
    private static int mQosFailures = 0;
    private static boolean doingPeriodicAliveCheck = false;
    /**
     * Starts at -1, the same value as HOTSPOT_STATUS_ERROR, until a real status is recorded.
     */
    private static int mCurrentStatus = -1;
    /**
     * Both bounds start equal at 1, so the range is empty until they are updated.
     */
    private static int mRssiMin = 1;
    private static int mRssiMax = 1;

	private static final String TAG = "HotspotService";

	/**
	 * Static and package-visible, so other classes can reach a Context through it. It stays null
	 * until assigned.
	 */
	static Context mContext = null;

	private Thread mServiceThread = null;

	/**
	 * The per-instance flags below mark pending work. They are reset whenever a new service
	 * instance is created, unlike the static state above.
	 */
	private Hotspot mHotspot = null;
	private boolean mDoHotspotLogin = false;
	private boolean mDoHotspotLogout = false;
	private boolean mDoProfileUpdate = false;
	private boolean mScanResultsAvail = false;
	private boolean mLocationAvail = false;
	private boolean mServiceStopRequested = false;
	private boolean mTestNetwork = false;
	private boolean mNetworkState = false;
	private boolean mWiFiState = false;
	private boolean mSdcardPresent = false;
	private boolean mSdcardGone = false;
	private boolean mSdcardEjected = false;
	/**
	 * Created eagerly, so the list is never null after construction.
	 */
	private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots = new ArrayList<ProfileXMLHandler.HotspotProfile>();
	private WiFiManager mWm = null;
	private LocationManager mLm = null;
	private Timer mLocTimer = null;
	private Location lastFix = null;
	private long lastUpdateTime = 0;
	private boolean mDisconnectOccurred = false;
	private NetworkInfo mNetworkInfo = null;
	private boolean mNoConnectivity = false;
	private int mWiFiStateExtra = 0;
	/**
	 * Atomic, so several worker threads can increment and decrement the count without a lock.
	 */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private Timer mConnectToTimer = null;
	private boolean mBypassBlacklist = false;
	private HotspotBlacklist mBlacklist = null;
	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;
	private HotspotDB mHotspotDB = null;
	private boolean mProcessingScanList = false;     // whether the scan list is being processed
	private boolean mProcessingFix = false;			 // whether we are processing a location fix
	private boolean mProcessingProfile = false;      // whether we are processing profile stuff
	private Thread mAutoSignupThread = null;
	private boolean mRegistrationResultPending = false;
	private boolean mManualConnect = false;
	private boolean mNewAutoConnectScanListRequested = false;
	private Thread mDbUpdateCheckThread = null;
	private boolean mPassiveMode = false;
	private NotificationManager notificationMgr = null;
	private HotspotSessionReporter sessionReporter;
	private boolean mRetryLogin = false;
	private WifiManager.WifiLock mWifiLock = null;
	private long mAliveCheckStart = 0;
	/**
	 * Not initialized here, so it holds the int default 0 until set.
	 */
	private int EWFN_CPID;
	private boolean stopFlag = false;
	private Timer mAliveCheckTimer = null;
	private Thread mAliveCheckThread = null;
	private HotspotBroadcastReceiver mBroadcastReceiver;
	/**
	 * Volatile, because these are written on one thread and read from others. Without volatile,
	 * another thread might never see the assigned looper or handler.
	 */
	private volatile Looper serviceLooper;
	private volatile ServiceHandler serviceHandler;

    // service stuff

    // dispatches each queued start request to onHandleIntent
    private final class ServiceHandler extends Handler {
    	/**
    	 * Binds the handler to the given looper, so handleMessage runs on that looper's thread,
    	 * one message at a time, in queue order.
    	 */
    	public ServiceHandler(Looper looper) {
	            super(looper);
	        }
	        @Override
	        public void handleMessage(Message msg) {
	            // msg.obj must hold an Intent, or the cast throws ClassCastException. arg1 is
	            // passed through unchanged as the second argument.
	            onHandleIntent((Intent)msg.obj, msg.arg1);
	        }
	    }

	/**
	 * Receives callbacks from the location provider. Only location changes and provider shutdown
	 * alter state; the other two callbacks are intentionally empty.
	 */
	LocationListener mLocListener = new LocationListener() {
    	public void onLocationChanged(Location l) {
    		// The fix is stored first, then the availability flag is set, and only then are
    		// waiters woken. This order ensures a woken thread finds both the fix and the flag
    		// already in place.
    		setFix(l);
        	setLocationAvail();
    		signalWaitObject();
    	}

    	public void onProviderDisabled(String provider) {
    		// Passes null as the fix when the provider is turned off, so later readers must handle
    		// a missing fix.
    		setFix(null);
    	}

    	public void onProviderEnabled(String provider) {
    		// dont care
    	}

    	public void onStatusChanged(String provider, int status, Bundle extras) {
    		// dont care
    	}
    };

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
        final SharedPreferences preferences = getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        // A stored preference wins over the resource default, so once "passive" has been written
        // the resource value no longer matters.
        mPassiveMode = preferences.getBoolean(SETTINGS_PASSIVE_MODE, 
                getResources().getBoolean(R.bool.passive_mode_default));
        Hotspot.hotspotLog("HotspotService", "Passive mode = " + mPassiveMode);
        // Default passive report time is one day from now
        updatePassiveModeReportTime(preferences.getLong(SETTINGS_NEXT_PASSIVE_REPORT_TIME, 
                HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY));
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
            		intent.getAction().equals(SERVICE_EULA_SCREEN_STATE) ||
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
                action = SERVICE_LOGIN;
            }
            Hotspot.hotspotLog("HotspotService", "onStart: " + action);
            if (action.equals(SERVICE_LOGIN)) {
                // Example: manual_login=false with mAutoConnectRunning=true still gives true.
                mBypassBlacklist = intent.getBooleanExtra("manual_login", false) || mAutoConnectRunning ? true : false;
                Hotspot.hotspotLog("HotspotService", "external login set mBypassBlacklist to " +
                                   mBypassBlacklist);
                setHotspotLogin();
            } else if (action.equals(SERVICE_LOGOUT)) {
                setHotspotLogout();
            } else if (action.equals(SERVICE_DISCONNECTED)) {
                setDisconnectOccurred();
            } else if (action.equals(SERVICE_SCAN_RESULTS)) {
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
            } else if (action.equals(SERVICE_UPDATE_PROFILE)) {
                setProfileUpdate();
            } else if (action.equals(SERVICE_LOCATION)) {
                setLocationAvail();
            } else if (action.equals(SERVICE_NETWORK_STATE)) {
                // Passes the NetworkInfo parcel and the noConnectivity extra, which defaults to
                // false when absent.
                setNetworkState((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO),
                                         intent.getBooleanExtra("noConnectivity", false));
            } else if (action.equals(SERVICE_WIFI_STATE)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                setWiFiState(state);
            } else if (action.equals(SERVICE_CLEAR_BLACKLIST)) {
                clearBlacklist();
            } else if (action.equals(SERVICE_BLACKLIST_CURRENT)) {
                blacklistCurrentConnection();
            } else if (action.equals(SERVICE_ADD_BLACKLIST)) {
                addToBlacklist(intent.getStringExtra("ssid"),
                               intent.getStringExtra("bssid"));
            } else if (action.equals(SERVICE_CONNECT_TO)) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
                doConnectTo(ssid, bssid, bypassBlacklist);
            } else if (action.equals(SERVICE_DISABLE_NETWORK)) {
                String ssid = intent.getStringExtra("ssid");
                String bssid = intent.getStringExtra("bssid");
                doDisableNetwork(ssid, bssid);
            } else if (action.equals(SERVICE_DELETE_BLACKLIST)) {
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
            } else if (action.equals(SERVICE_USER_ACTIVITY)) {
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
            } else if (action.equals(SERVICE_SDCARD_PRESENT)) {
                Hotspot.hotspotLog("HotspotService", "SDCard is present");
                setSdcardPresent();
            } else if (action.equals(SERVICE_SDCARD_GONE)) {
                Hotspot.hotspotLog("HotspotService", "SDCard is gone");
                setSdcardGone();
            } else if (action.equals(SERVICE_SDCARD_EJECTED)) {
                Hotspot.hotspotLog("HotspotService", "SDCard is being ejected");
                setSdcardEjected();
            } else if (action.equals(SERVICE_EULA_SCREEN_STATE)) {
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
            } else if (action.equals(SERVICE_REPORT_ALARM_FIRED)) {
                Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
                doingPassiveModeReport = true;
                setTestNetwork();
            } else if (action.equals(SERVICE_BOOT_COMPLETED)) {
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
                    SharedPreferences sp = getSharedPreferences(SETTINGS_BUNDLE,
                                                                Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putBoolean(SETTINGS_AUTO_CONNECT, true);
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
            } else if (action.equals(SERVICE_ALIVE_CHECK_ALARM_FIRED)) {
                doingPeriodicAliveCheck = true;
                // Schedules the next check before logging in, so the alive check keeps repeating
                // even if the login attempt fails.
                sessionReporter.schedulePeriodicAliveCheck();
                setHotspotLogin();
            } else if (action.equals(SERVICE_OFT_SEEN_HOTSPOT)) {
                handleOftSeenHotspotFlow(intent);
            } else if (action.equals(SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED)) {
                mOftSeenStore.setNotificationPending(null, null, false);
                mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
                                                mOftSeenStore.getPendingNotificationBSSID(),
                                                HotspotUtil.timeNow());
            } else if (action.equals(SERVICE_POWER_CONNECTED)) {
                if (getResources().getBoolean(R.bool.wifi_enable_at_power_connected)) {
                    // WiFi is switched on only when the power-connected setting is enabled and
                    // WiFi is currently off.
                    if (mWm.isWifiEnabled() == false) {
                        enableWifi();
                    }
                }
            } else if (action.equals(SERVICE_EULA_NOTICE_CLEARED)) {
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
	    String savedpn = getSharedPreferences(SETTINGS_BUNDLE,
						  Context.MODE_PRIVATE).getString(SETTINGS_PHONE_NUMBER,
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


    /**
     * search the current active scan list for the given access point
     * and check that its signal level is above the RSSI threshold
     * @param bssid - BSSID of network to check, without colons
     * @return true if the BSSID is in the scan list with a level at or above threshold
     */
    private boolean isInScanList(String bssid) {
        Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ")");

        // determine cutoff point for an acceptable RSSI
        float testRssi = mRssiMin + ((mRssiMax-mRssiMin)*(mHotspot.hotspotGetRSSiLimitPercent()/(float)100));

        for (ScanResult sr : mScanList.getActive()) {
            // remove the colons from the scan BSSID so the compare matches
            String ap_name = sr.BSSID.replaceAll(":","");

            if (!ap_name.equals(bssid)) continue;

            Hotspot.hotspotLog("HotspotService", "isInScanList(" + bssid + ") matched; checking level " + sr.level);
            return (sr.level>=testRssi);
        }

        // no match
        return false;
    }

    private void startGps(String bssid) {
        Hotspot.hotspotLog("HotspotService", "startGps(" + bssid + "); mLocationBssid=" + mLocationBssid);

        if (mLocationBssid != null && (mLocationBssid.equals(bssid)
            || isInScanList(mLocationBssid))) {
            Hotspot.hotspotLog("HotspotService", "Don't request location report: last reported network still visible ");
            return;
        }
        mLocationBssid = bssid;

        // location reports are enabled unless the preference turns them off
        if (!getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE).getBoolean(SETTINGS_REPORT_LOCATIONS, true)) return;

        if (mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, mLocListener, this.getMainLooper());
            if (mLocTimer != null) {
                mLocTimer.cancel();
                mOutstandingThreads.decrementAndGet();
            }

            mLocTimer = new Timer();
            mLocTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Hotspot.hotspotLog("HotspotService", "Location timer expired: giving up on GPS");
                        mLm.removeUpdates(mLocListener);
                    } finally {
                        mLocTimer.cancel();
                        mLocTimer = null;
                        mOutstandingThreads.decrementAndGet();
                        signalWaitObject();
                    }
                }
            }, mHotspot.hotspotGetGpsTimeout()*1000);
            mOutstandingThreads.incrementAndGet();
        }
    }

    /**
     * handling necessary state changes for when the back-end login reports on the
     * result of the login operation.
     * @param state - login state number
     * @param intent - intent carrying the ssid and bssid extras
     */
    private void handleHotspotState(int state, Intent intent) {
        int status = HOTSPOT_STATUS_ERROR;
        boolean workCompleted = false;
        // the connection timer is no longer needed
        cancelConnectionTimer();

        String ssid = intent.getStringExtra("ssid");
        String bssid = intent.getStringExtra("bssid");
        long aliveCheckLatency = -1;

        switch (state) {
            case LOGIN_STARTED:
                // logging in
                if (!isInScanList(bssid)) mScanList.updatePendingResult(bssid);
                setCurrentQosScore(mContext, 0);
                if (mAutoConnectRunning) Hotspot.hotspotLog("HotspotService", "AC login started - notify");
                status = HOTSPOT_STATUS_LOGGING_IN;
                if (ssid != null && !isInPermanentBlacklist(ssid) && !doingPeriodicAliveCheck) postNotification(this.getString(R.string.wifi_logging_in) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);
                mDisconnectOccurred = false;
                break;
            case LOGIN_FAILED: {
                // login failed; retry once if requested
                if (mRetryLogin) {
                    Hotspot.hotspotLog("HotspotService", "Retry login");
                    mRetryLogin = false;
                    setHotspotLogin();
                    checkServiceThread();
                    signalWaitObject();
                    mOutstandingThreads.decrementAndGet();
                    return;
                }
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
                if (mCurrentAutoConnectNetwork != null) mCurrentAutoConnectNetwork.status = 4;
                status = HOTSPOT_STATUS_FAILED;
                String msg;
                if (ssid != null) msg = this.getString(R.string.wifi_login_failed) + " " + HotspotUtil.unhexString(ssid);
                else msg = this.getString(R.string.wifi_login_failed_no_ssid);
                if (!mDisconnectOccurred) postNotification(msg, R.drawable.status_offline, 1);

                Hotspot.hotspotLog("HotspotService", "LOGIN FAILED - mDisconnectOccurred " + mDisconnectOccurred + " mBypassBlacklist " + mBypassBlacklist);
                if (!mDisconnectOccurred) {
                    if (intent.getBooleanExtra("blacklisted", false)) {
                        if (!isInPermanentBlacklist(ssid,bssid)) _disableNetwork(ssid,bssid);
                    } else if (!mBypassBlacklist) addToBlacklist(ssid, bssid);
                }

                if (mAutoConnectRunning) Hotspot.hotspotLog("HotspotService", "AC login failed");
                else mBypassBlacklist = false;

                mCurrentSsid = null;
                mCurrentBssid = null;
                mQosFailures = 0;
                workCompleted = true;
                break;
            }
            case LOGIN_NO_ACCOUNT:
                // no account for this network
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
                if (mCurrentAutoConnectNetwork != null) mCurrentAutoConnectNetwork.status = 2;
                status = HOTSPOT_STATUS_NO_ACCOUNT;
                if (mContext.getResources().getBoolean(R.bool.wifi_manual_login_for_no_account) && !isInProfileDb(ssid, bssid))
                    postNotification(this.getString(R.string.wifi_manual_login) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_offline, 3);
                else
                    postNotification(this.getString(R.string.wifi_no_account) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_offline, 1);
                if (!mBypassBlacklist) addToBlacklist(ssid, bssid);
                if (mAutoConnectRunning) Hotspot.hotspotLog("HotspotService", "AC login no account");
                else mBypassBlacklist = false;
                mCurrentSsid = null;
                mCurrentBssid = null;
                mQosFailures = 0;
                workCompleted = true;
                break;
            case LOGIN_NONE_REQUIRED:
            case LOGIN_SUCCESSFUL:
                // logged in
                if (!mBypassBlacklist) {
                    doQoSCheck(ssid, bssid);
                }

                if (mRetryLogin) {
                    Hotspot.hotspotLog("HotspotService", "Retry login");
                    mRetryLogin = false;
                    setHotspotLogin();
                    checkServiceThread();
                    signalWaitObject();
                    mOutstandingThreads.decrementAndGet();
                    return;
                }
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
                mTCSsid = null;
                mTCBssid = null;
                mTCBundle = null;
                mTCScanStrikes = 0;

                startGps(bssid);
                hideTCNotification();
                if (mCurrentAutoConnectNetwork != null) mCurrentAutoConnectNetwork.status = 1;
                status = HOTSPOT_STATUS_ONLINE;

                if (ssid != null) {
                    String ssidString = HotspotUtil.unhexString(ssid);
                    postNotification(this.getString(R.string.wifi_logged_in ) +
                                     " " + ssidString, R.drawable.status_online, 2);
                    deleteFromBlacklist(ssid, null);

                    String rawmsg = mHotspot.hotspotGetPostLoginMessage(ssidString.getBytes(), bssid);
                    if ((rawmsg != null) && (rawmsg.length()>0)) {
                        String msg=null;
                        try {
                            String url=null;
                            String[] elements = rawmsg.split("\u0001");
                            if (elements != null) {
                                if (elements.length>0) msg = elements[0];
                                if (elements.length>1) url = elements[1];
                            }

                            if (msg != null) {
                                String title = ssidString;

                                // separate the header if it is present
                                int idx = msg.indexOf(": ");
                                if (idx >= 0) {
                                    title = msg.substring(0, idx);
                                    msg = msg.substring(idx+2);
                                }
                                displayPostLoginNotification(msg, title, url, R.drawable.post_login_icon);
                            }
                        } catch (Exception e) {
                            Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService", "Null/zero length venue message from server");
                    }
                }
                if (!mAutoConnectRunning) mBypassBlacklist = false;
                updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY);
                Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
                mCurrentStatus = status;
                doDbUpdateCheck();
                setProfileUpdate();

                workCompleted = true;
                break;
            case LOGOUT_FAILED:
                // logout failed
                status = HOTSPOT_STATUS_FAILED;
                postNotification(this.getString(R.string.wifi_logout_failed ) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_online, 2);
                workCompleted = true;
                break;
            case LOGOUT_STARTED:
                // logging out
                status = HOTSPOT_STATUS_LOGGING_OUT;
                postNotification(this.getString(R.string.wifi_logging_out ) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);

                mCurrentSsid = null;
                mCurrentBssid = null;
                mQosFailures = 0;
                break;
            case LOGOUT_SUCCESSFUL:
                // logged out
                status = HOTSPOT_STATUS_LOGGED_OUT;
                postNotification(this.getString(R.string.wifi_logged_out ) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 1);
                workCompleted = true;
                break;
            case TEST_SUCCESSFUL:
                // network is alive
                if (selectWiFiManager()) {
                    WifiInfo wi = mWm.getConnectionInfo();
                    if (HotspotUtil.isWifiConnected(mContext, wi)) {
                        status = HOTSPOT_STATUS_ONLINE;
                        aliveCheckLatency = HotspotUtil.timeNow() - mAliveCheckStart;

                        doQoSCheck(ssid, bssid);
                    } else {
                        status = HOTSPOT_STATUS_CELLULAR;
                    }

                    mCurrentStatus = status;
                    doDbUpdateCheck();

                    if (isCurrentConnectionBlacklisted()) {
                        Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                        deleteFromBlacklist(new SSID(wi).getString(), null);
                    }

                    if (ssid != null && (status == HOTSPOT_STATUS_ONLINE) && getGlobalTCAccepted()
                        && !mPassiveMode && mHotspot.hotspotEasywifiNetworkIsEnabled()
                        && autoConnectEnabled())
                        postNotification(this.getString(R.string.wifi_logged_in) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_online, 2);

                    updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_SUCCESS_DELAY);
                    Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");

                    workCompleted = true;
                }
                break;
            case TEST_FAILED:
                // network is not alive
                status = HOTSPOT_STATUS_FAILED;

                if (isCurrentConnectionBlacklisted() && !isInLoginFailList(ssid,bssid)) {
                    Hotspot.hotspotLog("HotspotService", "Network is not alive - reapply blacklist");
                    reapplyBlacklist();
                }
                if (!mDisconnectOccurred && HotspotUtil.isWifiConnected(mContext, null) && !mBypassBlacklist) addToBlacklist(ssid, bssid);
                if (!doingPassiveModeReport) postNotification(this.getString(R.string.wifi_limited_connectivity), R.drawable.status_offline, 0);

                updatePassiveModeReportTime(HotspotUtil.timeNow() + PASSIVE_MODE_REPORT_FAILURE_DELAY);
                Hotspot.hotspotLog("HotspotService", "Passive mode: report failure, set delay to 300000");

                workCompleted = true;
                break;
            case TEST_STARTED:
                if (ssid != null && bssid != null) {
                    // put this ap in pending state when it is not in the active scan list
                    if (!isInScanList(bssid)) mScanList.updatePendingResult(bssid);
                }
                status = HOTSPOT_STATUS_TEST_STARTED;
                break;
            case LOGIN_NEED_TC_ACCEPT:
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();

                Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
                status = HOTSPOT_STATUS_FAILED;
                if (mCurrentAutoConnectNetwork != null) mCurrentAutoConnectNetwork.status = 3;
                if (mAutoConnectRunning) Hotspot.hotspotLog("HotspotService", "AC login need terms - notify");

                // before sign-up is complete, blacklist the network so later scans skip it
                if (!isSignupComplete(mContext)) {
                    Hotspot.hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
                    addToBlacklist(ssid, bssid);
                    workCompleted = true;
                    break;
                }

                Toast.makeText(mContext, getResources().getString(R.string.wifi_available_check_notice), Toast.LENGTH_LONG).show();

                // place the T&C in the Bundle so it can be displayed and mark status
                Bundle b = new Bundle();
                mTCSsid = ssid;
                mTCBssid = bssid;
                mTCBundle = b;
                mTCScanStrikes = 0;
                b.putString("ssid", ssid);
                b.putString("bssid", bssid);

                String rawmsg = _getTC(HotspotUtil.unhexString(ssid), bssid);
                if (rawmsg != null) {
                    StringTokenizer tok = new StringTokenizer(rawmsg, "\u0001");
                    String url=null;
                    try {
                        String tcmsg = tok.nextToken();
                        if (tok.hasMoreTokens()) url = tok.nextToken();
                        if (tcmsg != null) b.putString("msg", tcmsg);
                        if (url != null) b.putString("url", url);
                    } catch (NoSuchElementException e) {
                        Hotspot.hotspotLog("HotspotService", "invalid message from DNS: " + rawmsg);
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e.toString());
                    }
                }

                Hotspot.hotspotLog("HotspotService", "Calling postNotification with bundle " + b );
                displayTCNotification(getString(R.string.hotspot_tc_notification), HotspotUtil.unhexString(ssid), R.drawable.terms_icon, b);

                if (!isInBlacklist(ssid)) addToBlacklist(ssid, bssid);
                else {
                    postNotification(this.getString(R.string.wifi_connected), R.drawable.status_offline, 0);

                    // clear the current network
                    mCurrentSsid = null;
                    mCurrentBssid = null;
                }

                workCompleted = true;
                break;
            default:
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
                status = HOTSPOT_STATUS_ERROR;
        }

        // check auto-signup when connected or disconnected
        if ((status == HOTSPOT_STATUS_ONLINE) || (status == HOTSPOT_STATUS_CELLULAR)) {
            checkAutoSignup();
        }

        if (state == LOGIN_SUCCESSFUL || state == LOGIN_NONE_REQUIRED || state == LOGIN_NEED_TC_ACCEPT || state == LOGIN_FAILED) {
            doingPeriodicAliveCheck = false;
        }
        if (state == TEST_SUCCESSFUL || state == TEST_FAILED) {
            doingPassiveModeReport = false;
        }

        mCurrentStatus = status;
        final Intent i = new Intent(HOTSPOT_STATUS);
        i.putExtra("status", status);
        i.putExtra("manualconnect", mManualConnect);
        i.putExtra("passive", mPassiveMode);
        if (aliveCheckLatency > -1) i.putExtra("alivelatency", aliveCheckLatency);

        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
        if (status == HOTSPOT_STATUS_ONLINE) mOftSeenStore.setLastConnected(ssid, bssid);

        sendStickyBroadcast(i);
        Hotspot.hotspotLog("HotspotService", "New Hotspot Status: " + status);

        if (mAutoConnectRunning) {
            try {
                synchronized (mAutoConnectWaitObj) {
                    mAutoConnectWaitObj.notify();
                }
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + e);
            }
        }

        // release the outstanding work once this state ends the operation
        if (workCompleted) {
            mOutstandingThreads.decrementAndGet();
            checkServiceThread();
            signalWaitObject();
        }
    }

    private void doQoSCheck(final String ssid, final String bssid) {
        final Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    String echoServerIp = HotspotUtil.getIp(getString(R.string.echo_server));
                    if (echoServerIp == null) return;

                    Hotspot.hotspotLog("HotspotService", "Echo server IP " + echoServerIp);
                    double ping_score = mHotspot.hotspotPingTest(echoServerIp,
                                                                 mHotspot.hotspotGetQosPingBurst(),
                                                                 1,
                                                                 mHotspot.hotspotGetQosPingWeight());
                    if (ping_score != 0) {
                        double qos_score = mHotspot.hotspotGetQosScore(ping_score,
                                                                       mHotspot.hotspotGetQosPingWeight(),
                                                                       HotspotUtil.getWifiLinkSpeed(mContext),
                                                                       mHotspot.hotspotGetQosLinkMax(),
                                                                       mHotspot.hotspotGetQosLinkWeight());
                        double link_score = mHotspot.hotspotGetQosLinkScore(HotspotUtil.getWifiLinkSpeed(mContext),
                                                                            mHotspot.hotspotGetQosLinkMax(),
                                                                            mHotspot.hotspotGetQosLinkWeight());

                        Hotspot.hotspotLog("HotspotService", "qos_report=," + (new SSID(ssid)).toString() + "," + ping_score + "," + link_score + "," + qos_score);

                        mHotspot.hotspotQoSReport(mContext, String.format("%.3f", mHotspot.hotspotGetPingAvg()).replace(',', '.')
                                                            + " " + String.format("%.3f", mHotspot.hotspotGetPingStddev()).replace(',', '.')
                                                            + " " + mHotspot.hotspotGetPingNpings()
                                                            + " " + mHotspot.hotspotGetPingNsuccess()
                                                            + " " + HotspotUtil.getWifiLinkSpeed(mContext)
                                                            + " " + String.format("%.3f", qos_score).replace(',', '.'));

                        setCurrentQosScore(mContext, qos_score);


                        if (qos_score < mHotspot.hotspotGetQosThreshold()) {
                            if (++mQosFailures >= mHotspot.hotspotGetQosMaxFailures() && !isInBlacklist(ssid, bssid)) {
                                Hotspot.hotspotLog("HotspotService", "Below QoS threshold - blacklist");
                                addToBlacklist(ssid, bssid);
                            } else {
                                Hotspot.hotspotLog("HotspotService", "Below QoS threshold - not blacklist mQosFailures " + mQosFailures + " of " + mHotspot.hotspotGetQosMaxFailures());
                            }
                        } else {
                            if (isInBlacklist(ssid, bssid)) deleteFromBlacklist(ssid, bssid);
                            mQosFailures = 0;
                        }
                    } else {
                        if (++mQosFailures >= mHotspot.hotspotGetQosMaxFailures() && !isInBlacklist(ssid, bssid)) {
                            Hotspot.hotspotLog("HotspotService", "QoS check failed - blacklist");
                            addToBlacklist(ssid, bssid);
                        } else {
                            Hotspot.hotspotLog("HotspotService", "QoS check failed - not blacklist mQosFailures " + mQosFailures + " of " + mHotspot.hotspotGetQosMaxFailures());
                        }
                    }
                } catch (Throwable e) {
                    // errors during the QoS check are ignored
                } finally {
                    mOutstandingThreads.decrementAndGet();
                }
            }
        });
        mOutstandingThreads.incrementAndGet();
        t.start();
    }
    
    /*
     * Get list of filtered scan results
     */
    private List<ScanResult> getFilteredScanResults() {        	
    	/*
    	 * Get the scan results.
    	 */
    	List<ScanResult> results = mWm.getScanResults();        	

    	// With no scan results there is nothing to age or filter, so the caller gets null rather
    	// than an empty list.
    	if (results == null) {
            return null;
        }
    	
    	// Limits are reloaded on every call so the scan list ages entries with the current
    	// settings before it takes in the new results.
    	ScanEntry.refreshLimits(mHotspot.hotspotGetScanListAgingValidLimit(),
    			                mHotspot.hotspotGetScanListAgingMissedLimit());
    	// Merging into the aged list lets an access point missed in one scan stay active until the
    	// missed limit is reached.
    	mScanList.update(results);
    	
    	// The filter works on the aged active list rather than the raw scan, so briefly missing
    	// entries can still pass.
    	List<ScanResult> raw = mScanList.getActive();
        ArrayList<ScanResult> result = new ArrayList<ScanResult>();
        HashMap<String, ScanResult> good = new HashMap<String, ScanResult>();
        HashMap<String, ScanResult> weak = new HashMap<String, ScanResult>();
        // Percentage of the observed range, measured up from the weakest level, that a signal must
        // reach.
        int limitPercent = mHotspot.hotspotGetRSSiLimitPercent();

        /* Threshold is a percentage of the observed signal range. */
        float minLevel = mRssiMin + ((mRssiMax - mRssiMin)*((float)limitPercent/100));        
        
        // The threshold is computed before the loop widens the range, so it is based on levels
        // seen in earlier calls. Example: min -90, max -40, 20 percent gives -90 + 50 * 0.2 = -80.
        Hotspot.hotspotLog("HotspotService","Min Rssi: "+minLevel+" with limitPercent= "+limitPercent);
        for (ScanResult sr : raw) {
        	// SSIDs are keyed in hex form, the same form isInProfileDb is given.
        	String ssid = HotspotUtil.hexString(sr.SSID);
        	
        	/* Calculate the Max and Min Rssi levels */
            if (sr.level > mRssiMax)
            	mRssiMax = sr.level;
            else if (sr.level < mRssiMin)
            	mRssiMin = sr.level;
            
            // Screen out based on threshold in RSSI unless the client is a CVN Profile
            if (sr.level >= minLevel){
            	// Entries at or above the threshold go into the returned list at once.
            	result.add(sr);
            	// A strong entry for an SSID replaces any weak entry already recorded for it.
            	good.put(ssid, sr);
            	weak.remove(ssid);
            }
            else if ( isInProfileDb(ssid, HotspotUtil.hasSecureCapabilities(sr.capabilities)) ) { 
            	// Below threshold, a network known to the profile database is kept as weak only if
            	// no strong entry for its SSID has been seen.
            	if (!good.containsKey(ssid))
            		weak.put(ssid, sr);
            }
        }
        // Profile networks below the threshold are returned too, one entry per SSID that had no
        // strong entry.
        result.addAll(weak.values());
        // The range logged here includes levels from this scan, which the next call's threshold
        // will use.
        Hotspot.hotspotLog("HotspotService", "Rssi Range: " + mRssiMin + " to " + mRssiMax);

    	return result;
    }
    
    /**
     * Takes the filtered scan list and moves oft-seen hotspots through states 0 learning, 1
     * reporting, 2 reported and 3 ignoring. It sends at most one notification per call, to the
     * last target chosen. Its steps are: settle any pending notification, sync the HND server
     * flag, wait out screen-off and wake-up, pick the strongest candidate, then walk the stored
     * hotspots.
     */
    private void processForOftSeenNotifications(List<ScanResult> results) {
        Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications");
        // Nothing is tracked or shown until the global terms are accepted.
        if (!getGlobalTCAccepted()) {
            Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: GlobalTC not yet accepted, quit");
            return;
        }
        
        if (mOftSeenStore.isNotificationPending()) {
            String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
            Hotspot.hotspotLog("HotspotService",  "isNotificationPending: bssid= "+pendingBSSID);

            // When Wi-Fi is off, a pending notification is cancelled only if its access point has
            // just aged out of the scan list.
            if (!HotspotUtil.isWifiConnected(mContext, null)) {
                Hotspot.hotspotLog("HotspotService",  "isNotificationPending: Wifi not connected");
            	if (pendingBSSID != null) {
            		String[] removedEntries = mScanList.getLatestRemoved();
                    for (int i=0; i < removedEntries.length; i++) {
                    	if (pendingBSSID.equals(removedEntries[i])) {
                    		String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
                    		Hotspot.hotspotLog("HotspotService", "processForOftSeenNotifications: no longer visible, ssid: "+pendingSSID+" bssid: "+pendingBSSID);
                            cancelPendingNotification(pendingSSID,pendingBSSID);
                    	}
                    }
            	}
            } else {
                // we are on the network now...
                String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
                
                // Once on Wi-Fi the notice no longer applies, so it is cancelled whatever network
                // was joined.
                Hotspot.hotspotLog("HotspotService", "processForOftSeenNotifications: notification up while connected in the mean-time." +
                        " Removing notification for ssid="+pendingSSID+" bssid="+pendingBSSID);
                cancelPendingNotification(pendingSSID,pendingBSSID);
            }
        }
        
        int minUniqueDays = mHotspot.hotspotGetOftSeenMinUniqueDays();
    	int daysSeenLimit = mHotspot.hotspotGetOftSeenDaysLimit();
    	int maxNoticeFreq = mHotspot.hotspotGetOftSeenMaxNoticeFrequency();
    	int maxNoticeTimes = mHotspot.hotspotGetOftSeenMaxNoticeTimes();
    	int ignoreMaxUnseen = mHotspot.hotspotGetOftSeenMaxIngnoreUnseen();
    	int oftSeenMaxNoConnect = mHotspot.hotspotGetOftSeenMaxNoConnect();

        Hotspot.hotspotLog("HotspotService", "X-HND processForOftSeenNotifications minUniqueDays: "+minUniqueDays+" days-limit  : "+daysSeenLimit+
                " max-notice-frequency: "+maxNoticeFreq+
                " max-notice-number : "+maxNoticeTimes+
                " ignore-not-seen-days: "+ignoreMaxUnseen+
                " no-connect-days : "+oftSeenMaxNoConnect);
        
    	// Both day limits at zero means learning can never qualify a hotspot, so the server
    	// feature is switched off; any nonzero limit switches it on.
    	if ((minUniqueDays == 0) && (daysSeenLimit == 0)) {
    		if (HotspotService.isHNDServerEnabled(mContext)) {
    			Hotspot.hotspotLog("HotspotService", "disabling HNDServer");
    	    	HotspotService.setHNDServerEnabled(mContext, false);
    		}
    	} else {
    		if (!HotspotService.isHNDServerEnabled(mContext)) {
    			Hotspot.hotspotLog("HotspotService", "enabling HNDServer");
    	    	HotspotService.setHNDServerEnabled(mContext, true);
    		}
    	}
    	// The client flag is only read here, so either flag being off stops all further
    	// processing.
    	if (!HotspotService.isHNDServerEnabled(mContext) ||
    	    !HotspotService.isHNDClientEnabled(mContext)) {
            Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: dynamically disabled, quit");
            return;
    	}

    	/*
    	 * Nothing is processed while the screen is off.
    	 */
    	if (!HotspotUtil.isScreenOn(mContext)) {
    		// Only the first screen-off call resets the catch-up counter; later calls just log and
    		// return.
    		if (isScreenOn) {
        		Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: screen off initially detected, quit");
        		justWokeUp = Integer.MAX_VALUE;
        		isScreenOn = false;
    		} else {
    			Hotspot.hotspotLog("HotspotService", "processForOftSeenNotifications: already in screen off mode, quit");
    		}
    		return;
    	} else {
    		if (!isScreenOn) {
    			Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: screen or wifi back on");
    			// Starting the count at 0 makes the following calls skip reporting until the scan
    			// list has had time to age.
    			justWokeUp = 0;
        		isScreenOn = true;
    		}
    		/* If the screen was just turned on, require additional scans to fully catch-up before reporting HND */
    		if (justWokeUp < mHotspot.hotspotGetScanListAgingMissedLimit()) {
    			// Example with a missed limit of 3: calls starting at 0, 1 and 2 each return
    			// early; the third raises the count to 3, resets it to the sentinel, and the next
    			// call goes on.
    			Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: just woke up still smaller than MissedLimit");
    			justWokeUp++;
    			if (justWokeUp >= mHotspot.hotspotGetScanListAgingMissedLimit())
    				justWokeUp = Integer.MAX_VALUE;
    			return;
    		}
    		isScreenOn = true;
    		justWokeUp = Integer.MAX_VALUE;
    	}

        // Filtering can leave nothing, and no entry means no candidate and no state change.
        if (results.size() == 0) {
            Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: no results to process, quit");
            return;
        }

        long timeNow = HotspotUtil.timeNow();
        // The store gets the same timestamp used below for the day-based comparisons.
        mOftSeenStore.setCurrentTime(timeNow);
        
        ScanResult toSubmit = null;
        boolean cvnInRange = false;
        
        for (ScanResult sr : results) {
            String hexSSID = HotspotUtil.hexString(sr.SSID);
            boolean secure = HotspotUtil.hasSecureCapabilities(sr.capabilities);
            // A network in the profile database counts as in range unless it is permanently
            // blacklisted, and it is never a candidate.
            if ( isInProfileDb(hexSSID, secure) ) {
                    Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: CVN network detected, ssid: "+sr.SSID);
                    if (!mBlacklist.isPermanentBlacklisted(hexSSID)) {
                        Hotspot.hotspotLog("HotspotService",  "processForOftSeenNotifications: detected CVN network is not permanently blacklisted");
                        cvnInRange = true;
                    }
            } else if (secure) {
                // Only secure, non-enterprise networks are candidates; of those the strongest
                // signal wins.
                if (!HotspotUtil.hasEnterpriseSecureCapabilities(sr.capabilities) ) {
                    if (toSubmit == null) {
                        /* first one we find we'll update */
                        toSubmit = sr;
                    } else {
                        /* must take the best signal if there is >1 ap */
                        if (sr.level  > toSubmit.level) {
                            toSubmit = sr;
                        }
                    }
                }
            }
        }
        

        HotspotOftSeenStore.OftSeenHotspot   intentSendingTarget = null;
        HotspotOftSeenStore.OftSeenHotspot[] oftSeenLearningHotspots = null;
             
        // New sightings are recorded and learning hotspots are checked only while Wi-Fi is
        // disconnected and a candidate exists.
        if (!HotspotUtil.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService",  "toSubmit: Wifi not connected");
            if (toSubmit != null) {
                mOftSeenStore.submit(toSubmit);
            }
            if (toSubmit != null) {
                // Learning hotspots that meet the unique-day and days-seen limits.
                oftSeenLearningHotspots = mOftSeenStore.getQualifyingLearning(minUniqueDays,daysSeenLimit);
            }
        }

        // Hotspots in any state but learning, handled by the switch below.
        HotspotOftSeenStore.OftSeenHotspot[] oftSeenOtherHotspots = mOftSeenStore.getNonLearning();

        // Learning hotspots are checked whatever state the other hotspots are in; the pending
        // notice check below keeps to one notice at a time.
        if (oftSeenLearningHotspots != null) {
            for (int idx = 0; idx < oftSeenLearningHotspots.length; idx++) {
                // A hotspot the user has already configured needs no notice, so it is dropped from
                // the store.
                if (isNetworkConfigured(HotspotUtil.hexString(oftSeenLearningHotspots[idx].ssid))) {
                    Hotspot.hotspotLog("HotspotService",  "LEARNING STATE: processForOftSeenNotifications: removing already configured net: "+oftSeenLearningHotspots[idx].ssid);
                    mOftSeenStore.remove(oftSeenLearningHotspots[idx]);
                } else {
                    // Only the current strongest candidate can be promoted, matched on both SSID
                    // and BSSID.
                    if ((toSubmit != null) 
                        &&(oftSeenLearningHotspots[idx].ssid.equals(toSubmit.SSID))
                        && (oftSeenLearningHotspots[idx].bssid.equals(toSubmit.BSSID))) {
                        // It moves to reporting only when no other notice is up and no profile
                        // network is nearby; otherwise it stays learning and is tried again on a
                        // later scan.
                        if (!mOftSeenStore.isNotificationPending() && !cvnInRange) {
                            Hotspot.hotspotLog("HotspotService",  "X-HND-Learning Adding "+toSubmit.SSID+"/"+toSubmit.BSSID+" for HND-Notification");
                            intentSendingTarget = oftSeenLearningHotspots[idx];
                            /* move to reporting state */
                            oftSeenLearningHotspots[idx].setState(1);
                        }
                        // The candidate has been found, so the remaining learning entries are not
                        // checked.
                        break;
                    }
                }
            }
        }

        if ((oftSeenOtherHotspots != null) && (oftSeenOtherHotspots.length > 0)) {
            // Milliseconds in a day, used to turn day settings into times; 2 days gives
            // 172,800,000 ms. A long, so that 25 days and more do not overflow.
            long parameterMultiplier = 1000 * 60 * 60 * 24;
            
            /* states: 0 learning, 1 reporting, 2 reported, 3 ignoring */
            for (int idx = 0; idx < oftSeenOtherHotspots.length; idx++) {
                // The states are plain numbers; any other value falls to default and is left
                // alone.
                switch (oftSeenOtherHotspots[idx].state) {
                case 1: {
                    // Reporting stops for a network the user has configured, and its counters are
                    // cleared before it moves to reported.
                    if (isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid))) {
                        Hotspot.hotspotLog("HotspotService",  "REPORTING STATE: processForOftSeenNotifications: already configured net: "+oftSeenOtherHotspots[idx].ssid);
                        oftSeenOtherHotspots[idx].resetReportingCounters();
                        oftSeenOtherHotspots[idx].setState(2);
                    } else {
                        // A notice needs both a gap of at least maxNoticeFreq days since the last
                        // one and fewer than maxNoticeTimes notices sent.
                        if ((timeNow - oftSeenOtherHotspots[idx].lastSentIntent >= maxNoticeFreq * parameterMultiplier) &&
                            (oftSeenOtherHotspots[idx].numSentIntent < maxNoticeTimes)) {
                            // Only a hotspot that is this scan's strongest candidate can be
                            // notified.
                            if ((toSubmit != null) 
                                && (oftSeenOtherHotspots[idx].ssid.equals(toSubmit.SSID))
                                && (oftSeenOtherHotspots[idx].bssid.equals(toSubmit.BSSID))) {
                                Hotspot.hotspotLog("HotspotService",  "REPORTING STATE: processForOftSeenNotifications: max-notice-frequency and max-notice-number criterion met for "+oftSeenOtherHotspots[idx].ssid);
                                // Wi-Fi is checked again here, since the candidate may be left
                                // over from a scan taken while disconnected.
                                if (!mOftSeenStore.isNotificationPending() && !HotspotUtil.isWifiConnected(mContext, null) && !cvnInRange) {
                                    Hotspot.hotspotLog("HotspotService",  "X-HND-Reporting Sending HND-Notification for "+oftSeenOtherHotspots[idx].ssid+"/"+oftSeenOtherHotspots[idx].bssid+" for "+(oftSeenOtherHotspots[idx].numSentIntent+1)+"th time");
                                    intentSendingTarget = oftSeenOtherHotspots[idx];
                                }
                                // This ends the switch case only; the loop goes on, so a later
                                // entry can still change state.
                                break;
                            }
                        } else if (oftSeenOtherHotspots[idx].numSentIntent >= maxNoticeTimes) {
                            // Once the notice count is used up, counters are reset and the hotspot
                            // moves to ignoring.
                            Hotspot.hotspotLog("HotspotService",  "REPORTING STATE: processForOftSeenNotifications: max-notice-number exceeded for "+oftSeenOtherHotspots[idx].ssid+" moving to IGNORING STATE");
                            oftSeenOtherHotspots[idx].resetReportingCounters();
                            oftSeenOtherHotspots[idx].setState(3);
                        }
                    }
                    break;
                }
                case 3: {
                    // Days since last seen, for the log only; whole days by integer division.
                    Hotspot.hotspotLog("HotspotService", "X-HND-Ignoring "+oftSeenOtherHotspots[idx].ssid+"/"+oftSeenOtherHotspots[idx].bssid+" not seen since "+((timeNow-oftSeenOtherHotspots[idx].lastSeen)/(1000*60*60*24))+" days");
                    // A configured network leaves ignoring for reported with no counter reset.
                    if (isNetworkConfigured(HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid))) {
                        Hotspot.hotspotLog("HotspotService",  "IGNORING STATE: processForOftSeenNotifications: already configured net: "+oftSeenOtherHotspots[idx].ssid);
                        oftSeenOtherHotspots[idx].setState(2);
                    } else {
                        // After ignoreMaxUnseen days unseen the hotspot is learned again from
                        // scratch.
                        if ((timeNow - oftSeenOtherHotspots[idx].lastSeen) >= ignoreMaxUnseen * parameterMultiplier) {
                            Hotspot.hotspotLog("HotspotService",  "X-HND-Ignoring processForOftSeenNotifications: ignore-not-seen-days met for: "+
                               oftSeenOtherHotspots[idx].ssid+" moving to Learning state");
                            oftSeenOtherHotspots[idx].setState(0);
                        }
                    }
                    break;
                }
                // Reported hotspots go back to learning after oftSeenMaxNoConnect days without a
                // connection, unless the device is on that very access point now.
                case 2: {
                    Hotspot.hotspotLog("HotspotService", "X-HND-Ignoring "+oftSeenOtherHotspots[idx].ssid+"/"+oftSeenOtherHotspots[idx].bssid+" not connected since "+((timeNow-oftSeenOtherHotspots[idx].lastConnected)/(1000*60*60*24))+" days");
                    if ((timeNow - oftSeenOtherHotspots[idx].lastConnected) >= oftSeenMaxNoConnect*parameterMultiplier) {
                        if (HotspotUtil.isWifiConnected(mContext,null)) {
                            WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                            if (wm != null) {
                                WifiInfo wi = wm.getConnectionInfo();
                                if (wi != null) {
                                    // The connected SSID is wrapped the same way as scan SSIDs so
                                    // it can be compared with the stored SSID in hex.
                                    SSID ssid = new SSID(wi.getSSID().getBytes());
                                    String hexSSID = HotspotUtil.hexString(oftSeenOtherHotspots[idx].ssid);

                                    // Connected to this exact SSID and BSSID, so the hotspot stays
                                    // reported; this break leaves the switch, not the loop.
                                    if (hexSSID.equals(ssid.getString()) &&
                                        oftSeenOtherHotspots[idx].bssid.equals(wi.getBSSID())) {
                                        break;
                                    }
                                }
                            }
                        }
                        Hotspot.hotspotLog("HotspotService", "X-HND-Ignoring processForOftSeenNotifications: no-connect-days met for "+
                                           oftSeenOtherHotspots[idx].ssid+" moving back to LEARNING_STATE");
                        // Back in learning, the hotspot must meet the learning limits again before
                        // another notice.
                        oftSeenOtherHotspots[idx].setState(0);             
                    }
                    
                    break;
                }
                default: /* nothing to do */
                    break;
                }
            }
        }

        // Only the last target chosen in this call is sent.
        if (intentSendingTarget != null) {
            sendOftSeenIntent(intentSendingTarget,timeNow);
        }
    }

    /**
     * Clears the pending flag and records the cancel time as the last sent time, so the frequency
     * gap is counted from now. Listeners get the same action as a send, marked with a cancelled
     * extra.
     */
    private void cancelPendingNotification(String pendingSSID, String pendingBSSID) {
        mOftSeenStore.setNotificationPending(null,null,false);
        mOftSeenStore.setLastSentIntent(pendingSSID,pendingBSSID,HotspotUtil.timeNow());
        Intent intent = new Intent(OFT_SEEN_HOTSPOT);
        intent.putExtra("cancelled", true);
        sendBroadcast(intent);
    }
    
    /**
     * Marks the hotspot pending before broadcasting, so later calls see a notice already up and
     * pick no other target.
     */
    private void sendOftSeenIntent(HotspotOftSeenStore.OftSeenHotspot oftSeenHotspot,long timeNow) {

        mOftSeenStore.setNotificationPending(oftSeenHotspot.ssid,oftSeenHotspot.bssid,true);
        
        Intent i = new Intent(OFT_SEEN_HOTSPOT);
        i.putExtra("ssid",        oftSeenHotspot.ssid);
        i.putExtra("bssid",       oftSeenHotspot.bssid);
        
        Hotspot.hotspotLog("HotspotService",  "Sending Oft Seen broadcast for ssid="+oftSeenHotspot.ssid+" bssid="+oftSeenHotspot.bssid);
        sendBroadcast(i);
    }

    /**
     * Returns true only when the hotspot layer reports that logout is possible and the logout call
     * was made with the current connection.
     */
    private boolean doHotspotLogout() {
    	Hotspot.hotspotLog("HotspotService",  "doHotspotLogout");
        if (mHotspot.hotspotCanLogout()) {
            mHotspot.hotspotLogout(mWm.getConnectionInfo());
            return true;
        }

        return false;
    }
    
    /**
     * Turns the filtered scan list and the latest fix into one location report. It returns early
     * if reporting is turned off in preferences or the fix has no accuracy or is coarser than the
     * GPS minimum. An accurate fix ends location updates and the fix timer before the report is
     * built.
     */
    private void buildLocationReport(List<ScanResult> results) {
        if (results == null)
            return;

        SharedPreferences sp = getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
        // Reporting is on unless the preference has been set to false.
        if (!sp.getBoolean(SETTINGS_REPORT_LOCATIONS, true)) {
            return;
        }

        if ( (!lastFix.hasAccuracy()) ||
             (lastFix.getAccuracy() > mHotspot.hotspotGetGpsMinAccuracy()) )
            return;

        String scanlist = "";

        // An accurate enough fix is in hand, so further location updates and the pending timer are
        // stopped.
        mLm.removeUpdates(mLocListener);
        if (mLocTimer != null) {
            try {
                mLocTimer.cancel();
                mOutstandingThreads.decrementAndGet();
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception canceling location timer: "+e.toString());
            }
            mLocTimer = null;
        }

        int numResults = results.size();
        int i = 0;
        // Entries are colon-separated as SSID,BSSID without colons,level,secure; two results give
        // something like A,001122334455,-60,1:B,66778899aabb,-72,0.
        for (ScanResult r : results) {
            i++;
            boolean lastone = false;
            if (i == numResults)
                lastone = true;

            // The last entry gets no separator, so the list does not end with a colon.
            String last = lastone ? "" : ":";

            int secure = 0;
            if (HotspotUtil.hasSecureCapabilities(r.capabilities))
                secure = 1;
            // An entry with a null SSID or BSSID is skipped and the rest of the list is still
            // built.
            try {
                scanlist +=
                    new SSID(r.SSID.getBytes()).getString() + "," +
                    r.BSSID.replaceAll(":","") + "," +
                    r.level + "," +
                    secure + last;
            } catch (NullPointerException e) {
                Hotspot.hotspotLog("HotspotService",  "Null pointer processing scan list entry (skipping)");
            }
        }

        try {
            /* report at most once every five minutes */
            if (lastUpdateTime == 0 ||
                HotspotUtil.timeNow() > lastUpdateTime+300000L) {
                SSID           cur_ssid  = null;
                String         cur_bssid = null;

                // The current connection is added only when Wi-Fi is connected; otherwise SSID and
                // BSSID go as null.
                WifiInfo inf = mWm.getConnectionInfo();
                if (HotspotUtil.isWifiConnected(mContext, inf)) {
                    cur_bssid = inf.getBSSID();
                    cur_ssid = new SSID(inf.getSSID().getBytes());
                    if (cur_bssid != null) {
                        // An all-ones or all-zeros BSSID is sent as null rather than as an
                        // address.
                        if (cur_bssid.equals("ff:ff:ff:ff:ff:ff") ||
                            cur_bssid.equals("00:00:00:00:00:00"))
                            cur_bssid = null;
                        else
                            cur_bssid = cur_bssid.replaceAll(":", "");
                    }
                }

                Hotspot.hotspotLog("HotspotService", "location report from " + lastFix + " with list " + scanlist);

                // The report is built before this time check, but it is sent only when due.
                mHotspot.hotspotLocationUpdate(lastFix.getLatitude(),lastFix.getLongitude(),lastFix.getAltitude(),lastFix.getAccuracy(), scanlist, cur_ssid, cur_bssid);
                // The timestamp is taken after the send, so a send that throws leaves the old time
                // and the next call tries again.
                lastUpdateTime = HotspotUtil.timeNow();
            }
        } catch (Exception e) {
            // A failed report is only logged, so the scan handling that calls this method keeps
            // going.
            Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
        }
    }

	/** Exception class for hotspot security status errors */
	private class SecurityUnknownException extends Exception {
		static final long serialVersionUID = 1L;
	};

	/**
	 * Process the available scan results
	 */
	private void doProcessScanResults() {
		// mWm is checked first, so selectWiFiManager is called only while it is still null. If
		// both fail, the whole pass is skipped, including the blacklist alive check below.
		if (mWm != null || selectWiFiManager()) {
			// reset the found hotspots array
			mFoundHotspots.clear();
			// get the filtered scan results
			List<ScanResult> scanlist = getFilteredScanResults();
			if (scanlist != null) {
				processForOftSeenNotifications(scanlist);
				// A rebuild happens when one was requested, or when auto-connect is wanted but not
				// yet running. The request flag is cleared afterwards so only one scan answers
				// each request.
				if ((mNewAutoConnectScanListRequested) ||
						((mDoAutoConnect == true) &&
								(mAutoConnectRunning == false))) {
					createAutoConnectList(scanlist);
					mNewAutoConnectScanListRequested = false;
				} else if (mNetworkList == null) {
					createAutoConnectList(scanlist);
				}
				// Hotspots are parsed only when auto-connect is neither wanted nor running. In
				// passive mode the scan is still parsed, but failed-login entries are not reset
				// and found hotspots are not acted on.
				if ((mDoAutoConnect == false) &&
						(mAutoConnectRunning == false)) {
					parseScanList(scanlist);
					if (!mPassiveMode) {
						resetInvisibleFailedLoginEntries(scanlist);
						parseFoundHotspots();
					}
				}
			}
			// check if the current connection is blacklisted and the screen is off
			if (isCurrentConnectionBlacklisted() &&
					!HotspotUtil.isScreenOn(mContext)) {
				Hotspot.hotspotLog("HotspotService",
						"Have a blacklisted connection while the screen is off - do an alive check");
				hotspotTestNetwork();
				mOutstandingThreads.incrementAndGet();
			}
		}
	}

	/**
	 * Issue a request to test the network connection
	 */
	private void hotspotTestNetwork() {
		// A non-null mAliveCheckThread marks a check in progress, so at most one check runs at a
		// time.
		if (mAliveCheckThread == null) {
			mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
			mAliveCheckTimer = new Timer();
			// The timer always fires after 30000 ms, whether or not the test has finished. It
			// interrupts the thread if one is still set, then cancels itself, balances the
			// counter, signals waiters and clears the thread so the next check can start.
			mAliveCheckTimer.schedule(new TimerTask() {
				public void run() {
					try {
						if (mAliveCheckThread != null) {
							Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
							mAliveCheckThread.interrupt();
						}
					} catch (Exception ex) {
					} finally {
						mAliveCheckTimer.cancel();
						mOutstandingThreads.decrementAndGet();
						signalWaitObject();
						mAliveCheckThread = null;
					}
				}
			}, ALIVE_CHECK_TIMEOUT * 1000);
			// Incremented once per started check, which pairs with the single decrement in the
			// timer's finally block.
			mOutstandingThreads.incrementAndGet();
		}
	}

	/**
	 * Convert an SSID to hex
	 *
	 * @param ssid input SSID string
	 *
	 * @return hex SSID value
	 */
	private static String hexSSID(String ssid) {
		// A quoted value such as "\"Cafe\"" loses its quotes and the inner text is hex-encoded. A
		// value without a leading quote is returned unchanged. A null SSID is caught here and
		// becomes an empty string.
		try {
			if (ssid.substring(0, 1).equals("\"")) {
				ssid = HotspotUtil.hexString(ssid.substring (1, ssid.length() - 1));
			}
		} catch (NullPointerException npex) {
            Hotspot.hotspotLog("HotspotService", "NPE in hexSSID, returning an empty SSID string");
            ssid = "";
		}
		return ssid;
	}

	/**
	 * Returns whether configuration already exists for network.
	 *
	 * @param cmpSsid hex SSID of network
	 * @param secure  whether network is secure
	 *
	 * @return whether network configuration already exists
	 */
	private boolean isNetworkAlreadyEnabled(String cmpSsid, boolean secure) {
		// Uses mWm directly, so it must already be selected. A match needs both the same hex SSID
		// and the same secure/open state. Disabled entries never match, and a null configuration
		// list gives false.
		boolean rc = false;
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
		if (nets != null) {
			for (WifiConfiguration cfg: nets) {
				if (cfg != null && cfg.SSID != null) {
					if (cfg.status == WifiConfiguration.Status.DISABLED) {
						// ignore disabled networks when doing existence check
						continue;
					}
					// Puts the stored SSID into the same hex form as cmpSsid before comparing.
					String ssid = hexSSID(cfg.SSID);
					if (cmpSsid.equals(ssid) &&
							isSecureConfiguration(cfg) == secure) {

						rc = true;
						break;
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Returns whether network configuration exists for network.
	 *
	 * @param cmpSsid hex SSID of network
	 *
	 * @return whether network configuration already exists
	 */
	private boolean isNetworkConfigured(String cmpSsid) {
		// Works the other way from isNetworkAlreadyEnabled: it strips the quotes and compares
		// plain text against the unhexed cmpSsid. It ignores both status and security. If no Wi-Fi
		// manager can be selected, it returns false.
		boolean rc = false;
		if (selectWiFiManager()) {
			List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
			if (mConfiguredNets != null) {
				for (WifiConfiguration cfg: mConfiguredNets) {
					if (cfg != null && cfg.SSID != null) {
						String ssid;
						if (cfg.SSID.substring(0, 1).equals("\"")) {
							ssid = cfg.SSID.substring(1, (cfg.SSID).length() -1);
						} else {
							ssid = cfg.SSID;
						}
						if (ssid.equals(HotspotUtil.unhexString(cmpSsid))) {
							rc = true;
							break;
						}

					}
	  	  		}
			}
		}
		return rc;
	}

	/**
	 * Enable all network entries that may have been previously disabled
	 */
	private void enableAllNetworkEntries() {
		// Uses mWm directly, so it must already be selected.
		List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg: mConfiguredNets) {
				// Only entries whose status is 1 are touched.
				if (cfg.status == 1) {
					Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId + " (" +
							cfg.SSID + ")");
					// Passing false to enableNetwork leaves every other configured network enabled
					// as it is.
					mWm.enableNetwork(cfg.networkId, false);
				}
			}
		}
	}

	/**
	 * Perform a profile update
	 *
	 * @param db      mHotspotDB
	 * @param id      profile update id
	 * @param max     maximum profile entries to get
	 * @param pers    get only personal profiles
	 * @param dsnet   get only dsnet network profiles
	 *
	 * @return current profile update id or null on error
	 */
	private String getProfileUpdate(HotspotDB db, String id, int max, boolean pers,
			boolean dsnet) {

		ProfileXMLHandler mHandler;

		// Builds the query from the start id, max, ewfn and optional flags. For example, id "42",
		// max 999 and pers true give "start=42&max=999&ewfn=<EWFN_CPID>&personal=1". With both
		// flags set, both parameters are appended.
		String rc_update_id = null;
		String uid;

		String profileurl = null;

		String domain = getResources().getString (R.string.server_domain);
		profileurl = "https://dapi." + domain + "/profile?start=" + id + "&max=" + max +
				"&ewfn=" + EWFN_CPID;
		if (pers) {
			profileurl = profileurl + "&personal=1";
		}
		if (dsnet) {
			profileurl = profileurl + "&dsnet=1";
		}

		Hotspot.hotspotLog("HotspotService", "Profile update " + profileurl + " " + mHotspot.hotspotGetUserAgent());

		HttpClient mHttpClient = new DefaultHttpClient();
		HttpGet mGetRequest = new HttpGet(profileurl);

		// Create the XML Handler object
		mHandler = new ProfileXMLHandler(mContext, db, this);

		// Set the required headers
		mGetRequest.setHeader ("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
		mGetRequest.setHeader ("User-Agent", mHotspot.hotspotGetUserAgent());

		// Any failure in the request, stream or parse is logged and swallowed, and null is
		// returned. Callers treat that null as a failed update.
		try {
			// Get the XML file and pass it to the XML Handler
			HttpResponse res = mHttpClient.execute(mGetRequest);
			InputStream inputStream = res.getEntity().getContent();

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // the handler reads each element's local name
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			// The handler is cleared before parsing so values from an earlier parse cannot leak
			// into this result.
			mHandler.clear();
			xr.setContentHandler(mHandler);
			InputSource is = new InputSource(inputStream);
			xr.parse(is);

			// Read the new update id
			uid = mHandler.getmProfileUpdateId();
			rc_update_id = uid;

		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdate " + ex);
		} finally {
			mHttpClient.getConnectionManager().shutdown(); // releases the response and its connection
		}

		return rc_update_id;
	}

	/**
	 * Get a count of the number of entries that would be returned with a specific profile update
	 * request
	 *
	 * @param db      mHotspotDB
	 * @param id      profile update id
	 * @param pers    get only personal profiles
	 * @param dsnet   get only dsnet network profiles
	 *
	 * @return number of profile entries or -1 on error
	 */
	private int getProfileCount(HotspotDB db, String id, boolean pers, boolean dsnet) {
		ProfileXMLHandler mHandler;
		// Sends the same request as getProfileUpdate but with max=0 and reads only the total. -1
		// means the request or parse failed, and callers must treat it as no count.
		int rc = -1;
		String profileurl = null;

		String domain = getResources().getString(R.string.server_domain);
		profileurl = "https://dapi." + domain + "/profile?start=" + id + "&max=0" +
				"&ewfn=" + EWFN_CPID;
		if (pers) {
			profileurl = profileurl + "&personal=1";
		}
		if (dsnet) {
			profileurl = profileurl + "&dsnet=1";
		}
		Hotspot.hotspotLog("HotspotService", "Profile update [getting count only] " + profileurl +
				" " + mHotspot.hotspotGetUserAgent());

		HttpClient mHttpClient = new DefaultHttpClient ();
		HttpGet mGetRequest = new HttpGet (profileurl);

		// Create the XML Handler object
		mHandler = new ProfileXMLHandler (mContext, db, this);

		// Set the required headers
		mGetRequest.setHeader ("X-DS-SIGNATURE", mHotspot.hotspotGetSig ());
		mGetRequest.setHeader ("User-Agent", mHotspot.hotspotGetUserAgent ());

		try {
			// Get the XML file and pass it to the XML Handler
			HttpResponse res = mHttpClient.execute (mGetRequest);
			InputStream inputStream = res.getEntity ().getContent ();

			SAXParserFactory spf = SAXParserFactory.newInstance ();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser ();
			XMLReader xr = sp.getXMLReader ();
			// never resolve external entities
			xr.setEntityResolver (new EntityResolver () {
				public InputSource resolveEntity (String publicId, String systemId) {
					return new InputSource (new StringReader (""));
				}
			});

			mHandler.clear ();
			xr.setContentHandler (mHandler);
			InputSource is = new InputSource (inputStream);
			xr.parse (is);

			rc = mHandler.getmProfileTotal();
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "Exception in getProfileUpdateCount " + ex);
		} finally {
			mHttpClient.getConnectionManager().shutdown(); // releases the response and its connection
		}
		return rc;
	}

	/**
	 * Acquire the lock to indicate start of initial database setup
	 *
	 * @return whether lock is acquired
	 */
	private static boolean startInitialDbSetup() {
		// Shares the same flag as profile updates, so initial setup and a profile update can never
		// overlap.
		return acquireProfileUpdateLock();
	}

	/**
	 * Release the initial db setup lock
	 */
	private static void endInitialDbSetup() {
		releaseProfileUpdateLock();
	}

	/**
	 * Lock out more than one profile update
	 *
	 * @return whether lock is acquired
	 */
	private static boolean acquireProfileUpdateLock() {
		// The check and the set happen together under mProfileUpdateSyncObj, so two threads cannot
		// both see false and take the lock. It is not reentrant: a second acquire by the holder
		// also fails.
		boolean rc = true;
		synchronized (mProfileUpdateSyncObj) {
			if (mProfileUpdateRunning) {
				rc = false;
			} else {
				mProfileUpdateRunning = true;
			}
			return rc;
		}
	}

	/**
	 * Unlock profile updates
	 */
	private static void releaseProfileUpdateLock() {
		synchronized (mProfileUpdateSyncObj) {
			mProfileUpdateRunning = false;
		}
	}

	/**
	 * Return running status of profile update
	 *
	 * @return whether a profile update is in progress
	 */
	private static boolean isProfileUpdateRunning() {
		synchronized (mProfileUpdateSyncObj) {
			 // The answer can be stale as soon as the synchronized block exits.
			 return mProfileUpdateRunning;
		}
	}

	/**
	 * Do a profile update
	 */
	private void doProfileUpdate() {

		// Returns before touching the lock, so nothing needs releasing.
		if (mHotspotDB == null) {
			return;
		}
		// Acquire lock
		if (!acquireProfileUpdateLock()) {
			Hotspot.hotspotLog("HotspotService", "Failed to acquire profile update lock");
			return;
		}

		Hotspot.hotspotLog("HotspotService", "Acquired profile update lock");

		// With an external DB enabled, an update runs only while that DB is in use and has space.
		// Otherwise internal space is required. These early returns happen before the try block,
		// so each one must release the lock itself.
		if (mHotspotDB.externalDbEnabled()) {
			if (!mHotspotDB.usingExternal()) {
				Hotspot.hotspotLog("HotspotService", "Skip profile update for internal DB");
				releaseProfileUpdateLock();
				return;
			} else {
				if (!mHotspotDB.isExternalSpaceAvailable(0)) {
					Hotspot.hotspotLog("HotspotService", "Skip external profile update for lack of space");
					releaseProfileUpdateLock();
					return;
				}
			}
		} else {
			if (!mHotspotDB.isInternalSpaceAvailable(0)) {
				Hotspot.hotspotLog("HotspotService", "Skip internal profile update for lack of space");
				releaseProfileUpdateLock();
				return;
			}
		}

		try {
			String id = mHotspotDB.getLastUpdateId();
			String resid = null;
			String uid;
			int i;

			// For the initial DB, personal and dsnet profiles are each fetched in one request
			// sized by their counts. A failed count or fetch of either fails the setup; the id
			// from the dsnet fetch is stored as the last update id.
			if (mHotspotDB.getIsInitialDb()) {
				int nprofiles = 0;

				nprofiles = getProfileCount(mHotspotDB, id, true, false);
				int nsystem = getProfileCount(mHotspotDB, id, false, true);
				String pid = getProfileUpdate(mHotspotDB, id, nprofiles, true, false);
				try {
					uid = getProfileUpdate(mHotspotDB, id, nsystem, false, true);
					if (uid == null || pid == null || nprofiles < 0 || nsystem < 0) {
						Hotspot.hotspotLog("HotspotService", "Initial profile update failed");
						clearProgressNotification();
						// Returning inside the try still runs the finally block, so the lock is
						// released but no new scan is started.
						return;
					}
					resid = uid;
					mHotspotDB.setLastUpdateId(uid);
				} catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "Initial doProfileUpdate: exception: " + ex);
					clearProgressNotification();
					return;
				}
				Hotspot.hotspotLog("HotspotService", "Successful initial database update (" + resid +
						") personalProfiles=" + nprofiles + " dsnetProfiles=" + nsystem);
			} else {
				// Incremental updates are fetched in pages of at most 999.
				int max = 999;
				int nprofiles = 0;

				nprofiles = getProfileCount(mHotspotDB, id, false, false);
				// This also covers -1 from a failed count, and the finally block still releases
				// the lock.
				if (nprofiles <= 0) {
					// already up to date
					return;
				}
				int npersonal = getProfileCount(mHotspotDB, id, true, false);
				Hotspot.hotspotLog("HotspotService", "Profile update [" + id +
						"] has " + nprofiles + " total networks and " +
						npersonal + " personal networks");
				try {
					// Fetch the personal networks first
					if (npersonal > 0) {
						String pid = getProfileUpdate(mHotspotDB, id, npersonal, true, false);
						Hotspot.hotspotLog("HotspotService", "Personal networks update id = " + pid);
					}

					// For example, nprofiles 2500 gives pages of 999, 999 and 502, starting at i =
					// 0, 999 and 1998.
					for (i = 0; i < nprofiles; i += max) {
						int icount = max;
						if(nprofiles - i < max) {
							icount = nprofiles - i;
						}
						uid = getProfileUpdate(mHotspotDB, id, icount, false, false);

						if (uid == null) {
							Hotspot.hotspotLog("HotspotService", "Profile update failed");
							clearProgressNotification();
							return;
						}
						resid = uid;
						// Each page starts where the previous one ended. The id is stored after
						// every page, so a failure keeps the progress of the pages already done.
						id = uid;
						mHotspotDB.setLastUpdateId(uid);
					}
				} catch (Exception ex) {
					Hotspot.hotspotLog("HotspotService", "doProfileUpdate: exception " + ex);
					clearProgressNotification();
					return;
				}

				Hotspot.hotspotLog("HotspotService", "Successful database update (" +
						resid + ") nprofiles=" + nprofiles);
			}
			// Trigger a new scan
			mWm.startScan();
		} catch (Throwable th) {
			Hotspot.hotspotLog("HotspotService", "Throwable in profile update: " +
					th.toString());
		} finally {
			Hotspot.hotspotLog("HotspotService", "Releasing profile update lock");
			// Runs on every exit from the try block, including the early returns inside it.
			releaseProfileUpdateLock();
		}
	}

	/**
	 * Check if hotspot is secure
	 *
	 * @param ssid    SSID of hotspot
	 * @param bssid   BSSID of hotspot
	 *
	 * @return secure status of hotspot
	 *
	 * @throws SecurityUnknownException
	 */
	private boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
		String rs;
		String rb;

		// Expects ssid in hex and bssid without colons, so "00:11:22:aa:bb:cc" must be given as
		// "001122aabbcc". A missing list and no match both throw, which lets callers tell
		// "unknown" apart from "not secure".
		List<ScanResult> results = mWm.getScanResults();
		if (results == null) {
			throw new SecurityUnknownException();
		}

		// iterate through the scan results looking for a match on ssid+bssid
		for (ScanResult res : results) {
			rs = HotspotUtil.hexString(res.SSID);
			rb = ((res.BSSID).replaceAll(":", ""));
			if (rs.equals(ssid) && rb.equals(bssid)) {
				return HotspotUtil.hasSecureCapabilities(res.capabilities);
			}
		}
		// if a match was not found then throw the exception
		throw new SecurityUnknownException();
	}

	/**
	 * Blacklist the current hotspot connection
	 */
	private void blacklistCurrentConnection() {
		// Asks the system for its own WifiManager rather than using mWm, so it works before one
		// has been selected. The BSSID is passed on exactly as getBSSID returns it.
		WifiManager wm = (WifiManager) getSystemService (Context.WIFI_SERVICE);
		WifiInfo inf = wm.getConnectionInfo();
		if (HotspotUtil.isWifiConnected(mContext, inf)) {
			@SuppressWarnings("deprecation")
			String ssid = HotspotUtil.hexString(inf.getSSID());
			String bssid = inf.getBSSID();
			// add to the blacklist
			addToBlacklist(ssid, bssid);
		}
	}

	/**
	 * Check whether auto-connect is enabled
	 *
	 * @return Auto-connect enabled status
	 */
	private boolean autoConnectEnabled() {
		// Reads "auto-connect" from the "hotspotservice" preferences, falling back to the
		// auto_connect_default resource when the key is unset.
		SharedPreferences sp = getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
		boolean auto_connect_default =
				getResources().getBoolean (R.bool.auto_connect_default);
		return sp.getBoolean(SETTINGS_AUTO_CONNECT, auto_connect_default);
	}

	/**
	 * Acts on mNoConnectivity and mNetworkInfo as they stand when called. Any exception is logged
	 * at the end, so steps already done in a branch stay done.
	 */
	private void handleNetworkStateChange() {
		WifiInfo inf;
		NetworkInfo ni;

		try {
            Hotspot.hotspotLog("HotspotService", "handleNetworkStateChange: mNoConnectivity="
						+ mNoConnectivity + " mNetworkInfo=" + mNetworkInfo);
			if (mNoConnectivity) {
				// The registration state is reset only when it equals 151.
				if (getRegState() == 151) {
					// Reset the registration state
					registrationStateChanged("unknown");
				}
				Intent i = new Intent(HOTSPOT_STATUS);
				i.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
				i.putExtra("manualconnect", mManualConnect);
				Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
				sessionReporter.setStateNoConnectivity();
				// Sent as a sticky broadcast, so receivers that register later still get the last
				// status.
				sendStickyBroadcast(i);
				Hotspot.hotspotLog("HotspotService", "No connectivity");
				clearProgressNotification();
				postNotification(getString
						(R.string.wifi_not_connected),R.drawable.status_offline, 0);
				hidePostLoginNotification();
				// Clearing the SSID/BSSID makes the next Wi-Fi connection look new, so the rejoin
				// check cannot skip its login.
				mCurrentSsid = null;
				mCurrentBssid = null;
				mQosFailures = 0;
				mCurrentStatus = HOTSPOT_STATUS_NO_CONNECTIVITY;
				setDisconnectOccurred();

			} else {
				if (!selectWiFiManager()) {
					return;
				}
				inf = mWm.getConnectionInfo();
				ni = mNetworkInfo;
				// Assumes mNetworkInfo is set whenever mNoConnectivity is false.
				switch (ni.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					// Requires both the NetworkInfo state and HotspotUtil's own check to agree
					// that Wi-Fi is connected.
					if (ni.getState() == NetworkInfo.State.CONNECTED &&
							HotspotUtil.isWifiConnected(mContext, inf)) {
						try {
							SSID ssid = new SSID((inf.getSSID ()).getBytes());
							String bssid = inf.getBSSID();

							// handles case for rejoin to same SSID and BSSID
							if ((bssid != null && mCurrentBssid != null &&
									mCurrentBssid.equals(bssid.replaceAll(":", ""))) &&
										(mCurrentSsid != null &&
									mCurrentSsid.equals(ssid.getString()))) {
								Hotspot.hotspotLog("HotspotService", "login not needed");
							} else if (isInPermanentBlacklist(ssid.getString())) {
								postNotification(getString(R.string.wifi_connected),
										R.drawable.status_offline, 0);
								Hotspot.hotspotLog("HotspotService", "Login next 1");
								setHotspotLogin();
							} else if ((!mAutoConnectRunning && isCurrentConnectionBlacklisted())
									||
									(isSignupComplete (mContext) &&
											!autoConnectEnabled() && (!getResources().
													getBoolean (R.bool.scanner_behavior) ||
									!mAutoConnectRunning)) ||
												(bssid != null &&
													isInLoginFailList(ssid.getString(),
														bssid.replaceAll(":", "")) &&
													!mBlacklist.isProfileInstalled(ssid.
															getString(), bssid.
																replaceAll(":", "")))) {
										postNotification(getString(R.string.wifi_tap_to_login),
												R.drawable.status_offline, 1);
							} else if (bssid != null) {
								mCurrentSsid = ssid.getString();
								mCurrentBssid = bssid.replaceAll(":", "");
								// reset bypass blacklist unless auto-connect is running
								if (!mAutoConnectRunning) {
									// mBypassBlacklist is kept during an auto-connect run so that
									// run's login can still bypass the blacklist.
									mBypassBlacklist = false;
								}
								Hotspot.hotspotLog("HotspotService", "conn event login - " +
										mBypassBlacklist);
								setHotspotLogin();
							}
						} catch (NullPointerException npex) {
							Hotspot.hotspotLog("HotspotService","transient state; WifiManager returned");
						}
					} else if (ni.getState() == NetworkInfo.State.DISCONNECTED) {
							clearProgressNotification();
							postNotification(getString(R.string.wifi_not_connected),
									R.drawable.status_offline, 0);
							mCurrentSsid = null;
							mCurrentBssid = null;
							mQosFailures = 0;
							hidePostLoginNotification();
							setDisconnectOccurred();
							Intent i = new Intent(HOTSPOT_STATUS);
							i.putExtra("status", HOTSPOT_STATUS_NO_CONNECTIVITY);
							i.putExtra("manualconnect", mManualConnect);
							Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
							mCurrentStatus = HOTSPOT_STATUS_NO_CONNECTIVITY;
							sessionReporter.setStateNoConnectivity();
							sendStickyBroadcast(i);
							Hotspot.hotspotLog("HotspotService",
					      			"No connectivity (cellular maybe reconnecting)");
					}
					break;
				// These network types are ignored completely.
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_BLUETOOTH:
				case ConnectivityManager.TYPE_DUMMY:
				case ConnectivityManager.TYPE_ETHERNET:
					break;
				default:
					// Every other type is handled as a mobile connection. On connect it updates
					// TrafficStats, runs the signup and DB update checks, and may enable Wi-Fi. On
					// any other state it only reports the interface as removed.
					if (ni.getState() == NetworkInfo.State.CONNECTED) {
						TrafficStats.interfaceAdded();
						checkAutoSignup();
						// report cellular status if it is the active network
						ConnectivityManager cm = (ConnectivityManager)
								getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo active = cm.getActiveNetworkInfo();
						// Testing mCurrentStatus != 7 means status 7 is broadcast once per change
						// rather than on every mobile connect event.
						if (active.getType() == ni.getType() &&
								mCurrentStatus != HOTSPOT_STATUS_CELLULAR) {
							Intent i = new Intent(HOTSPOT_STATUS);
							i.putExtra("status", HOTSPOT_STATUS_CELLULAR);
							i.putExtra("manualconnect", mManualConnect);
							Hotspot.hotspotLog("HotspotService", "Added manualconnect=" +
									mManualConnect);
							mCurrentStatus = HOTSPOT_STATUS_CELLULAR;
							sessionReporter.setStateNoConnectivity();
							sendStickyBroadcast(i);
						}

					    doDbUpdateCheck();
						Hotspot.hotspotLog("HotspotService", "Cellular network");
						// Wi-Fi is turned on only when the wifi_enable_at_allowed_carrier resource
						// allows it, the carrier is allowed and Wi-Fi is currently off.
						if (getResources().getBoolean(R.bool.wifi_enable_at_allowed_carrier) &&
								HotspotUtil.isCarrierAllowed(this) && !mWm.isWifiEnabled()) {
							enableWifi();
						}

						// When no Wi-Fi is connected on mobile, the stored SSID/BSSID are cleared
						// so the next Wi-Fi connection starts a fresh login.
						if (!HotspotUtil.isWifiConnected(mContext, inf)) {
							clearProgressNotification();
							postNotification(getString(R.string.wifi_not_connected),
									R.drawable.status_offline, 0);
							mCurrentSsid = null;
							mCurrentBssid = null;
							mQosFailures = 0;
							sessionReporter.setStateNoConnectivity();
							setDisconnectOccurred();
						}
					} else {
						TrafficStats.interfaceRemoved(mContext);
					}
					break;
				}
			}
		} catch (Exception ex) {
			Hotspot.hotspotLog("HotspotService", "Exception handling network state change: " + ex);
		}
	}

	/**
	 * Acts on the state saved by setWiFiState and runs only on the service thread.
	 */
	private void handleWiFiStateChange() {
		Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange : state = " + mWiFiStateExtra);
		
		switch(mWiFiStateExtra) {
		case WifiManager.WIFI_STATE_DISABLED:
			// Disabled: zero the QoS score, forget the current network, reset failures, drop any
			// pending oft-seen notification and mark a disconnect.
			setCurrentQosScore(mContext, 0.0);
			mCurrentSsid = null;
			mCurrentBssid = null;
			mQosFailures = 0;
			if (mOftSeenStore.isNotificationPending()) {
				String pendingBSSID = mOftSeenStore.getPendingNotificationBSSID();
				String pendingSSID = mOftSeenStore.getPendingNotificationSSID();
                Hotspot.hotspotLog("HotspotService", "handleWiFiStateChange: notification up while disabling WiFi. " +
                                   "Removing notification for ssid=" + 
                                   pendingSSID + " bssid=" + pendingBSSID);
				cancelPendingNotification(pendingSSID, pendingBSSID);
			}
			Hotspot.hotspotLog("HotspotService", "WiFi disabled");
			setDisconnectOccurred();
			break;
		case WifiManager.WIFI_STATE_ENABLED:
            setCurrentQosScore(mContext, 0.0);
			// Lists are cleared only on the first enable after WiFi was seen off, because the flag
			// is raised at the end of this method.
			if (mClearBlacklist) {
				clearBlacklist();
				clearFailedLoginList();
				mClearBlacklist = false;
			}
			if (isScreenOn) {
				Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: true");
				justWokeUp = Integer.MAX_VALUE;
				isScreenOn = false;
			}
			else {
				Hotspot.hotspotLog("HotspotService", "WiFi enabled: isScreenON: false");
			}
			break;
		}
		
		// Runs regardless of the switch case. Either the secure WIFI_ON setting reading "0" or the
		// manager reporting WiFi off removes all hotspot notifications and terms state; a null
		// setting by itself does not count as off.
		String wifiState = Settings.Secure.getString(getContentResolver(), Settings.Secure.WIFI_ON);
		if (((wifiState != null) && wifiState.equals("0")) || !mWm.isWifiEnabled()) {
			mTCSsid = null;
			mTCBssid = null;
			mTCBundle = null;
			hideNotification(true);
			hideTCNotification();
			hidePostLoginNotification();
			mClearBlacklist = true;
		}
		
	}
	
	
	private void handleSdcardPresent() {
		mHotspotDB.sdcardPresent();
	}
	
	
	private void handleSdcardGone() {
		mHotspotDB.sdcardGone();
	}
	
	
	private void handleSdcardEjected() {
		mHotspotDB.sdcardEjected();
	}
	
	
	/**
	 * Body of the thread started by checkServiceThread; it stops the service itself when the loop
	 * ends.
	 */
	private void serviceThread() {
		// Without a WiFi manager nothing else can run, so the service stops at once.
		if(!selectWiFiManager()) {
			stopFlag = true;
			stopSelf();
			return;
		}
		
		// With status 1, no WiFi connection and no pending network change, queue a network test
		// and ask the manager to reconnect and scan.
		if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
			if ((!HotspotUtil.isWifiConnected(mContext, mWm.getConnectionInfo())) &&
					(!mNetworkState)) {
				setTestNetwork();
				mWm.reconnect();
				mWm.startScan();
			}
		}

		boolean more = false;
		do {
			try {
				if (mScanResultsAvail) {
					mScanResultsAvail = false;
					
					// While a scan worker or profile update is running, these results are dropped
					// rather than deferred, since the flag was already cleared.
					if (!mProcessingScanList && !isProfileUpdateRunning()) {
						mProcessingScanList = true;
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									trimPreferredList(MAX_PREFERRED_LIST_SIZE, false);
									clearExpiredBlacklistEntries();
									doProcessScanResults();
								}
								catch (Throwable t) {
									Hotspot.hotspotLog("HotspotService", "Throwable in scan list thread: " + t.toString());
								}
								finally {
									mProcessingScanList = false;
									mOutstandingThreads.decrementAndGet();
									signalWaitObject();
								}
							}
						});
						// Counted before start so the loop cannot see zero and exit before the
						// worker has run; the worker decrements in finally.
						mOutstandingThreads.incrementAndGet();
						t.start();
					}
				}
				
				if (mDoHotspotLogout) {
					mDoHotspotLogout = false;
					Hotspot.hotspotLog("HotspotService", "Logout");
					// Logout is counted as outstanding work once it has been started.
					if (doHotspotLogout())
						mOutstandingThreads.incrementAndGet();
				}

				if (mDoHotspotLogin) {
					mDoHotspotLogin = false;
					Hotspot.hotspotLog("HotspotService", "Login");
					// Only a login that started successfully is counted.
					if (!doHotspotLogin())
						Hotspot.hotspotLog("HotspotService", "Failed to start the login process");
					else
						mOutstandingThreads.incrementAndGet();
				}
				
				// With a registration result pending, the flag stays set and the test is retried
				// on a later pass. Without global terms accepted, the request is discarded.
				if (mTestNetwork && ! mRegistrationResultPending) {
				    mTestNetwork = false;
				    if (getGlobalTCAccepted()) {
				    	Hotspot.hotspotLog("HotspotService", "Test");
					    hotspotTestNetwork();
					    mOutstandingThreads.incrementAndGet();
				    }
				}

				if (mDoProfileUpdate) {
					mDoProfileUpdate = false;
					Hotspot.hotspotLog("HotspotService", "Profile update requested");
					
					// Without completed signup, or with a profile update already running, the
					// request is dropped.
					if (!mProcessingProfile && isSignupComplete(mContext)) {
						mProcessingProfile = true;
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									Hotspot.hotspotLog("HotspotService", "Profile update running");
									doProfileUpdate();
									Hotspot.hotspotLog("HotspotService", "profile update thread completed");
								}
								catch (Throwable t) {
									Hotspot.hotspotLog("HotspotService", "Throwable in profile update thread: " + t.toString());
								}
								finally {
									mProcessingProfile = false;
									mOutstandingThreads.decrementAndGet();
								    signalWaitObject();
								}
							}
						});
						mOutstandingThreads.incrementAndGet();
						t.start();
					}
				}
				
				if (mLocationAvail) {
					mLocationAvail = false;
					Hotspot.hotspotLog("HotspotService", "Location update requested");
					
					if (!mProcessingFix) {
						mProcessingFix = true;
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									Hotspot.hotspotLog("HotspotService", "Location update running");
									processFix();
									Hotspot.hotspotLog("HotspotService", "location update thread completed");
								}
								catch (Throwable t) {
									Hotspot.hotspotLog("HotspotService", "Throwable in location update thread: " + t.toString());
								}
								finally {
									mProcessingFix = false;
									mOutstandingThreads.decrementAndGet();
									signalWaitObject();
								}
							}
						});
						mOutstandingThreads.incrementAndGet();
						t.start();
					}
				}
				
				// Network, WiFi and storage events run inline on this thread, in this fixed order,
				// after the workers have been launched.
				if (mNetworkState) {
					mNetworkState = false;
					handleNetworkStateChange();
				}
				
				if (mWiFiState) {
					mWiFiState = false;
					handleWiFiStateChange();
				}

				if (mSdcardPresent) {
					mSdcardPresent = false;
					handleSdcardPresent();
				}

				if (mSdcardGone) {
					mSdcardGone = false;
					handleSdcardGone();
				}

				if (mSdcardEjected) {
					mSdcardEjected = false;
					handleSdcardEjected();
				}

				// Wait up to a second for something to wake us up.
				try {
					// A notify sent before this wait begins is not remembered, so the one-second
					// timeout bounds how long new work can sit.
					synchronized(mThreadWaitObj) {
						mThreadWaitObj.wait(1000);
					}
				}
				catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e);
				}
			}
			catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "serviceThread: Exception " + e + " trace ");
				break;
			}

			// Recomputed after the wait; the storage flags are not included. A stop request ends
			// the loop even with workers still running; with a count of zero and no flags, the
			// loop ends after one wait.
			more = mScanResultsAvail || mDoHotspotLogout || mDoHotspotLogin || mTestNetwork || mDoProfileUpdate
					|| mLocationAvail || mNetworkState || mWiFiState;
			// Keep going while there is pending work or worker threads, unless a stop was requested.
		} while (!mServiceStopRequested && (mOutstandingThreads.get() > 0 || more));
		
		Hotspot.hotspotLog("HotspotService", "service done " + more + " " + mServiceStopRequested);
		// Raised before stopSelf so it is already set while the service is stopping.
		stopFlag = true;
		stopSelf();
	}
	
	
	/**
	 * Synchronized so concurrent callers cannot both start a thread; a new thread is created when
	 * none exists or the previous one has finished, so a request after the loop ends starts it
	 * again.
	 */
	private synchronized void checkServiceThread() {
		if (mServiceThread == null || !mServiceThread.isAlive()) {
			mServiceThread = new Thread() {
				public void run() {
					try {
						serviceThread();
					}
					catch (Throwable t) {
						// Any throwable ends the service thread after being logged.
						Hotspot.hotspotLog("HotspotService", "Throwable from service thread: " + t.toString());
					}
				}
			};
			
			mServiceThread.start();
		}
	}
	
	
	/**
	 *  Signal the service thread that there's data to process. 
	 */
	private static void signalWaitObject() {
		// notify requires holding the monitor and wakes a single waiter, the service thread.
		synchronized(mThreadWaitObj) {
			mThreadWaitObj.notify();
		}
	}
	
	
	private void setHotspotLogin() {
	    mDoHotspotLogin = true;
	}
	
	
	private void setHotspotLogout() {
	    mDoHotspotLogout = true;
	}
	
	
	private void setTestNetwork() {
		// No test is queued while getRegState returns 151.
		if (getRegState() != 151)
			mTestNetwork = true;
	}
	
	
	private void setDisconnectOccurred() {
		// The QoS score is zeroed immediately rather than on the service thread.
		setCurrentQosScore(mContext, 0.0);
		mDisconnectOccurred = true;
	}
	

	/**
	 * Wake up the service thread so it can process scan results.
	 */
	private void setScanResultsAvail() {
		mScanResultsAvail = true;
	}
	
	
    /**
     * Wake up the service thread so it can process a profile update.
     */    
	private void setProfileUpdate() {
		mDoProfileUpdate = true;
	}
	
	
	/**
	 * Wake up the service thread so it can evaluate location report criteria.
	 */
	private void setLocationAvail() {
		mLocationAvail = true;
	}


	private void setNetworkState(NetworkInfo ni, boolean noConnectivity) {
		// Kept for later processing; the raised flag makes serviceThread call
		// handleNetworkStateChange.
		mNetworkInfo = ni;
		mNoConnectivity = noConnectivity;
		mNetworkState = true;
	}
	
	
	private void setWiFiState(int state) {
		// Read by handleWiFiStateChange when the service thread handles the flag.
		mWiFiStateExtra = state;
		mWiFiState = true;
	}
	
	
	private void setSdcardPresent() {
		mSdcardPresent = true;
	}


	private void setSdcardEjected() {
		mSdcardEjected = true;
	}
	

	private void setSdcardGone() {
		mSdcardGone = true;
	}
	

	/**
	 * Runs on the location worker. A fix is used only if it is at most 60,000 ms old; for example,
	 * a fix taken 75 s ago gives an age of 75000 and is discarded. With no fix, nothing happens.
	 */
	private void processFix() {

		if (lastFix != null) {
			long age = HotspotUtil.timeNow() - lastFix.getTime();
			if (age > MAX_FIX_AGE) {
				Hotspot.hotspotLog("HotspotService", "discarding old fix " + age + "ms");
			}
			else {
				Hotspot.hotspotLog("HotspotService", "have recent fix " + age + "ms");
				buildLocationReport(getFilteredScanResults());
			}
		}
	}
	
	
	/**
	 * Only stores the location; it is evaluated when a location request is flagged.
	 */
	public void setFix(Location l) {
		Hotspot.hotspotLog("HotspotService", "set fix " + l);
		lastFix = l;
	}
	

	/**
	 * Persists the status under "registration-status" in the "hotspot" preferences, then acts on
	 * it. "complete" marks signup done, broadcasts deviceRegistered and updates the configuration.
	 * "unknown" clears signup, broadcasts deviceUnregistered and checks auto signup. "pending"
	 * only checks auto signup and returns early without releasing a pending result. Other values
	 * are only stored and release it. registered must not be null.
	 */
	public void registrationStateChanged(String registered) {
		Intent intent = null;

		Hotspot.hotspotLog("HotspotService", "Now Registered: " + registered);

		SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putString("registration-status", registered);
		prefedit.commit();
		
		if (registered.equals("complete")) {
			intent = new Intent("com.ixvirio.hotspot.deviceRegistered");
			setSignupComplete(true);
			
			mHotspot.hotspotConfigUpdate();
		}
		else if (registered.equals("unknown")) {
			intent = new Intent("com.ixvirio.hotspot.deviceUnregistered");
			setSignupComplete(false);
			
			checkAutoSignup();

		}
		else if (registered.equals("pending")) {
			checkAutoSignup();
			return;
		}
		
		if (intent != null) {
			// The broadcast is limited to this app's package.
			intent.setPackage(mContext.getPackageName());
		    sendBroadcast(intent);
		}
		
		
		// If we were waiting for this result, wake up the service thread.
		if (mRegistrationResultPending) {
			mRegistrationResultPending = false;
			mOutstandingThreads.decrementAndGet();
			signalWaitObject();
		}
	}

	
	@Override
	public void sendBroadcast(Intent intent) {
		// The action is recorded before sending, so it is kept even if sending fails.
		mLastBroadcastIntentAction = intent.getAction();
		super.sendBroadcast(intent);
	}

	
	@Override
	public void sendStickyBroadcast(Intent intent) {
		mLastBroadcastIntentAction = intent.getAction();
		super.sendStickyBroadcast(intent);
	}
	
	
	private boolean notificationsEnabled() {
		// A build-time resource, fixed for the life of the app.
		return getResources().getBoolean(R.bool.notifications_enabled);
	}
	
	
	/**
	 * Does nothing while the notifications resource is false, which also leaves the progress flag
	 * set.
	 */
	private synchronized void clearProgressNotification() {
		if (mProgressNotificationActive && notificationsEnabled()) {
			mProgressNotificationActive = false;
			displayNotification(mNotificationMsg, mNotificationIcon, mNotificationAction);
		}
	}
	
	
	/**
	 *  Makes sure the message is displayed to the user.
	 *  @param msg
	 *    The string that will be displayed
	 *  @param action
	 *    The action associated with the message
	 */
	public synchronized void postNotification(String msg, int icon, int action) {
		// Status is shown only when both the secure setting and the manager report WiFi on;
		// otherwise the status notification is removed.
		String wifiState =  Settings.Secure.getString(getContentResolver(), Settings.Secure.WIFI_ON);
		if (((wifiState == null) || (!wifiState.equals("0"))) && mWm.isWifiEnabled()) {
			
			// With notifications disabled, actions 0 to 3 are not shown.
			if (!notificationsEnabled() && (action == 0 || action == 1 || 
					                        action == 2 || action == 3))
				return;
			
			// Saved even while a progress notification is active so that clearProgressNotification
			// can show it later.
			mNotificationMsg = msg;
			mNotificationIcon = icon;
			mNotificationAction = action;
			
			if (!mProgressNotificationActive)
				displayNotification(msg, icon, action);
		}
		else {
			hideNotification(true);
		}
	}
	
	
	/**
	 * Maps the action to a broadcast: 1 and 3 to DO_LOGIN, 2 to DO_LOGOUT, anything else to
	 * DO_NOTHING.
	 */
	private void displayNotification(String msg, int icon, int action) {
		Intent ni = null;
		
		Notification n = new Notification();
		n.icon = icon;
		n.when = System.currentTimeMillis();
		
		switch (action) {
		case 1:
			if (!getResources().getBoolean(R.bool.scanner_behavior)) {
				mTCBssid = null;
				mTCBundle = null;
				mTCSsid = null;
			}
			ni = new Intent(DO_LOGIN);
			break;
		case 2:
			ni = new Intent(DO_LOGOUT);
			break;
		case 3:
			ni = new Intent(DO_LOGIN);
			break;
		default:
			ni = new Intent(DO_NOTHING);
		}
		
		ni.setPackage(mContext.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
		
		n.setLatestEventInfo(mContext, getString(R.string.app_name), msg, pi);
		// Ongoing and not removable by the user; only hideNotification takes it down.
		n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
		lastDisplayedNotification = n;
		
		SharedPreferences prefs = getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
		boolean hotspotNotificationEnabled = prefs.getBoolean(SETTINGS_NOTIFICATIONS, true);
		
		// Posted as id 100 only if the "notifications-enabled" preference in "hotspotservice"
		// (default true) is set and global terms are accepted; otherwise the status notification
		// is hidden.
		if (hotspotNotificationEnabled && getGlobalTCAccepted()) { 
			notificationMgr.notify(NOTIFICATION_ID, n);
		}
		else {
			hideNotification(false);
		}
	}
	
	
	/**
	 * With a url, tapping opens it through a VIEW activity in a new task; without one, it sends
	 * DO_NOTHING. The notification is posted as id 101 with a time of 0.
	 */
	protected void displayPostLoginNotification(String msg, String title, String url, int icon) {
		Intent ni = null;
		
		Notification n = new Notification();
		n.icon = icon;
		n.when = 0L;
		
		PendingIntent pi = null;
		
		if (url != null)
		{
			ni = new Intent("android.intent.action.VIEW", Uri.parse(url));
			ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
			pi = PendingIntent.getActivity(mContext, 0, ni, 0);
		}
		else
		{
			ni = new Intent(DO_NOTHING);
			ni.setPackage(mContext.getPackageName());

			pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
		}
		
		
		n.setLatestEventInfo(mContext, (title != null) ? title : getString(R.string.app_name), msg, pi);
		
		RemoteViews contentView = null;

		// The layout is chosen by the device model string.
		if (Build.MODEL.equals("SCH-I500")) {
			contentView = new RemoteViews(getPackageName(), R.layout.notification_usc_1500);
		} else {
			contentView = new RemoteViews(getPackageName(), R.layout.notification);
		}

		// On API 15 and later, the custom layout is added into the platform content view found by
		// name, and its title, text and icon are not set here; on older APIs, it replaces the
		// content view and those fields are filled in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			String idString = "status_bar_latest_event_content";

			int content_res_id = Resources.getSystem().getIdentifier(idString, "id", "android");
			
			n.contentView.addView(content_res_id, contentView);
		}
		else {
			n.contentView = contentView;
			
			if (title != null) {
				n.contentView.setTextViewText(R.id.notification_title, title);
			}
			
			n.contentView.setTextViewText(R.id.notification_text, msg);
		
			n.contentView.setImageViewResource(R.id.notification_icon, R.drawable.post_login_icon);	
		}
		
		notificationMgr.notify(POST_LOGIN_NOTIFICATION_ID, n);
	}
	
	
	/**
	 * Copies the extras of the given intent into a DO_UPDATE broadcast and posts it as id 104.
	 */
	private void displayUpdateNotification(int icon, Intent intent) {
		Notification n = new Notification();
		n.icon = icon;
		n.when = System.currentTimeMillis();
		
		Intent ni = new Intent(DO_UPDATE);
		ni.setPackage(mContext.getPackageName());
		ni.putExtras(intent);
		
		// The extras of a later update replace those of an earlier one still pending.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(mContext, getString(R.string.app_name), getString(R.string.update_notify_text), pi);
		
		notificationMgr.notify(UPDATE_NOTIFICATION_ID, n);
	}


	/**
	 * Same call as showGlobalEULANotice: the terms notification with no action bundle.
	 */
	protected void showGlobalEULA() {
		displayGlobalTCNotification(getString(R.string.global_tc_notify_text),
				getString(R.string.global_tc_app_name), R.drawable.terms_icon, null);
	}


	protected void showGlobalEULANotice() {
	    displayGlobalTCNotification(getString(R.string.global_tc_notify_text),
			getString(R.string.global_tc_app_name), R.drawable.terms_icon, null);	
	}


	/**
	 * Does nothing while the terms screen is displayed. The activity class comes from the
	 * eula_display_activity_class resource; when that is null or empty, a default class is used
	 * with NEW_TASK and MULTIPLE_TASK, otherwise CLEAR_TOP.
	 */
	protected void displayGlobalTCNotification(String msg, String title,
			int icon, Bundle action_bundle) {
		Intent ni = null;

		if (!mEulaScreenDisplayed) {
			Notification n = new Notification();
			n.icon = icon;
			n.when = 0L;

			ni = new Intent();
			String niClassName = getResources().getString(
					R.string.eula_display_activity_class);
			if (niClassName == null || niClassName.length() == 0) {
				niClassName = "com.ixvirio.hotspot.HotspotDisplayGlobalTCActivity";
			    ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			} else {
				ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			ni.setClassName(mContext.getPackageName(), niClassName);
		    ni.putExtra("bundle", action_bundle);

			// FLAG_UPDATE_CURRENT lets a later call replace the bundle extra in an existing
			// pending intent.
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);

			n.setLatestEventInfo(mContext, getString(R.string.app_name), msg,
					pi);

			RemoteViews contentView = null;
			if (Build.MODEL.equals("SCH-I500")) {
				contentView = new RemoteViews(getPackageName(),
						R.layout.notification_usc_1500);
			} else {
				contentView = new RemoteViews(getPackageName(),
						R.layout.notification);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				String idString = "status_bar_latest_event_content";
			    int content_res_id = Resources.getSystem().getIdentifier(
						idString, "id", "android");
			    // The platform content is removed first so the custom layout replaces it instead
			    // of sitting beside it.
			    n.contentView.removeAllViews(content_res_id);
				n.contentView.addView(content_res_id, contentView);
			} else {
				n.contentView = contentView;
			}

			if (title != null) {
				n.contentView.setTextViewText(R.id.notification_title, title);
			}

			n.contentView.setTextViewText(R.id.notification_text, msg);

			n.contentView.setImageViewResource(R.id.notification_icon, icon);
			
			// A clearable notice sends DO_EULA_NOTICE_CLEARED, under request code 105, when the
			// user dismisses it; otherwise it is ongoing and cannot be cleared.
			if (!getResources().getBoolean(R.bool.eula_notification_clearable)) {
				n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			} else {
				Intent deleteIntent = new Intent(DO_EULA_NOTICE_CLEARED);
				deleteIntent.setPackage(mContext.getPackageName());
				n.deleteIntent = PendingIntent.getBroadcast(mContext, GLOBAL_TC_DELETE_NOTIFICATION_ID, deleteIntent, 0);
			}
			
			// hideGlobalTCNotification cancels this same id and resets the displayed flag.
			notificationMgr.notify(GLOBAL_TC_NOTIFICATION_ID, n);
			mEulaNoticeDisplayed = true;
		}
	}


	protected void hideGlobalTCNotification() {
		notificationMgr.cancel(GLOBAL_TC_NOTIFICATION_ID);
		mEulaNoticeDisplayed  = false;

	}

	/**
	 * Posts notification 102, the same id hideTCNotification cancels, and taps open
	 * HotspotDisplayTCActivity with action_bundle under the "bundle" extra. A null title falls
	 * back to the app name in the standard event info. On SDK 15 and above the custom layout is
	 * added inside the system's own event-content view, looked up by identifier. Below that it
	 * replaces contentView, and title, text and icon are set on it directly; a null title leaves
	 * the layout's title text unchanged.
	 */
	protected void displayTCNotification(String msg, String title, int icon, Bundle action_bundle) {
		Hotspot.hotspotLog("HotspotService", "Setting up display TC notification");
		Notification n = new Notification();
		n.icon = icon;
		n.when = 0;
		Intent ni = new Intent();
		ni.setClassName(getPackageName(), "com.ixvirio.hotspot.HotspotDisplayTCActivity");
		Hotspot.hotspotLog("HotspotService", "adding bundle " + action_bundle);
		ni.putExtra("bundle", action_bundle);
		ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ni.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		// FLAG_UPDATE_CURRENT puts the new bundle into a pending intent that already exists, so
		// the newest TC notification opens with its own extras.
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, ni,
				PendingIntent.FLAG_UPDATE_CURRENT);
		n.setLatestEventInfo(mContext, (title != null ? title : getString(R.string.app_name)), msg,
				pi);
		RemoteViews contentView;

		// One device model gets its own layout; every other model uses the default notification
		// layout.
		if (android.os.Build.MODEL.equals("SCH-I500")) {
			contentView = new RemoteViews(getPackageName(), R.layout.notification_usc_1500);
		} else {
			contentView = new RemoteViews(getPackageName(), R.layout.notification);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			int id = Resources.getSystem().getIdentifier("status_bar_latest_event_content", "id",
					"android");
			n.contentView.addView(id, contentView);
		} else {
			n.contentView = contentView;
			if (title != null)
				n.contentView.setTextViewText(R.id.notification_title, title);
			n.contentView.setTextViewText(R.id.notification_text, msg);
			n.contentView.setImageViewResource(R.id.notification_icon, icon);
		}
		notificationMgr.notify(TC_NOTIFICATION_ID, n);
		Hotspot.hotspotLog("HotspotService", "Did notificationMgr.notify()");
	}

	protected void hideTCNotification() {
		notificationMgr.cancel(TC_NOTIFICATION_ID);

	}

	protected void hidePostLoginNotification() {
		notificationMgr.cancel(POST_LOGIN_NOTIFICATION_ID);
	}

	/**
	 * Cancels notification 100 in either case; passing true also drops the saved notification, so
	 * a later showNotification posts nothing.
	 */
	public void hideNotification(boolean resetLast) {
		if (resetLast)
			lastDisplayedNotification = null;
		notificationMgr.cancel(NOTIFICATION_ID);
	}

	/**
	 * Posts the saved notification again under id 100, for example after the user cleared the
	 * status bar icon.
	 */
	public void showNotification() {
		if (lastDisplayedNotification != null) {
			notificationMgr.notify(NOTIFICATION_ID, lastDisplayedNotification);
		}
	}

	/*
	 * Check if the given ssid is in the profile DB, and if so, see if easywifi
	 * network is enabled. If it isn't then return false even if ssid is in the
	 * profile DB Note that easywifi profiles show up as open CPID and the
	 * EWFN_CPID, so the only way to get them consistently is to check the
	 * enabled state
	 */

	private boolean isInProfileDb(String hexSsid) {
		return isInProfileDb(hexSsid, false);
	}

	/**
	 * When the easywifi network is disabled, two kinds of profile count as not found: those with
	 * cpid EWFN_CPID, and those with cpid 0 when the profile DB is not external. Any exception is
	 * logged and the answer is false. With no HotspotDB it is always false.
	 */
	private boolean isInProfileDb(String hexSsid, boolean secure) {
		boolean found = false;
		if (mHotspotDB != null) {
			try {
				ProfileXMLHandler.HotspotProfile prof = getProfile(new SSID(hexSsid), secure);
				if (prof != null) {
					if (!mHotspot.hotspotEasywifiNetworkIsEnabled()) {
						if (prof.cpid == EWFN_CPID)
							return found;
						if ((prof.cpid == 0) && (!mHotspotDB.usingExternal()))
							return found;
					}

					found = true;
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", "isInProfileDb(" + hexSsid + ", "
						+ secure + "): " + e);
			}
		}
		return found;
	}

	/**
	 * Waits 1000 ms on a one-shot timer, then calls reconnect and starts a scan. The timer cancels
	 * itself and releases its outstanding-thread count even if those calls throw.
	 */
	private void reconnect() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
					mWm.reconnect();
					mWm.startScan();
				} catch (Exception e) {
					Hotspot.hotspotLog("HotspotService", "Exception issuing reconnect: "
							+ e.toString());
				} finally {
					timer.cancel();
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		}, 1000L);
		mOutstandingThreads.incrementAndGet();
	}

	/**
	 * The ssid is passed on as hex to isInProfileDb and removeFromPreferredList, and the BSSID
	 * loses its colons before the security check. If the security cannot be determined, the
	 * network is treated as open. Each early return also skips removal from the preferred list.
	 */
	public void addToBlacklist(String ssid, String bssid) {
		int count;

		if (ssid != null) {
			int time;
			boolean secure = false;
			if (bssid != null) {
				try {
					secure = isSecure(ssid, bssid.replaceAll(":", ""));
				} catch (SecurityUnknownException e) {
					Hotspot.hotspotLog("HotspotService",
							"Unable to determine security for addToBlacklist, assuming open");
					secure = false;
				}
			} else {
				Hotspot.hotspotLog("HotspotService",
						"No BSSID provided, assuming SSID blacklist is for open");
			}

			Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid + " " + bssid);
			// Permanently blacklisted networks are not blacklisted again, but
			// are still removed from the preferred list below
			if (isInPermanentBlacklist(ssid) || isInPermanentBlacklist(ssid, bssid)) {
				Hotspot.hotspotLog("HotspotService",
						"addToBlacklist for permanently blacklisted ssid, continue removal");
			} else {
				// A network with no profile is blacklisted only when it is open, no manual connect
				// is active, and auto-connect is running with try-new-networks above zero.
				if (!isInProfileDb(ssid, secure)) {
					if (secure) {
						Hotspot.hotspotLog("HotspotService",
								"Not blacklisting: unknown secure network");
						return;
					}

					if (mManualConnect) {
						Hotspot.hotspotLog("HotspotService",
								"Not blacklisting: manual connection requested");
						return;
					}

					if (!(getTryNewNetworks() > 0 && mAutoConnectRunning == true)) {
						Hotspot.hotspotLog("HotspotService",
								"Not blacklisting: not autoconnecting");
						return;
					}
				}

				// The back-off grows with repeats. A first failure has count 0, so it asks for the
				// time for step 1 and adds a new entry. A network already blacklisted with count 2
				// asks for step 3, and its entry is updated to count 3.
				if (isInBlacklist(ssid, bssid))
					count = mBlacklist.getBlacklistCount(ssid, bssid);
				else
					count = 0;

				time = mBlacklist.getBlacklistTime(count + 1, isWifiOnly());
				if (isInBlacklist(ssid, bssid))
					mBlacklist.updateBlacklistEntry(ssid, bssid, time, count + 1, false);
				else
					mBlacklist.addBlacklistEntry(ssid, bssid, time);
				// time is handled as minutes and converted to milliseconds for the scan alarm; 5
				// minutes, for example, adds 300000.
				setScanAlarm(HotspotUtil.timeNow() + (time * 1000 * 60));
			}

			removeFromPreferredList(ssid, secure);
		}
	}

	/**
	 * A maxSize of -1 trims no matter how many entries exist; any other value trims only when the
	 * list is larger than maxSize. Only open entries whose SSID has a profile are removed. Secure
	 * entries are always kept, and the current network is kept unless removeCurrent is true.
	 */
	void trimPreferredList(int maxSize, boolean removeCurrent) {
		WifiConfiguration cfg;
		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();

		if (nets == null)
			return;

		if ((maxSize == -1) || (nets.size() > maxSize)) {
			Hotspot.hotspotLog("HotspotService", "trimPreferredList: " + nets.size()
					+ " entries");

			Iterator<WifiConfiguration> iter = nets.iterator();
			while (iter.hasNext()) {
				cfg = iter.next();
				if (cfg == null)
					continue;
				if (cfg.SSID == null)
					continue;

				if ((cfg.status == WifiConfiguration.Status.CURRENT) && (!removeCurrent))
					continue;

				// Secure configurations are kept
				if (isSecureConfiguration(cfg))
					continue;

				if (isInProfileDb(hexSSID(cfg.SSID))) {
					mWm.removeNetwork(cfg.networkId);
				}
			}
		}
	}

	/**
	 * Secure unless key management NONE is allowed and there is neither a pre-shared key nor any
	 * non-null WEP key. For example, NONE with all WEP keys null and no PSK counts as open, while
	 * NONE with one WEP key set counts as secure.
	 */
	private static boolean isSecureConfiguration(WifiConfiguration cfg) {
		boolean secure = true;

		if ((cfg.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))) {
			boolean wep = false;
			for (String key : cfg.wepKeys) {
				if (key != null) {
					wep = true;
					break;
				}
			}
			secure = ((cfg.preSharedKey != null) || wep);

		}

		return secure;
	}

	/*
	 * Remove ssid from the preferred list. ssid must be hexString/unescaped.
	 * secure selects whether the secure or the open entries for it are removed
	 */

	void removeFromPreferredList(String ssid, boolean secure) {
		WifiInfo mWifiInfo;
		String cmpssid;

		List<WifiConfiguration> nets = mWm.getConfiguredNetworks();

		if (nets == null) {
			Hotspot.hotspotLog("HotspotService", "No configured nets!?");
			return;
		}

		Iterator<WifiConfiguration> iter = nets.iterator();

		while (iter.hasNext()) {
			WifiConfiguration cfg = iter.next();
			if (cfg == null)
				continue;

			if (cfg.SSID == null)
				continue;

			// Configured SSIDs are converted to hex with hexSSID so they can be compared with the
			// hex ssid argument.
			cmpssid = hexSSID(cfg.SSID);

			if (cmpssid.equals(ssid)) {
				// Only entries whose security matches the argument are removed, so an open and a
				// secure network with the same name are handled separately.
				if (secure == isSecureConfiguration(cfg)) {
					mWm.removeNetwork(cfg.networkId);
					Hotspot.hotspotLog("HotspotService", "Removed network " + cfg.networkId
							+ " " + cmpssid + " secure: " + secure);
				}
			}
		}

		// See if we're currently connected to it - if so, disconnect
		mWifiInfo = mWm.getConnectionInfo();
		// Removing the configuration does not end the current association, so a live link to the
		// same SSID with the same security is dropped and a reconnect is issued.
		if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
			String connSSID = HotspotUtil.hexString(mWifiInfo.getSSID());
			String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");

			try {
				if (ssid.equals(connSSID) && (secure == isSecure(connSSID, connBSSID))) {
					Hotspot.hotspotLog("HotspotService",
							"Disconnecting in removeFromPreferredList");
					mWm.disconnect();
					mWm.reconnect();
				}
			} catch (SecurityUnknownException e) {
				Hotspot.hotspotLog("HotspotService",
						"SecurityUnknownException in removeFromPreferredList");
			}
		}
	}

	/**
	 * Holds the blacklist lock while walking the filtered scan results. Each result blacklisted by
	 * both SSID and BSSID has its configured entry removed. If the device is connected to that
	 * exact BSSID and SSID, it disconnects. After the loop, a disconnect triggers the delayed
	 * reconnect; otherwise a changed configuration only triggers a scan.
	 */
	private void reapplyBlacklist() {
		boolean disconnected = false;
		boolean changedConfig = false;
		String ssid = null;
		String bssid = null;

		WifiInfo mWifiInfo = mWm.getConnectionInfo();
		if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
			bssid = mWifiInfo.getBSSID();
			ssid = HotspotUtil.hexString(mWifiInfo.getSSID()); // compared with the hex scan SSIDs
		}

		synchronized (mBlacklist) {
			List<ScanResult> scanlist = getFilteredScanResults();

			if (scanlist == null) {
				// Returning here skips both the reconnect and the scan after the loop.
				return;
			}

			Iterator<ScanResult> iterator = scanlist.iterator();

			while (iterator.hasNext()) {
				ScanResult res = iterator.next();
				String cmpssid;

				if ((res == null) || (res.SSID == null))
					continue;

				cmpssid = HotspotUtil.hexString(res.SSID);

				// First - see if we need to disable it in the configured list
				if (isInBlacklist(cmpssid, res.BSSID.replaceAll(":", ""))) {
					Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling "
							+ cmpssid);

					// removeNetworkEntry removes at most one configured entry per call, namely the
					// first one whose SSID matches.
					if (removeNetworkEntry(cmpssid))
						changedConfig = true;

					if (ssid != null && bssid != null) {
						if (res.BSSID.equals(bssid) && ssid.equals(cmpssid)) {
							// Get out of the blacklisted network
							Hotspot.hotspotLog("HotspotService",
									"disconnect from blacklisted network");
							mWm.disconnect();
							disconnected = true;
						}
					}
				}
			}
		}

		if (disconnected) {
			reconnect();
		} else {
			if (changedConfig) {
				mWm.startScan();
			}
		}
	}

	/*
	 * Return true if we removed the entry, false if we didn't find it in the
	 * configured list
	 */

	private boolean removeNetworkEntry(String cmpSsid) {
		ArrayList<WifiConfiguration> mConfiguredNets;

		mConfiguredNets = (ArrayList<WifiConfiguration>) mWm.getConfiguredNetworks();
		if (mConfiguredNets != null) {
			Iterator<WifiConfiguration> iter = mConfiguredNets.iterator();
			while (iter.hasNext()) {
				WifiConfiguration cfg = iter.next();
				if (cfg == null)
					continue;

				if (cfg.SSID == null)
					continue;

				String ssid = hexSSID(cfg.SSID);
				if (ssid.equals(cmpSsid)) {
					mWm.removeNetwork(cfg.networkId);
					return true;
				}
			}
		}

		return false;
	}

	public void deleteFromBlacklist(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "deleteFromBlacklist " + ssid + " " + bssid);
		mBlacklist.deleteBlacklistEntry(ssid, bssid);
	}

	public boolean isInBlacklist(String ssid) {
		return mBlacklist.isBlacklisted(ssid);
	}

	public boolean isInBlacklist(String ssid, String bssid) {
		return mBlacklist.isBlacklisted(ssid, bssid);
	}

	public boolean isInPermanentBlacklist(String ssid, String bssid) {
		return mBlacklist.isPermanentBlacklisted(ssid, bssid);
	}

	public boolean isInPermanentBlacklist(String ssid) {
		return mBlacklist.isPermanentBlacklisted(ssid);
	}

	public boolean isInLoginFailList(String ssid, String bssid) {
		// A count above 1 means the network has failed more than once; one failure alone does not
		// count.
		if (mBlacklist.getBlacklistCount(ssid, bssid) > 1)
			return true;
		else
			return false;
	}

	/*
	 * Return true if any found hotspot with the same ssid has
	 * bssidBlacklisted set, so the whole ssid is treated as blacklisted.
	 */
	private boolean isBssidBlacklistedEntryVisible(ProfileXMLHandler.HotspotProfile prof) {
		// Checks the last found-hotspot list, so a single blacklisted BSSID makes every entry with
		// that SSID count as blacklisted.
		Hotspot.hotspotLog("HotspotService", "isBssidBlacklistedEntryVisible " + prof.ssid);
		Iterator<ProfileXMLHandler.HotspotProfile> iter = mFoundHotspots.iterator();

		while (iter.hasNext()) {
			ProfileXMLHandler.HotspotProfile cmpProf = iter.next();

			if (cmpProf.ssid.equals(prof.ssid) && (cmpProf.bssidBlacklisted == true)) {
				Hotspot.hotspotLog("HotspotService", "Treating " + prof.ssid
						+ " as blacklisted since bssid " + cmpProf.bssid
						+ " is blacklisted for this ssid");
				return true;
			}
		}

		return false;
	}

	private void clearExpiredBlacklistEntries() {
		Hotspot.hotspotLog("HotspotService", "Checking for expired blacklist entries");

		// The blacklist is created on first use from the six wifi-only and offload retry settings.
		// If its database cannot be opened, the field stays null and the method returns without
		// clearing anything.
		if (mBlacklist == null) {
			mBlacklist = new HotspotBlacklist(mContext, mHotspot.hotspotGetWifiOnlyRetryInitial(),
					mHotspot.hotspotGetWifiOnlyRetryMultiplier(),
					mHotspot.hotspotGetWifiOnlyRetryMaximum(), mHotspot
							.hotspotGetOffloadRetryInitial(), mHotspot
							.hotspotGetOffloadRetryMultiplier(), mHotspot
							.hotspotGetOffloadRetryMaximum());
			if (!mBlacklist.dbOpen()) {
				Hotspot.hotspotLog("HotspotService", "Failed to open the blacklist database");

				mBlacklist = null;
				return;
			}
		}
		ArrayList<HashMap<String, String>> expired = mBlacklist.getExpiredEntries();
		if (expired != null) {
			Hotspot.hotspotLog("HotspotService", "Clearing blacklisting for "
					+ expired.size() + " networks");
			for (HashMap<String, String> h : expired) {
				// Clear a TC notification if it was for this SSID
				clearTCStateIfMatch(h.get("ssid"), h.get("bssid"));

				// Set the blacklist count to clear the temporary value
				mBlacklist.updateBlacklistEntry(h.get("ssid"), h.get("bssid"), 10000,
						mBlacklist.getBlacklistCount(h.get("ssid"), h.get("bssid")), true);

				// Enable it back in our Androidland list
				List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
				if (nets != null) {
					Iterator<WifiConfiguration> iter = nets.iterator();

					while (iter.hasNext()) {
						WifiConfiguration cfg = iter.next();
						if (cfg == null)
							continue;

						if (cfg.SSID == null)
							continue;

						String cmpssid = hexSSID(cfg.SSID);

						if (cmpssid.equals(h.get("ssid"))) {
							// Passing false re-enables only the matching entries and leaves every
							// other configured network as it is.
							mWm.enableNetwork(cfg.networkId, false);
						}
					}
				}
			}
		}
	}

	/*
	 * Clear list of blacklisted networks and enable all network entries again.
	 */

	public boolean clearBlacklist() {
		// TC state is cleared first, and all network entries are enabled afterwards. The result is
		// the blacklist database's own result.
		Hotspot.hotspotLog("HotspotService", "clearBlacklist");
		boolean res;
		clearTCState();
		res = mBlacklist.clearBlacklist();
		enableAllNetworkEntries();
		return res;
	}

	/*
	 * Clear list of networks that we've failed login to.
	 */

	public boolean clearFailedLoginList() {
		Hotspot.hotspotLog("HotspotService", "clearFailedLoginList");
		return mBlacklist.clearFailedLoginList();
	}

	/*
	 * Check if the current connection is blacklisted and has no installed
	 * profile
	 */

	public boolean isCurrentConnectionBlacklisted() {
		// True only when no bypass is set, passive mode is off, a Wi-Fi manager is selected and
		// Wi-Fi is connected. The SSID must also be blacklisted with this BSSID, or permanently
		// blacklisted as a whole, and no profile may be installed for it.
		if ((!mBypassBlacklist) && !mPassiveMode && (selectWiFiManager() == true)) {
			WifiInfo mWifiInfo = mWm.getConnectionInfo();
			if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
				String bssid = mWifiInfo.getBSSID();
				String ssid = mWifiInfo.getSSID();
				if (ssid != null && bssid != null) {
					String stripped_bssid = bssid.replaceAll(":", "");
					if ((isInBlacklist(HotspotUtil.hexString(ssid), stripped_bssid) || isInPermanentBlacklist(HotspotUtil
							.hexString(ssid)))
							&& (mBlacklist.isProfileInstalled(HotspotUtil.hexString(ssid),
									stripped_bssid) == false))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stops a pending connection timer before it fires and releases its outstanding-thread count;
	 * the field is cleared even if cancel throws.
	 */
	private void cancelConnectionTimer() {
		if (mConnectToTimer != null) {
			try {
				// cancel previous timer if it exists
				Hotspot.hotspotLog("HotspotService",
						"connectTo() canceling previous timer");
				mConnectToTimer.cancel();
				mOutstandingThreads.decrementAndGet();
			} catch (Exception e) {
			} finally {
				mConnectToTimer = null;
			}
		}
	}

	/**
	 * Cancelling any earlier timer first keeps only one connection check pending, for the latest
	 * target. After 10000 ms, if Wi-Fi is still not connected, a LOGIN_FAILED intent for this ssid
	 * and bssid goes through handleHotspotState, and the network is blacklisted.
	 */
	private void startConnectionTimer(final String ssid, final String bssid) {
		cancelConnectionTimer();
		Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);
		mConnectToTimer = new Timer();
		mConnectToTimer.schedule(new TimerTask() {
			public void run() {
				try {
					WifiInfo inf = mWm.getConnectionInfo();
					if (!HotspotUtil.isWifiConnected(mContext, inf)) {
						Hotspot.hotspotLog("HotspotService", "connectTo() timed out for "
								+ ssid);
						mDisconnectOccurred = true;
						Intent i = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
						i.setPackage(mContext.getPackageName());
						i.putExtra("ssid", ssid);
						i.putExtra("bssid", bssid);
						// This timer has fired: cleared so that handleHotspotState does not count it
						// off too, and the made-up login result is counted like a real one.
						mConnectToTimer.cancel();
						mConnectToTimer = null;
						mOutstandingThreads.incrementAndGet();
						handleHotspotState(LOGIN_FAILED, i);
						addToBlacklist(ssid, bssid);
					} else {
						Hotspot.hotspotLog("HotspotService",
								"connectTo() made a connection to " + new SSID(inf));
					}
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService",
							"Throwable in connection timeout timer: " + t.toString());
				} finally {
					if (mConnectToTimer != null) {
						mConnectToTimer.cancel();
						mConnectToTimer = null;
					}
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		}, 10000L);
		mOutstandingThreads.incrementAndGet();
	}

	/*
	 * doConnectTo - this is just a wrapper for _connectTo that runs it in a
	 * thread and catches Throwables.
	 */

	private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
					_connectTo(ssid, bssid, bypassBlacklist);
				} catch (Throwable t) {
					Hotspot.hotspotLog("HotspotService",
							"Throwable in connectTo thread: " + t.toString());
				} finally {
					mOutstandingThreads.decrementAndGet();
					signalWaitObject();
				}
			}
		});
		mOutstandingThreads.incrementAndGet();
		t.start();
	}

	/**
	 * If no Wi-Fi manager can be selected, the service stops itself. A null ssid or bssid is only
	 * logged. Otherwise a blacklist entry for the target is deleted before connecting, and a
	 * configured network is enabled with other networks disabled. An unconfigured one gets a new
	 * entry built from a profile that holds just the ssid.
	 */
	private void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {
		List<WifiConfiguration> mConfiguredNets;

		Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

		// Stop the service if no WiFi manager can be selected
		if (!selectWiFiManager()) {
			stopFlag = true;
			this.stopSelf();
			return;
		}

		if (ssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
		} else if (bssid == null) {
			Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
		} else {
			mConfiguredNets = mWm.getConfiguredNetworks();
			mBypassBlacklist = bypassBlacklist;
			// The timeout timer runs only for connects made while auto-connect is not running.
			if (!mAutoConnectRunning) {
				startConnectionTimer(ssid, bssid);
			}

			if (mConfiguredNets != null) {
				// Hide the TC notification if it is for this network
				if ((mTCSsid != null) && (mTCBssid != null)) {
					if ((ssid.equals(mTCSsid)) && (bssid.equals(mTCBssid))) {
						Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
						hideTCNotification();
					}
				}

				if (isInBlacklist(ssid, bssid)) {
					Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
					deleteFromBlacklist(ssid, bssid);
				}

				if (isNetworkConfigured(ssid)) {
					// Enable the matching configured network
					Iterator<WifiConfiguration> iterator = mConfiguredNets.iterator();
					while (iterator.hasNext()) {
						WifiConfiguration cfg = iterator.next();
						if (cfg == null)
							continue;

						if (cfg.SSID == null)
							continue;

						String cmpSsid;
						// Quoted configuration SSIDs are plain text, so the quotes are stripped
						// and the rest is hex-encoded; unquoted ones are compared as they are. For
						// example, a quoted name becomes the hex of its inner text.
						if (cfg.SSID.substring(0, 1).equals("\"")) {
							cmpSsid = HotspotUtil.hexString(cfg.SSID.substring(1,
									cfg.SSID.length() - 1));
						} else {
							cmpSsid = cfg.SSID;
						}

						if (cmpSsid.equals(ssid)) {
							Hotspot.hotspotLog("HotspotService",
									"AC auto connect start connecting to "
											+ HotspotUtil.unhexString(ssid) + " " + bssid);
							mWm.enableNetwork(cfg.networkId, true);
							// Only the first matching configured entry is enabled.
							return;
						}
					}

				} else {
					ProfileXMLHandler.HotspotProfile prof = new ProfileXMLHandler.HotspotProfile();
					prof.ssid = ssid;
					HotspotUtil.addNetworkEntry(mContext, prof, true);
				}
			}
		}
	}

/**
 * Process a request to disable (and remove) a wireless network. This keeps it from
 * being tried again as autoconnect or manual connect and it will forget any security credentials
 * associated with it as well.
 * @param ssid The ssid of the wireless network to disable
 * @param bssid The bssid of the wireless network to disable
 */
    private void doDisableNetwork(final String ssid, final String bssid) {
        Thread t = new Thread(new Runnable() {
            public void run() {
            	try {
            		Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
                    _disableNetwork(ssid, bssid);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in disable network thread: " + t.toString());
                } finally {
                	mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        mOutstandingThreads.incrementAndGet();
        t.start();
    }
    
/**
 * Do the work involved with disabling a network.
 * @param ssid The ssid of the wireless network to disable
 * @param bssid The bssid of the wireless network to disable
 */
    private void _disableNetwork(String ssid, String bssid) {

    	mBlacklist.addPermanentBlacklistEntry(ssid, bssid);
    	
    	List <WifiConfiguration> nets = mWm.getConfiguredNetworks();
    	if (nets == null) {
            Hotspot.hotspotLog("HotspotService", "No configured nets!?");
    	} else {
                
            if (mTCSsid != null && ssid != null && mTCSsid.equals(ssid)) {
    		Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
                hideTCNotification();
                mTCSsid = null;
                mTCBssid = null;
                mTCBundle = null;
            }
                
            boolean disconnected = false;
            for (WifiConfiguration cfg : nets) {
                if (cfg != null && cfg.SSID != null) {
                    String cmpssid = hexSSID(cfg.SSID);
                    if (cmpssid.equals(ssid)) {
                        mWm.removeNetwork(cfg.networkId);
                        mWm.disconnect();
                        disconnected = true;
                        Hotspot.hotspotLog("HotspotService", "Removed network " + cfg.networkId + " " + cmpssid);
                    }
                }
            }
            if (disconnected) {
                reconnect();
            }
        }
    }
    
/**
 * Should we attempt an autoconnect to this network?
 * @param net Network to check on
 * @param rule  The rule controlling autoconnect
 * @param cellDataActive True if data on cellular network is currently active, false otherwise 
 * @return True if AC should attempt autoconnect to this network, false otherwise
 */
    private boolean tryAutoConnect(Hotspot.WiFiNetwork net, int rule, boolean cellDataActive) {
        boolean tryAutoConnect = false;
        
        if (rule == 0) {
            if (mManualConnect) {
                tryAutoConnect = false;
            } else if (net.status != 0 || !isInProfileDb(net.ssid, net.secure != 0)) {
                tryAutoConnect = false;
            } else {
                tryAutoConnect = true;
            }
        } else if (rule == 1) {
            if (mManualConnect) {
                tryAutoConnect = false;
            } else if (net.status != 0 || !isInProfileDb(net.ssid, net.secure != 0)) {
                if (HotspotService.isSignupComplete(mContext)) {
                    if (net.secure == 0 && net.status == 0) {
                        tryAutoConnect = true;
                    } else {
                        tryAutoConnect = false;
    		}
    	    } else {
                    tryAutoConnect = false;
                }
            } else {
                tryAutoConnect = true;
            }
        } else if (rule == 2) {
            if (mManualConnect) {
                tryAutoConnect = false;
            } else if (net.status != 0 || !isInProfileDb(net.ssid, net.secure != 0)) {
                if (net.secure == 0 && net.status == 0) {
                    tryAutoConnect = true;
                } else {
                    tryAutoConnect = false;
                }
            } else {
                tryAutoConnect = true;
            }
        } else {
            if (net.secure == 0 && net.status == 0) {
                tryAutoConnect = true;
            } else {
                tryAutoConnect = false;
            }
        }
    
        return tryAutoConnect;
    }

/**
 * Run autoconnect. This tries the candidate networks in the scan list one at a time
 * until one of them logs in.
 */
    private void runAutoConnect() {
        int rule = getTryNewNetworks();
        boolean cellData = cellDataAvailable();
        
        Hotspot.hotspotLog("HotspotService", "runAutoConnect rule " + rule);
        List<Hotspot.WiFiNetwork> networkList = mNetworkList; // a new scan may replace mNetworkList meanwhile
        int netListSize = networkList.size();
        for (int i = 0; i < netListSize; i++) {
            
            Hotspot.WiFiNetwork net = networkList.get(i);
            
            mCurrentAutoConnectNetwork = net;

            if (tryAutoConnect(net, rule, cellData)) {
                Hotspot.hotspotLog("HotspotService", "AC CANDIDATE auto connect item " + i + " is " + net);
                
                mCurrentSsid = null;
                mCurrentBssid = null;
    
                if ( isInBlacklist( net.ssid, net.bssid ) || isInPermanentBlacklist(net.ssid)) {
                    Hotspot.hotspotLog("HotspotService", "runAutoConnect - ignoring " + net.ssid + " - blacklisted");
                    Intent intent = new Intent( "com.ixvirio.hotspot.LOGIN_FAILED" );
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("ssid", net.ssid);
                    intent.putExtra("bssid", net.bssid);
                    mOutstandingThreads.incrementAndGet(); // counted like a real login, which handleHotspotState ends
                    handleHotspotState( LOGIN_FAILED, intent );
                } else {
                    Hotspot.hotspotLog("HotspotService", "_connectTo(" + net.ssid + ", " + net.bssid + ", false)");
                    _connectTo(net.ssid, net.bssid, false);
                    Hotspot.hotspotLog("HotspotService", "AC before conn " + mNetworkState);
                    try {
                        synchronized (mAutoConnectWaitObj) {
                            Hotspot.hotspotLog("HotspotService", "during wait " + mNetworkState);
                            mAutoConnectWaitObj.wait(AUTO_CONNECT_TIMEOUT);
                        }
                    } catch (Exception e) {
                        Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + e);
                    }
                    
                    WifiInfo inf = mWm.getConnectionInfo();
                    if (HotspotUtil.isWifiConnected(mContext, inf)) {
                        
                        Hotspot.hotspotLog("HotspotService", "AC after wait " + mNetworkState +
                                " ssid/bssid " + mCurrentSsid + "/" + mCurrentBssid +
                                " from wifi manager ssid/bssid " + inf.getSSID() + "/" + inf.getBSSID());
                                
                        String cmpBssid = inf.getBSSID().replaceAll(":","");
                        if (!cmpBssid.equals(net.bssid))
                            continue;
                        try {
                            synchronized (mAutoConnectWaitObj) {
                                Hotspot.hotspotLog("HotspotService", "AC during login wait");
                                mAutoConnectWaitObj.wait(AUTO_CONNECT_LOGIN_TIMEOUT);
                                Hotspot.hotspotLog("HotspotService", "AC after login wait " + mCurrentAutoConnectNetwork);
                            }
                        } catch (Exception e) {
                            Hotspot.hotspotLog("HotspotService", "runAutoConnect: Exception " + e);
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService", "AC after wait for " + net.ssid + "/" + net.bssid + " yielded nothing");
                        Intent intent = new Intent( "com.ixvirio.hotspot.LOGIN_FAILED" );
                        intent.setPackage(mContext.getPackageName());
                        intent.putExtra("ssid", net.ssid);
                        intent.putExtra("bssid", net.bssid);
                        mOutstandingThreads.incrementAndGet(); // counted like a real login, which handleHotspotState ends
                        handleHotspotState( LOGIN_FAILED, intent );
                        addToBlacklist(net.ssid, net.bssid);
                    }
                    
                    if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                        Hotspot.hotspotLog("HotspotService", "auto connect successful to " +  mCurrentSsid + " " + mCurrentBssid);
                        break;
                    }
                }
                mConnStore.addConnectionStateEntry(net.ssid, net.bssid, net.status, net.secure);
            }
        }
        mCurrentAutoConnectNetwork = null;
    }

    private void startAutoConnectProcess() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    mDoAutoConnect = false;
                    Hotspot.hotspotLog("HotspotService", "AC starting auto connect process");
                    mAutoConnectRunning = true;
                    mBypassBlacklist = true;
                    runAutoConnect();
                    mAutoConnectRunning = false;
                    mBypassBlacklist = false;
                    enableAllNetworks(false);
                    Hotspot.hotspotLog("HotspotService", "AC auto conenct process completed");
                    Intent i = new Intent( HOTSPOT_STATUS );
                    i.putExtra( "status", mCurrentStatus );
                    i.putExtra( "autoconnect-done", true );
                    Hotspot.hotspotLog("HotspotService", "Added autoconnect-done=" + true);
                    i.putExtra( "manualconnect", mManualConnect );
                    Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
                    sendStickyBroadcast(i);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in start auto-connect thread: " + t.toString());
                    mAutoConnectRunning = false;
                    mBypassBlacklist = false;
                } finally {
                    mOutstandingThreads.decrementAndGet();
                    signalWaitObject();
                }
            }
        });
        mOutstandingThreads.incrementAndGet();
        t.start();
    }


/**
 * Build a list of Hotspot.WiFiNetwork objects for the available wireless networks that should
 * be considered for autoconnect
 * @param scanlist List of ScanResult objects returned by WifiManager
 */
    private void createAutoConnectList(List<ScanResult> scanlist) {
        ArrayList<Hotspot.WiFiNetwork> list = new ArrayList<Hotspot.WiFiNetwork>();

        boolean areEasyWifiNetworksEnabled = mHotspot.hotspotEasywifiNetworkIsEnabled();

        int scanListSize = scanlist.size();
        for (int i = 0; i < scanListSize; i++) {
            
            ScanResult res = scanlist.get(i);
            
            if (res.SSID == null) {
                continue;
            }
            
            Hotspot.hotspotLog("HotspotService", "AC auto connect adding item " + i + " to list " + res);

            Hotspot.WiFiNetwork net = mConnStore.getConnectionState( HotspotUtil.hexString(res.SSID), 
                    res.BSSID.replaceAll(":", "") );
            
            Hotspot.hotspotLog("HotspotService", "AC got net " + net);
            
            if (net == null) {
                net = new Hotspot.WiFiNetwork();
                net.ssid = HotspotUtil.hexString(res.SSID);
                net.bssid = res.BSSID.replaceAll(":", "");
                
                SSID ssid = new SSID(res.SSID.getBytes());
                ProfileXMLHandler.HotspotProfile prof = getProfile(ssid, HotspotUtil.hasSecureCapabilities(res.capabilities));

                if (prof != null) {
                    if (!areEasyWifiNetworksEnabled) {
                        if (prof.cpid == EWFN_CPID) { // this is an easywifi network, so don't add it to the network list
                            continue;
                        } else if (prof.cpid == 0 && !mHotspotDB.usingExternal()) { 
                            // profile from the built-in db while no external db is in use
                            continue;
                        }
                    }
                    net.providerId = prof.cpid;
                    if (prof.wepkey != null && prof.wepkey.length() > 0 && !res.capabilities.contains("WEP")) {
                        net.providerId = -1;
                    }
                    if (prof.psk != null && prof.psk.length() > 0 && !res.capabilities.contains("WPA") && !res.capabilities.contains("RSN")) {
                        net.providerId = -1;
                    }
                } else {
                    net.providerId = -1;
                }
                net.status = 0;
                
                if (res.capabilities.contains("WEP")) {
                    net.secure = 1;
                } else if (res.capabilities.contains("WPA") || res.capabilities.contains("RSN")) {
                    net.secure = 2;
                } else {
                    net.secure = 0;
                }
            }
            Hotspot.hotspotLog("HotspotService", "createAutoConnectList: Adding " + net.toString());
            list.add(net);
        }
        
        mNetworkList = list;
        
        sendBroadcast( new Intent( SERVICE_SCANLIST_CHANGED ) );
        
        if (mDoAutoConnect) {
            mDoAutoConnect = false;
            startAutoConnectProcess();
        }
    }

    void _autoConnect(boolean clearList) {
        
        mManualConnect = false;
        if (clearList) {
            mConnStore.clearConnectionStateStore();
        } else {
            ArrayList<HashMap<String, String>> map = mConnStore.getExpiredEntries();
            if (map != null) {
                for (HashMap<String, String> h : map) {
                    mConnStore.deleteConnectionStateEntry(h.get("ssid"), h.get("bssid"));
                }
            }
        }
        mDoAutoConnect = true;
        if (selectWiFiManager())
            mWm.startScan();
    }
    
	public List <Hotspot.WiFiNetwork> _scanList(boolean includeSecure) {
		
		List<Hotspot.WiFiNetwork> result;
		List<Hotspot.WiFiNetwork> ewfnNotInProfileList = null;
		
		if (mNetworkList == null) {
			Hotspot.hotspotLog("HotspotService", "mNetworkList == null");
			result = null;
        } else if (mHotspotDB == null) {
            Hotspot.hotspotLog("HotspotService", "mHotspotDB == null");
            result = null;
		} else {
			result = new ArrayList<Hotspot.WiFiNetwork>();
            ewfnNotInProfileList = new ArrayList<Hotspot.WiFiNetwork>();
			
			int rule = getTryNewNetworks();
			boolean addEWFNNetworks = (rule == 1 || rule == 2);
			
			Hotspot.hotspotLog("HotspotService", "_scanList rule " + rule + " " + mDoAutoConnect + " " + addEWFNNetworks);

			for (Hotspot.WiFiNetwork net : mNetworkList) {
				if (net.providerId != -1) {
					result.add(net);
				} else {
	                if (addEWFNNetworks && net.secure == 0) {
	                	ewfnNotInProfileList.add(net);
	                }
				}
			}
            
            result.addAll(ewfnNotInProfileList);

			if (result.size() == 0) {
				Hotspot.hotspotLog("HotspotService", "processed list is null");
				result = null;
			}
		}
		
		return result;
	}

    boolean _autoConnecting () {
        return mAutoConnectRunning;
    }
    
    
    String _getTC(String ssid, String bssid) {

        return mHotspot.hotspotGetTC(ssid.getBytes(), bssid.replaceAll(":", ""));
    }
    
    boolean _acceptTC(String ssid, String bssid) {
        boolean success;
        
        mTCBssid = null;
        mTCSsid = null;
        mTCBundle = null;
           
        success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid.replaceAll(":", ""));
        
        if (success) {
            deleteFromBlacklist(HotspotUtil.hexString(ssid), null);
           hideNotification(true);
        }
        
        return success;
    }
    
	void _triggerWiFiScan() {
		mNewAutoConnectScanListRequested = true;
	    if (selectWiFiManager())
	        mWm.startScan();
	}
	/*
	 * Re-enable all configured networks, optionally skipping
	 * blacklisted ones.
	 */
	private void enableAllNetworks(boolean skipBlacklistedNetworks) {
		List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
		if (mConfiguredNets != null) {
			for (WifiConfiguration cfg : mConfiguredNets) {
				if (cfg != null && cfg.networkId >= 0) {
					if (skipBlacklistedNetworks && isInBlacklist(cfg.SSID)) {
						continue;
					} 
					if ( mWm.enableNetwork(cfg.networkId, false) < 0) {
						Hotspot.hotspotLog("HotspotService", "Failed to reenable "  + cfg);
					}
				}
			}
		}
	}
	
	private void doHotspotRegister(final int attempt) {
		if (!mRegistrationResultPending) {
			mHotspot.hotspotRegister(attempt);
			mRegistrationResultPending = true;
			mOutstandingThreads.incrementAndGet();
		}
	}
	
    private boolean doAccountSetup(String email, String password) {
        boolean success = false;
        
        mHotspotDB.deleteExternalDb();
         
        Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
        int accountExists = mHotspot.hotspotAccountExists(email, password);
        if (accountExists != 0) {
     	   if (!mHotspot.hotspotAccountCreate(email, password, false)) {
     		   Hotspot.hotspotLog("HotspotService", "createNewAccount failure");
     		   return false;
     	   }
        }
        
        Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
        if (!mHotspot.hotspotAccountAddDevice()) {
     	   Hotspot.hotspotLog("HotspotService", "addDeviceToAccount failure");
     	   return false;
        }
        
        Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");
        if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
    	   Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
    	   return false;
        }
        
        Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");
        
        int regState = getRegState();
        doHotspotRegister(regState);
        
        setSignupComplete(true);

        // Log in if Wi-Fi is connected and we aren't already logged in.
        if (mCurrentStatus != 1 && mCurrentStatus != 7) {
            WifiInfo mWifiInfo = mWm.getConnectionInfo();
            if (HotspotUtil.isWifiConnected(mContext, mWifiInfo)) {
                setHotspotLogin();
            }  
        }

        success = true;
        Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");
        
        return success;
    }
    
    private void doAutoSignup() {
        
        if (! getGlobalTCAccepted() ) { // terms not accepted: only resubmit registration
            if (getRegState() == 153) {
                doHotspotRegister(153);
            }
        } else {
            String uname = getAutoSignupUsername(mContext);
            if (uname == null) {
                Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad username");
            } else {
                String email = uname + getResources().getString(R.string.auto_signup_username_suffix);
                String password = getAutoSignupPassword(mContext);
                if (password == null) {
                    Hotspot.hotspotLog("HotspotService", "doAutoSignup: bad password");
                } else {
                    Hotspot.hotspotLog("HotspotService", "Begin signup");
                    Intent intent = new Intent( "com.ixvirio.hotspot.SIGNUP_COMPLETE" );
                    intent.setPackage(mContext.getPackageName());
                    if (doAccountSetup(email, password)) {
                        Hotspot.hotspotLog("HotspotService", "signup success");
                        String pn = getPhoneNumber(mContext);
                        if (pn != null) {
                            SharedPreferences sp = getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
                            SharedPreferences.Editor spe = sp.edit();
                            spe.putString(SETTINGS_PHONE_NUMBER, pn);
                            spe.commit();
                        }
                        mWm.startScan();
                        intent.putExtra("status", true);
                        // If we're not on wifi when signup completes
                        // issue a notification.
                        if (! HotspotUtil.isWifiConnected(mContext, null)) {
                            postNotification( getString(R.string.wifi_not_connected), R.drawable.status_offline, 0);
                        }
                        
                    } else {
                        registrationStateChanged("unknown");
                        intent.putExtra("status", false);
                    }
                        
                    sendBroadcast(intent);
                }
            }
        }
    }
    
    private String getMacAddress(Context c) {
        String s = null;
    
        try {
            WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
            WifiInfo inf = wm.getConnectionInfo();
            if (inf != null) {
                String mac = inf.getMacAddress();
                if (mac != null) {
                    s = mac.replaceAll(":", "");
                }
            }
        } catch (Exception e) {;}
        
        return s;
    }
    
    private static String getPhoneNumber(Context c) {
        String s = null;
        
        try {
            TelephonyManager tm = new TelephonyManager(c);
            s = tm.getLine1Number();
        } catch (Exception e) {;}
        
        return s;
    }
    
    private static String getAutoSignupUsernameFromPhoneNumber(String pn) {
        return pn;
    }

    private static String getAutoSignupPasswordFromPhoneNumber(String pn) {
        return HotspotUtil.md5(pn).substring(0,8);
    }

    private static String getAutoSignupUsernameFromMacAddress(String mac) {
        return mac;
    }

    private static String getAutoSignupPasswordFromMacAddress(String mac) {
        return HotspotUtil.md5(mac).substring(0,8);
    }
    
    private String getAutoSignupUsername(Context c) {
        String pn = getPhoneNumber(c);
        String s = null;
        
        if (pn != null && pn.length() > 0) {
            s = getAutoSignupUsernameFromPhoneNumber(pn);
        } else {
            if (! getResources().getBoolean(R.bool.require_phone_number)) {
                String mac = getMacAddress(c);
                if (mac != null) {
                    s = getAutoSignupUsernameFromMacAddress(mac);
                }
            }
        }
        
    	return s;
    }
    
    private  String getAutoSignupPassword(Context c) {
        String pn = getPhoneNumber(c);
        String s = null;
        
        if (pn != null && pn.length() > 0) {
            s = getAutoSignupPasswordFromPhoneNumber(pn);
        } else {
            if (! getResources().getBoolean(R.bool.require_phone_number)) {
                String mac = getMacAddress(c);
                if (mac != null) {
                    s = getAutoSignupPasswordFromMacAddress(mac);
                }
            }
        }
        
    	return s;
    }

    static boolean isSignupComplete(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("hotspot", MODE_PRIVATE);
        boolean complete = sp.getBoolean("signup-complete", false);
        Hotspot.hotspotLog("HotspotService", "sign up complete = " + complete);
        return complete;
    }
    
    private void setSignupComplete(boolean complete) {
        SharedPreferences sp = getSharedPreferences("hotspot", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("signup-complete", complete);
        spe.commit();
        Hotspot.hotspotLog("HotspotService", "set sign up complete = " + complete);
    }
    
    private int getRegState() {
        SharedPreferences sp = getSharedPreferences("hotspot", MODE_PRIVATE);
        String regStatus = sp.getString("registration-status", "unknown");
        int regState;
        
        if (regStatus == null) {
            regState = 153;
        } else {
            if (regStatus.equals("pending")) {
                regState = 151;
            } else if (regStatus.equals("complete")) {
                regState = 150;
            } else {
                regState = 153;
            }
        }
        
        return regState;
    }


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
                getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
            int globalTcState = savedState.getInt(SETTINGS_GLOBAL_TC_ACCEPTED, GLOBAL_TC_UNKNOWN);
            Hotspot.hotspotLog("HotspotService", "Global TC state: " + globalTcState);
            if (globalTcState != GLOBAL_TC_ACCEPTED) {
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
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        return savedState.getInt(SETTINGS_GLOBAL_TC_ACCEPTED, GLOBAL_TC_UNKNOWN);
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
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        return savedState.getInt(SETTINGS_TRY_NEW_NETWORKS, tryNewNetworksDefault);
    }

    /**
     * Return whether the HND datastream server should be used
     * @param c Context
     * @return true if the server should be used, false otherwise
     */
    public static boolean isHNDServerEnabled(Context c) {
        SharedPreferences savedState =
            c.getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        return savedState.getBoolean(SETTINGS_HND_SERVER, false);
    }

    /**
     * Set whether the HND datastream server should be used.
     * @param c Context
     * @param enabled true if should be enabled, false otherwise
     */
    public static void setHNDServerEnabled(Context c, boolean enabled) {
        SharedPreferences savedState =
            c.getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putBoolean(SETTINGS_HND_SERVER, enabled);
        prefedit.commit();
    }

    /**
     * Return whether the HND datastream client should be used
     * @param c Context
     * @return true if the client should be used, false otherwise
     */
    public static boolean isHNDClientEnabled(Context c) {
        SharedPreferences savedState =
            c.getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        return savedState.getBoolean(SETTINGS_HND_CLIENT, true);
    }

    /**
     * Set whether the HND datastream client should be used
     * @param c Context
     * @param enabled true if should be enabled, false otherwise
     */
    public static void setHNDClientEnabled(Context c, boolean enabled) {
        SharedPreferences savedState =
            c.getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putBoolean(SETTINGS_HND_CLIENT, enabled);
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
                        if (mCurrentStatus == HOTSPOT_STATUS_ONLINE) {
                            boolean extDownloaded = mHotspotDB.handleExternalDbSetup();
                            boolean intDownloaded = mHotspotDB.handleInternalDbUpdate();
                            /* Nothing downloaded, nothing to commit */
                            if (!(extDownloaded || intDownloaded))
                                return;

                            if (!acquireProfileUpdateLock())
                                return;

                            try {
                                if (extDownloaded) {
                                    mHotspotDB.renameExternalDb();
                                }
                                if (intDownloaded)
                                    mHotspotDB.renameInternalDb();
                            } finally {
                                releaseProfileUpdateLock();
                            }
                        } else if (mCurrentStatus == HOTSPOT_STATUS_CELLULAR) {
                            if (mHotspotDB.handleExternalDbSetup() == false)
                                return;

                            if (acquireProfileUpdateLock() != true)
                                return;

                            try {
                                mHotspotDB.renameExternalDb();
                            } finally {
                                releaseProfileUpdateLock();
                            }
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
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putLong(SETTINGS_NEXT_PASSIVE_REPORT_TIME, t);
        prefedit.commit();

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent(DO_REPORT_ALARM);
        doAlarm.setPackage(mContext.getPackageName());
        am.set(AlarmManager.RTC,
               t,
               PendingIntent.getBroadcast(mContext, 0, doAlarm, 0));
    }

    private void rebootEULANoticeAlarm() {
        long alarmTime;

        SharedPreferences savedState =
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        alarmTime = savedState.getLong(SETTINGS_NEXT_EULA_NOTIFICATION_TIME, -1);

        if (alarmTime != -1)
            setEULANoticeAlarm(alarmTime);

    }

    private boolean isEULANoticeAlarmSet() {
        long alarmTime;

        SharedPreferences savedState =
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        alarmTime = savedState.getLong(SETTINGS_NEXT_EULA_NOTIFICATION_TIME, -1);

        return (alarmTime != -1);
    }

    private void scheduleEULANoticeAlarm() {
        long alarmTime = HotspotUtil.timeNow() +
            (1000 * getResources().getInteger(R.integer.eula_notify_frequency));

        SharedPreferences savedState =
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putLong(SETTINGS_NEXT_EULA_NOTIFICATION_TIME, alarmTime);
        prefedit.commit();

        setEULANoticeAlarm(alarmTime);
    }

    private void setEULANoticeAlarm(long alarmTime) {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent(SERVICE_EULA_SCREEN_STATE);
        doAlarm.setPackage(getPackageName());
        doAlarm.putExtra("displayed", false);

        am.set(AlarmManager.RTC,
               alarmTime,
               PendingIntent.getService(mContext, 0, doAlarm, 0));
    }

    private void cancelEULANoticeAlarm() {
        SharedPreferences savedState =
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putLong(SETTINGS_NEXT_EULA_NOTIFICATION_TIME, -1);
        prefedit.commit();

        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent doAlarm = new Intent(SERVICE_EULA_SCREEN_STATE);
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
            SharedPreferences savedState = getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
            int cpid = savedState.getInt(SETTINGS_CPID, getDefaultCpid()); // local cpid

            if (cpid != EWFN_CPID)
                changed = true;
        }
        return changed;
    }

    private void handleCpidChange() {
        SharedPreferences savedState =
            getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        int cpid = savedState.getInt(SETTINGS_CPID, getDefaultCpid()); // local cpid
        // Delete old credentials and switch the network to the new CPID
        if (mHotspot.hotspotCredentialDelete(cpid) &&
            mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
            Hotspot.hotspotLog("HotspotService", "EWFN CPID changed " + cpid + " -> " + EWFN_CPID);

            // Update the CPID in SharedPrefs
            SharedPreferences.Editor prefedit = savedState.edit();
            prefedit.putInt(SETTINGS_CPID, EWFN_CPID);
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
        Intent doAlarm = new Intent(DO_SCAN);
        doAlarm.setPackage(mContext.getPackageName());
        PendingIntent pi =
            PendingIntent.getBroadcast(mContext, 0, doAlarm, 0);
        AlarmManager am =
            (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, alarmTime, pi);
    }

    public static void setCurrentQosScore(Context c, double score) {
        SharedPreferences savedState =
                c.getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);
        SharedPreferences.Editor prefedit = savedState.edit();
        prefedit.putFloat(SETTINGS_CURRENT_QOS_SCORE, (float) score);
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
                handleHotspotState(LOGIN_STARTED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_FAILED")) {
                handleHotspotState(LOGIN_FAILED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT")) {
                handleHotspotState(LOGIN_NO_ACCOUNT, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED")) {
                handleHotspotState(LOGIN_NONE_REQUIRED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT")) {
                handleHotspotState(LOGIN_NEED_TC_ACCEPT, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGIN_SUCCESSFUL")) {
                handleHotspotState(LOGIN_SUCCESSFUL, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_FAILED")) {
                handleHotspotState(LOGOUT_FAILED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_STARTED")) {
                handleHotspotState(LOGOUT_STARTED, intent);
            } else if (action.equals("com.ixvirio.hotspot.LOGOUT_COMPLETED")) {
                handleHotspotState(LOGOUT_SUCCESSFUL, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE")) {
                handleHotspotState(TEST_SUCCESSFUL, intent);
            } else if (action.equals("com.ixvirio.hotspot.NOT_ALIVE")) {
                handleHotspotState(TEST_FAILED, intent);
            } else if (action.equals("com.ixvirio.hotspot.ALIVE_STARTED")) {
                handleHotspotState(TEST_STARTED, intent);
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
                    getSharedPreferences(SETTINGS_BUNDLE, MODE_PRIVATE);

                mPassiveMode = sp.getBoolean(SETTINGS_PASSIVE_MODE,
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

            // Only senders holding the app's own signature permission (this app and the engine
            // inside it) reach this receiver; the package check alone does not tell who sent it.
            registerReceiver(this, filter, getPackageName() + ".permission.HOTSPOT_EVENTS", null);
        }

        public void unregister() {
            unregisterReceiver(this);
        }
    }
}
