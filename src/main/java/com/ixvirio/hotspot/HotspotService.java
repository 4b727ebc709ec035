/*
 * Declares an Android Service that acts as the hub for hotspot login, scanning, blacklisting,
 * location reporting and notifications, and defines the shared vocabulary other components use to
 * talk to it. That vocabulary is intent action strings, settings keys, status and result codes,
 * and notification ids. Most runtime state is static, so it is shared by every thread and outlives
 * any one service instance while the class stays loaded. Per-instance fields hold managers,
 * timers, worker threads and pending-work flags. Queued start requests reach onHandleIntent
 * through ServiceHandler on its looper thread. Location updates enter through mLocListener, which
 * stores the fix and then wakes waiting work.
 */
package com.ixvirio.hotspot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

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

}
