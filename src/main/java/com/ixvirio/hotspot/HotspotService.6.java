/*
 * Runs as an Android Service that reacts to Wi-Fi scans and network state changes, decides when to
 * start a hotspot login, post a notification, blacklist a network or run an alive check, and
 * downloads hotspot profiles from a server into HotspotDB. doProcessScanResults turns each
 * filtered scan into an auto-connect list and found-hotspot processing. handleNetworkStateChange
 * reads mNoConnectivity and mNetworkInfo, updates notifications, sends sticky HOTSPOT_STATUS
 * broadcasts and records the current SSID/BSSID. doProfileUpdate holds a static test-and-set flag,
 * asks the server for counts, then fetches profiles page by page and stores the last update id.
 * Current SSID/BSSID, status and the update flag are static, so every instance of the service
 * shares them.
 */
package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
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

	/** Application context */
	static Context mContext = null;

	/** Sync object for excluding concurrent database update operations */
	private static Object mProfileUpdateSyncObj = new Object();
	/** Flag indicating whether a database update is underway */
	private static boolean mProfileUpdateRunning = false;

	/** Current profile SSID */
	private static String mCurrentSsid = null;
	/** Current profile BSSID */
	private static String mCurrentBssid = null;

	/** List of all available network profiles */
	private static List<Hotspot.WiFiNetwork> mNetworkList = null;

	/** Are we doing an automatic connection? */
	private static boolean mDoAutoConnect = false;
	/** Is auto-connect presently running? */
	private static boolean mAutoConnectRunning = false;

	/** Number of QoS failures associated with this session */
	private static int mQosFailures = 0;

	/** Service status maintained by our client */
	private static int mCurrentStatus = -1;

	/** Value sent as the ewfn parameter of profile requests */
	private int EWFN_CPID;

	/** Reports session state changes */
	private HotspotSessionReporter sessionReporter;

	/** Object representing the HotSpot handler*/
	private Hotspot mHotspot = null;

	/** Maintain a list of the last found hotspots for later analysis */
	private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots =
			new ArrayList<ProfileXMLHandler.HotspotProfile>();

	/** WifiManager handler */
	private WiFiManager mWm = null;

	/** Current NetworkInfo reported by ConnectivityManager */
	private NetworkInfo mNetworkInfo = null;

	/** Did we get a no-connectivity report from the connectivity manager? */
	private boolean mNoConnectivity = false;

	/** Count the number of outstanding threads still running */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);

	/** Boolean to bypass blacklist when testing or autoconnecting */
	private boolean mBypassBlacklist = false;

	/** Manages the hotspot network blacklist */
	private HotspotBlacklist mBlacklist = null;
	/** Manages the hotspot profile database */
	private HotspotDB mHotspotDB = null;

	/** Manual connect flag */
	private boolean mManualConnect = false;

	/** Whether a new auto-connect list is to be built from the next scan results */
	private boolean mNewAutoConnectScanListRequested = false;

	/** In passive mode found hotspots are not processed */
	private boolean mPassiveMode = false;

	/** Exception class for hotspot security status errors */
	private class SecurityUnknownException extends Exception {
		static final long serialVersionUID = 1L;
	};

	/** Timer used to handle connectivity test timeout */
	private Timer mAliveCheckTimer = null;
	/** Thread used for connectivity test */
	private Thread mAliveCheckThread = null;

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
			}, 30000);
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
			// sized by their counts. Only the id from the dsnet fetch is checked and stored as the
			// last update id.
			if (mHotspotDB.getIsInitialDb()) {
				int nprofiles = 0;

				nprofiles = getProfileCount(mHotspotDB, id, true, false);
				int nsystem = getProfileCount(mHotspotDB, id, false, true);
				uid = getProfileUpdate(mHotspotDB, id, nprofiles, true, false);
				try {
					uid = getProfileUpdate(mHotspotDB, id, nsystem, false, true);
					if (uid == null) {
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
		SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
		boolean auto_connect_default =
				getResources().getBoolean (R.bool.auto_connect_default);
		return sp.getBoolean("auto-connect", auto_connect_default);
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
				Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
				i.putExtra("status", 6);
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
				mCurrentStatus = 6;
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
							Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
							i.putExtra("status", 6);
							i.putExtra("manualconnect", mManualConnect);
							Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
							mCurrentStatus = 6;
							sessionReporter.setStateNoConnectivity();
							sendStickyBroadcast(i);
							Hotspot.hotspotLog("HotspotService",
					      			"No connectivity (cellular maybe reconnecting)");
					}
					break;
				// These network types are ignored completely.
				case 3:
				case 5:
				case 7:
				case 8:
				case 9:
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
								mCurrentStatus != 7) {
							Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
							i.putExtra("status", 7);
							i.putExtra("manualconnect", mManualConnect);
							Hotspot.hotspotLog("HotspotService", "Added manualconnect=" +
									mManualConnect);
							mCurrentStatus = 7;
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
}
