/*
 * Runs a background Android service whose single worker thread polls boolean request flags raised
 * by the set* methods and handles scan results, login, logout, network tests, profile updates,
 * location fixes, WiFi, network and storage events. Scan, profile and fix work runs on short-lived
 * threads, each kind limited to one at a time and counted in mOutstandingThreads. The worker keeps
 * looping while that count is positive or flags remain, waiting up to a second per pass on a
 * shared monitor that signalWaitObject wakes. The remaining methods build status-bar notifications
 * for status, post-login, update and global terms, each under its own id.
 */
package com.ixvirio.hotspot;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	/**
	 * Starts null; the notification, broadcast and QoS code below dereferences it, so it must be
	 * set before any of them run.
	 */
	static Context mContext = null;

	/**
	 * Monitor the service thread waits on for at most a second per pass; signalWaitObject notifies
	 * it so that finished work is handled without waiting out the timeout.
	 */
	private static Object mThreadWaitObj = new Object();
	
	/**
	 * Last message, icon and action accepted by postNotification; clearProgressNotification shows
	 * them again once the progress notification ends.
	 */
	private static String mNotificationMsg = null;
	private static int mNotificationIcon = 0;
	private static int mNotificationAction = 0;
	/**
	 * While true, postNotification only records its values and does not display them.
	 */
	private static boolean mProgressNotificationActive = false;
	
	
	/**
	 * Action of the most recent intent sent through the overridden sendBroadcast or
	 * sendStickyBroadcast.
	 */
	private static String mLastBroadcastIntentAction = null;
	/**
	 * Set whenever WiFi is found off; the next WIFI_STATE_ENABLED clears the blacklist and
	 * failed-login list once and then resets it.
	 */
	private static boolean mClearBlacklist = false;

	private static String mCurrentSsid = null;
	private static String mCurrentBssid = null;
	/**
	 * Cleared whenever WiFi is found off, and also by displayNotification for action 1 unless the
	 * scanner_behavior resource is true.
	 */
	private static String mTCSsid = null;
	private static String mTCBssid = null;
	private static Bundle mTCBundle = null;
	protected static boolean mEulaScreenDisplayed = false;
	protected static boolean mEulaNoticeDisplayed = false;

	/**
	 * Holds the last notification built by displayNotification, even when it was hidden instead of
	 * posted.
	 */
	private static Notification lastDisplayedNotification = null;
	private static boolean isScreenOn = true;
	/**
	 * Integer.MAX_VALUE; set to the same value again when WiFi is enabled while isScreenOn is
	 * true.
	 */
	private static int justWokeUp = 0x7fffffff;

	private static int mQosFailures = 0;

	private Thread mServiceThread = null;
	private Hotspot mHotspot = null;

	/**
	 * Request flags raised by the set* methods and consumed by serviceThread, which clears each
	 * one before acting so that a request arriving during the work is kept for the next pass.
	 */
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

	private WiFiManager mWm = null;
	
	private Location lastFix = null;
	
	private boolean mDisconnectOccurred = false;

	private NetworkInfo mNetworkInfo = null;
	private boolean mNoConnectivity = false;

	private int mWiFiStateExtra = 0;

	/**
	 * Work the service thread must outlast: each running worker thread, plus started logout, login
	 * and network-test requests. Workers decrement in their finally blocks;
	 * registrationStateChanged decrements when a pending registration result arrives.
	 */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	private HotspotOftSeenStore mOftSeenStore = null;
	private HotspotDB mHotspotDB = null;

	/**
	 * Keep at most one scan, fix or profile worker alive at a time; each is reset in its worker's
	 * finally block, so an exception cannot leave it set.
	 */
	private boolean mProcessingScanList = false;
	private boolean mProcessingFix = false;
	private boolean mProcessingProfile = false;
	
	/**
	 * While true, queued network tests stay queued; registrationStateChanged clears it.
	 */
	private boolean mRegistrationResultPending = false;

	/**
	 * Starts at -1; serviceThread attempts a reconnect only when it equals 1.
	 */
	private static int mCurrentStatus = -1;
	
	private NotificationManager notificationMgr = null;

	// Set once the service thread has finished and the service is stopping.
	private boolean stopFlag = false;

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
				justWokeUp = 0x7fffffff;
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
		if (mCurrentStatus == 1) {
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
									trimPreferredList(100, false);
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
					doHotspotLogout();
					// Logout is counted as outstanding work once it has been started.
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
			if (age > (1000 * 60)) {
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

		SharedPreferences prefs = getSharedPreferences("hotspot", 0);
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
			ni = new Intent("com.ixvirio.hotspot.DO_LOGIN");
			break;
		case 2:
			ni = new Intent("com.ixvirio.hotspot.DO_LOGOUT");
			break;
		case 3:
			ni = new Intent("com.ixvirio.hotspot.DO_LOGIN");
			break;
		default:
			ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
		}
		
		ni.setPackage(mContext.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
		
		n.setLatestEventInfo(mContext, getString(R.string.app_name), msg, pi);
		// Ongoing and not removable by the user; only hideNotification takes it down.
		n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
		lastDisplayedNotification = n;
		
		SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
		boolean hotspotNotificationEnabled = prefs.getBoolean("notifications-enabled", true);
		
		// Posted as id 100 only if the "notifications-enabled" preference in "hotspotservice"
		// (default true) is set and global terms are accepted; otherwise the status notification
		// is hidden.
		if (hotspotNotificationEnabled && getGlobalTCAccepted()) { 
			notificationMgr.notify(100, n);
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
			ni = new Intent("com.ixvirio.hotspot.DO_NOTHING");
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
		if (Build.VERSION.SDK_INT >= 15) {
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
		
		notificationMgr.notify(101, n);
	}
	
	
	/**
	 * Copies the extras of the given intent into a DO_UPDATE broadcast and posts it as id 104.
	 */
	private void displayUpdateNotification(int icon, Intent intent) {
		Notification n = new Notification();
		n.icon = icon;
		n.when = System.currentTimeMillis();
		
		Intent ni = new Intent("com.ixvirio.hotspot.DO_UPDATE");
		ni.setPackage(mContext.getPackageName());
		ni.putExtras(intent);
		
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, ni, 0);
		n.setLatestEventInfo(mContext, getString(R.string.app_name), getString(R.string.update_notify_text), pi);
		
		notificationMgr.notify(104, n);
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

			if (Build.VERSION.SDK_INT >= 15) {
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
				Intent deleteIntent = new Intent("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED");
				deleteIntent.setPackage(mContext.getPackageName());
				n.deleteIntent = PendingIntent.getBroadcast(mContext, 105, deleteIntent, 0);
			}
			
			// hideGlobalTCNotification cancels this same id and resets the displayed flag.
			notificationMgr.notify(103, n);
			mEulaNoticeDisplayed = true;
		}
	}


	protected void hideGlobalTCNotification() {
		notificationMgr.cancel(103);
		mEulaNoticeDisplayed  = false;

	}
}
