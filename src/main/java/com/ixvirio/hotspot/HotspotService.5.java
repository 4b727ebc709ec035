/*
 * Filters Wi-Fi scan results against a signal threshold learned from earlier scans, runs a state
 * machine that decides when to broadcast a notice about a secure network seen often, and sends
 * location reports that pair a GPS fix with the visible access points. Raw results first pass
 * through the aged scan list in mScanList and then the RSSI filter. The filtered list feeds both
 * the notification logic and the location report. Notification state lives in mOftSeenStore and is
 * announced by broadcast. Static fields keep the RSSI range, screen tracking and scan list across
 * calls.
 */
package com.ixvirio.hotspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotspotService extends Service {

    /**
     * Timer waiting on a location fix; buildLocationReport cancels it once a fix is accurate
     * enough and lowers mOutstandingThreads to match.
     */
    private Timer        mLocTimer    = null;
    /**
     * Most recent location fix; buildLocationReport reads its accuracy, coordinates and altitude.
     */
    private Location     lastFix      = null;
    /**
     * Time of the last location report sent, 0 until the first one; it limits how often reports go
     * out.
     */
    private long         lastUpdateTime = 0;
    
    /*
     * Range of Rssi values seen so far
     */
    private static int mRssiMin = 1, mRssiMax = 1;
    
    /**
     * Used to determine if screen was just turned on.
     */
    private static boolean isScreenOn = true;
    /**
     * Integer.MAX_VALUE means no catch-up is under way; a value from 0 up counts the scans skipped
     * since the screen came back on.
     */
    private static int justWokeUp = Integer.MAX_VALUE;
    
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
        float minLevel = (float)mRssiMin + ((float)(mRssiMax - mRssiMin)*((float)limitPercent/100));        
        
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
            	// Only entries at or above the threshold go into the returned list.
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

        // Learning hotspots are checked only when getNonLearning returns null.
        if ((oftSeenLearningHotspots != null) && (oftSeenOtherHotspots == null)) {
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
            // 172,800,000 ms.
            int parameterMultiplier = 1000 * 60 * 60 * 24;
            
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
                    Hotspot.hotspotLog("HotspotService", "X-HND-Ignoring "+oftSeenOtherHotspots[idx].ssid+"/"+oftSeenOtherHotspots[idx].bssid+" not seen since "+((timeNow-oftSeenOtherHotspots[idx].lastSeen)/(long)(1000*60*60*24))+" days");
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
                    Hotspot.hotspotLog("HotspotService", "X-HND-Ignoring "+oftSeenOtherHotspots[idx].ssid+"/"+oftSeenOtherHotspots[idx].bssid+" not connected since "+((timeNow-oftSeenOtherHotspots[idx].lastConnected)/(long)(1000*60*60*24))+" days");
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
        Intent intent = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
        intent.putExtra("cancelled", true);
        sendBroadcast(intent);
    }
    
    /**
     * Marks the hotspot pending before broadcasting, so later calls see a notice already up and
     * pick no other target.
     */
    private void sendOftSeenIntent(HotspotOftSeenStore.OftSeenHotspot oftSeenHotspot,long timeNow) {

        mOftSeenStore.setNotificationPending(oftSeenHotspot.ssid,oftSeenHotspot.bssid,true);
        
        Intent i = new Intent("com.ixvirio.hotspot.OFT_SEEN_HOTSPOT");
        i.putExtra("ssid",        oftSeenHotspot.ssid);
        i.putExtra("bssid",       oftSeenHotspot.bssid);
        
        Hotspot.hotspotLog("HotspotService",  "Sending Oft Seen broadcast for ssid="+oftSeenHotspot.ssid+" bssid="+oftSeenHotspot.bssid);
        sendBroadcast(i);
    }
    
    /**
     * Static, so the context is shared by every use of the class.
     */
    static Context mContext = null;
    private Hotspot             mHotspot     = null;
    private WiFiManager         mWm          = null;
    private LocationManager     mLm          = null;
    /**
     * Static, so aged scan entries persist across calls and survive the service object.
     */
    private static ScanList     mScanList    = new ScanList();
    private HotspotBlacklist    mBlacklist   = null;
    private HotspotOftSeenStore mOftSeenStore   = null;    
    
    /**
     * Counts live helper threads; cancelling the location timer lowers it by one.
     */
    private AtomicInteger       mOutstandingThreads = new AtomicInteger(0);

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

        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        // Reporting is on unless the preference has been set to false.
        if (!sp.getBoolean("report-locations", true)) {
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
}
