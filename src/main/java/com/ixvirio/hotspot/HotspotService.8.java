/*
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

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {
	/**
	 * Static, so the notification code and the timer and thread bodies can all use one context for
	 * pending intents, broadcasts and connection checks.
	 */
	static Context mContext = null;
	static private boolean mAutoConnectRunning = false;
	/**
	 * SSID and BSSID that the TC notification was last shown for; _connectTo compares them with
	 * its target to decide whether to hide that notification.
	 */
	static private String mTCSsid = null;
	static private String mTCBssid = null;
	/**
	 * Compared with a profile's cpid in isInProfileDb; such profiles count as absent while the
	 * easywifi network is disabled.
	 */
	private int EWFN_CPID;
	private Hotspot mHotspot = null;
	private ArrayList<ProfileXMLHandler.HotspotProfile> mFoundHotspots = new ArrayList<ProfileXMLHandler.HotspotProfile>();
	private WiFiManager mWm = null;
	private boolean mDisconnectOccurred = false;
	/**
	 * Counts scheduled timers and worker threads; each one decrements it in its own finally block
	 * and then calls signalWaitObject.
	 */
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private Timer mConnectToTimer = null;
	/**
	 * Set by each _connectTo call; while true, isCurrentConnectionBlacklisted always reports
	 * false.
	 */
	private boolean mBypassBlacklist = false;
	private HotspotBlacklist mBlacklist = null;
	private HotspotDB mHotspotDB = null;
	private boolean mManualConnect = false;
	private boolean mPassiveMode = false;

	private NotificationManager notificationMgr = null;
	/**
	 * Set just before stopSelf when no Wi-Fi manager can be selected.
	 */
	private boolean stopFlag = false;

	// Keep track of the last notification displayed by HotspotService. Used to
	// display the top icon if it has been cleared.
	private static Notification lastDisplayedNotification = null;

	private class SecurityUnknownException extends Exception {
		static final long serialVersionUID = 1L;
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

		if (android.os.Build.VERSION.SDK_INT >= 15) {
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
		notificationMgr.notify(102, n);
		Hotspot.hotspotLog("HotspotService", "Did notificationMgr.notify()");
	}

	protected void hideTCNotification() {
		notificationMgr.cancel(102);

	}

	protected void hidePostLoginNotification() {
		notificationMgr.cancel(101);
	}

	/**
	 * Cancels notification 100 in either case; passing true also drops the saved notification, so
	 * a later showNotification posts nothing.
	 */
	public void hideNotification(boolean resetLast) {
		if (resetLast)
			lastDisplayedNotification = null;
		notificationMgr.cancel(100);
	}

	/**
	 * Posts the saved notification again under id 100, for example after the user cleared the
	 * status bar icon.
	 */
	public void showNotification() {
		if (lastDisplayedNotification != null) {
			notificationMgr.notify(100, lastDisplayedNotification);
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
			ssid = mWifiInfo.getSSID();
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
						handleHotspotState(1, i);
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
}
