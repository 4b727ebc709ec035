/*
 * The Wi-Fi manager that selectWiFiManager loads by the name in R.string.wifi_manager_class. It
 * hands the service's calls to the platform's WifiManager.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Every method except the constructor and terminate passes its call straight to the platform
 * manager held here and returns that manager's result unchanged.
 */
public class WiFiManager {
    /**
     * Looked up once in the constructor and cleared by terminate. After terminate, any other
     * method throws NullPointerException, so terminate must be the last call.
     */
    private WifiManager mWifiManager;

    public WiFiManager(Context context) {
        // The service is obtained from the application context, not from the context passed in.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        return mWifiManager.createWifiLock(lockType, tag);
    }

    public boolean startScan() {
        return mWifiManager.startScan();
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    public List<ScanResult> getScanResults() {
        return mWifiManager.getScanResults();
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return mWifiManager.getConfiguredNetworks();
    }

    /** Returns the network id on success, -1 on failure. */
    public int enableNetwork(int networkId, boolean disableOthers) {
        // Turns the platform's boolean into an id. For example, enableNetwork(5, true) returns 5
        // if the platform accepts it and -1 if not. A caller passing -1 gets -1 either way.
        return mWifiManager.enableNetwork(networkId, disableOthers) ? networkId : -1;
    }

    public boolean removeNetwork(int networkId) {
        return mWifiManager.removeNetwork(networkId);
    }

    public boolean disconnect() {
        return mWifiManager.disconnect();
    }

    public boolean reconnect() {
        return mWifiManager.reconnect();
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return mWifiManager.setWifiEnabled(enabled);
    }

    public void terminate() {
        // Only drops the reference. It does not disable Wi-Fi or release locks made through
        // createWifiLock.
        mWifiManager = null;
    }
}
