package com.ixvirio.hotspot;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HotspotService is the long-running (background) service that handles auto-connect,
 * sign-up and network management for hotspots.
 */
public class HotspotService extends Service {
    
    static Context mContext = null;

	private static String mCurrentSsid = null;
	private static String mCurrentBssid = null;
	private static List<Hotspot.WiFiNetwork> mNetworkList = null;
	private static boolean mDoAutoConnect = false;
	private static boolean mAutoConnectRunning = false;
	private static Hotspot.WiFiNetwork mCurrentAutoConnectNetwork = null;
    private static Object mAutoConnectWaitObj = new Object();
    private static String mTCSsid = null;
    private static String mTCBssid = null;
    private static Bundle mTCBundle = null;
    private static int mCurrentStatus = -1;

    private int EWFN_CPID;
    private Hotspot mHotspot = null;
    private boolean mNetworkState = false;
    private WiFiManager mWm = null;
    private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
    private boolean mBypassBlacklist = false;
    private HotspotBlacklist mBlacklist = null;
    private HotspotConnectivityStateStore mConnStore = null;
    private HotspotDB mHotspotDB = null;
    private boolean mManualConnect = false;
    private boolean mNewAutoConnectScanListRequested = false;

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
        int netListSize = mNetworkList.size();
        for (int i = 0; i < netListSize; i++) {
            
            Hotspot.WiFiNetwork net = mNetworkList.get(i);
            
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
                    handleHotspotState( 1, intent );
                } else {
                    Hotspot.hotspotLog("HotspotService", "_connectTo(" + net.ssid + ", " + net.bssid + ", false)");
                    _connectTo(net.ssid, net.bssid, false);
                    Hotspot.hotspotLog("HotspotService", "AC before conn " + mNetworkState);
                    try {
                        synchronized (mAutoConnectWaitObj) {
                            Hotspot.hotspotLog("HotspotService", "during wait " + mNetworkState);
                            mAutoConnectWaitObj.wait(10000);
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
                                mAutoConnectWaitObj.wait(30 * 1000);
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
                        handleHotspotState( 1, intent );
                        addToBlacklist(net.ssid, net.bssid);
                    }
                    
                    if (mCurrentStatus == 1) {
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
                    Intent i = new Intent( "com.ixvirio.hotspot.HOTSPOT_STATUS" );
                    i.putExtra( "status", mCurrentStatus );
                    i.putExtra( "autoconnect-done", true );
                    Hotspot.hotspotLog("HotspotService", "Added autoconnect-done=" + true);
                    i.putExtra( "manualconnect", mManualConnect );
                    Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + mManualConnect);
                    sendStickyBroadcast(i);
                } catch (Throwable t) {
                    Hotspot.hotspotLog("HotspotService", "Throwable in start auto-connect thread: " + t.toString());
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
        
        sendBroadcast( new Intent( "com.ixvirio.hotspot.SCANLIST_CHANGED" ) );
        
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
            deleteFromBlacklist(ssid, null);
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
	private boolean mRegistrationResultPending = false;
	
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
                            SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
                            SharedPreferences.Editor spe = sp.edit();
                            spe.putString("phonenumber", pn);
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
    
}
