package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service driving the Wi-Fi hotspot login state machine.
 *
 * Login results reported by the native library arrive in handleHotspotState(),
 * which updates notifications, the blacklist and the broadcast status.
 */
public class HotspotService extends Service {
    /** Service context */
    static Context mContext = null;
    /** Scan results */
    private static ScanList mScanList = new ScanList();
    /** Names of current hotspot connection */
    private static String mCurrentSsid = null;
    private static String mCurrentBssid = null;
    /** Network to use for reporting current location */
    private static String mLocationBssid = null;
    /** Signals that auto-connect run is in progress */
    private static boolean mAutoConnectRunning = false;
    /** Current auto-connect network so login status can update it */
    private static Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;
    /** Wait object notified on each status change during auto-connect */
    private static Object mAutoConnectWaitObj = new Object();

    /** Current network/bssid of ssid being logged in for T&C */
    private static String mTCSsid = null;
    private static String mTCBssid = null;
    /** Bundle with T&C message and URL */
    private static Bundle mTCBundle = null;
    /** Scan strike count for the pending T&C network */
    private static int mTCScanStrikes = 0;
    /** Passive mode report in progress */
    private static boolean doingPassiveModeReport = false;

    private static int mQosFailures = 0;

    /** Periodic alive check in progress */
    private static boolean doingPeriodicAliveCheck = false;

    /** Last status broadcast */
    static private int mCurrentStatus = -1;
    /** RSSI range used for the scan level threshold */
    static private int mRssiMin = 1;
    static private int mRssiMax = 1;

    /** copy of native instance for runtime reference to native functions */
    private Hotspot mHotspot = null;
    /** access to wifi manager helper */
    private WiFiManager mWm = null;
    /** access to location manager helper */
    private LocationManager mLm = null;
    /** Timer object for location report timeout */
    private Timer mLocTimer = null;

    /** Tracks if a recent disconnect occurred, so we can avoid blacklisting */
    private boolean mDisconnectOccurred = false;
    /** Tracks number of threads that need to complete before we can release wakelock */
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    /** Bypass blacklisting operation */
    private boolean mBypassBlacklist = false;
    /** The storage of seen networks */
    private HotspotOftSeenStore mOftSeenStore = null;
    /** Last login was manual UI-driven vs. automated */
    private boolean mManualConnect = false;
    /** Running in passive monitor mode */
    private boolean mPassiveMode = false;
    /** Retry login once */
    private boolean mRetryLogin = false;
    /** Wi-Fi lock released once login ends */
    private WifiManager.WifiLock mWifiLock = null;
    /** Start timestamp for an alive check request */
    private long mAliveCheckStart = 0;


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
        if (!getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getBoolean("report-locations", true)) return;

        if (mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, mLocListener, this.getMainLooper());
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
        int status = -1;
        boolean workCompleted = false;
        // the connection timer is no longer needed
        cancelConnectionTimer();

        String ssid = intent.getStringExtra("ssid");
        String bssid = intent.getStringExtra("bssid");
        long aliveCheckLatency = -1;

        switch (state) {
            case 0:
                // logging in
                if (!isInScanList(bssid)) mScanList.updatePendingResult(bssid);
                setCurrentQosScore(mContext, 0);
                if (mAutoConnectRunning) Hotspot.hotspotLog("HotspotService", "AC login started - notify");
                status = 0;
                if (ssid != null && !isInPermanentBlacklist(ssid) && !doingPeriodicAliveCheck) postNotification(this.getString(R.string.wifi_logging_in) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);
                mDisconnectOccurred = false;
                break;
            case 1: {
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
                status = 3;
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
            case 2:
                // no account for this network
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
                if (mCurrentAutoConnectNetwork != null) mCurrentAutoConnectNetwork.status = 2;
                status = 2;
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
            case 3:
            case 4:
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
                status = 1;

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
                updatePassiveModeReportTime(HotspotUtil.timeNow() + 86400000L);
                Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");
                doDbUpdateCheck();
                setProfileUpdate();

                workCompleted = true;
                break;
            case 5:
                // logout failed
                status = 3;
                postNotification(this.getString(R.string.wifi_logout_failed ) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_online, 2);
                workCompleted = true;
                break;
            case 6:
                // logging out
                status = 4;
                postNotification(this.getString(R.string.wifi_logging_out ) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 0);

                mCurrentSsid = null;
                mCurrentBssid = null;
                mQosFailures = 0;
                break;
            case 7:
                // logged out
                status = 5;
                postNotification(this.getString(R.string.wifi_logged_out ) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_updating, 1);
                workCompleted = true;
                break;
            case 8:
                // network is alive
                if (selectWiFiManager()) {
                    WifiInfo wi = mWm.getConnectionInfo();
                    if (HotspotUtil.isWifiConnected(mContext, wi)) {
                        status = 1;
                        aliveCheckLatency = HotspotUtil.timeNow() - mAliveCheckStart;

                        doQoSCheck(ssid, bssid);
                    } else {
                        status = 7;
                    }

                    doDbUpdateCheck();

                    if (isCurrentConnectionBlacklisted()) {
                        Hotspot.hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                        deleteFromBlacklist(new SSID(wi).getString(), null);
                    }

                    if (ssid != null && (status == 1) && getGlobalTCAccepted()
                        && !mPassiveMode && mHotspot.hotspotEasywifiNetworkIsEnabled()
                        && autoConnectEnabled())
                        postNotification(this.getString(R.string.wifi_logged_in) + " " + HotspotUtil.unhexString(ssid), R.drawable.status_online, 2);

                    updatePassiveModeReportTime(HotspotUtil.timeNow() + 86400000L);
                    Hotspot.hotspotLog("HotspotService", "Passive mode: report success, set delay to 86400000");

                    workCompleted = true;
                }
                break;
            case 9:
                // network is not alive
                status = 3;

                if (isCurrentConnectionBlacklisted() && !isInLoginFailList(ssid,bssid)) {
                    Hotspot.hotspotLog("HotspotService", "Network is not alive - reapply blacklist");
                    reapplyBlacklist();
                }
                if (!mDisconnectOccurred && HotspotUtil.isWifiConnected(mContext, null) && !mBypassBlacklist) addToBlacklist(ssid, bssid);
                if (!doingPassiveModeReport) postNotification(this.getString(R.string.wifi_limited_connectivity), R.drawable.status_offline, 0);

                updatePassiveModeReportTime(HotspotUtil.timeNow() + 300000L);
                Hotspot.hotspotLog("HotspotService", "Passive mode: report failure, set delay to 300000");

                workCompleted = true;
                break;
            case 10:
                if (ssid != null && bssid != null) {
                    // put this ap in pending state when it is not in the active scan list
                    if (!isInScanList(bssid)) mScanList.updatePendingResult(bssid);
                }
                status = 8;
                break;
            case 11:
                if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();

                Hotspot.hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");
                status = 3;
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
                status = -1;
        }

        // check auto-signup when connected or disconnected
        if ((status == 1) || (status == 7)) {
            checkAutoSignup();
        }

        if (state == 4 || state == 3 || state == 11 || state == 1) {
            doingPeriodicAliveCheck = false;
        }
        if (state == 8 || state == 9) {
            doingPassiveModeReport = false;
        }

        mCurrentStatus = status;
        final Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
        i.putExtra("status", status);
        i.putExtra("manualconnect", mManualConnect);
        i.putExtra("passive", mPassiveMode);
        if (aliveCheckLatency > -1) i.putExtra("alivelatency", aliveCheckLatency);

        Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
        if (status == 1) mOftSeenStore.setLastConnected(ssid, bssid);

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
}
