/*
 * The screens' handle on HotspotService: binds to it, calls back once connected, hands each call
 * on to the service's binder and unbinds on close().
 */
package com.ixvirio.hotspot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class EasyWiFiManager {
    private final Context mContext;
    private final EasyWiFiManagerCallbacks mCallbacks;
    /**
     * Holds null until the binding is made and again after a disconnect or close(). It is
     * volatile, so a write from the connection callbacks is seen by callers on other threads.
     */
    private volatile IHotspotService mService = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface returns null for a null binder. In that case serviceConnected is not
            // called and calls keep returning their defaults.
            mService = IHotspotService.Stub.asInterface(binder);
            if (mService != null) {
                mCallbacks.serviceConnected();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            // The system calls this when the service's process goes away; the binding remains, so
            // the service may connect again later.
            mCallbacks.serviceDisconnected();
        }
    };

    public EasyWiFiManager(Context context, EasyWiFiManagerCallbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), HotspotService.class.getName());
        // Binding starts in the constructor with BIND_AUTO_CREATE, so the service is created if
        // needed. Calls made before serviceConnected get null, false or do nothing.
        context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void close() {
        // The handle is cleared before unbinding so later calls fall back to their defaults.
        // unbindService throws IllegalArgumentException for a connection that is no longer bound,
        // so close() is meant to be called once.
        mService = null;
        mContext.unbindService(mConnection);
    }

    public String uuid() {
        // Every call below follows this pattern: null, false or no action while there is no
        // service, so false can mean either "not connected" or "refused".
        return mService == null ? null : mService.uuid();
    }

    public String version() {
        return mService == null ? null : mService.version();
    }

    public void login() {
        if (mService != null) {
            mService.login();
        }
    }

    public boolean acceptTC(String ssid, String bssid) {
        return mService != null && mService.acceptTC(ssid, bssid);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> credentialList() {
        return mService == null ? null : mService.credentialList();
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> providerList(String query) {
        return mService == null ? null : mService.providerList(query);
    }

    public boolean credentialAdd(int cpid, String key, String secret) {
        return mService != null && mService.credentialAdd(cpid, key, secret);
    }

    public boolean credentialEdit(int cpid, String key, String secret) {
        return mService != null && mService.credentialEdit(cpid, key, secret);
    }

    public boolean credentialDelete(int cpid) {
        return mService != null && mService.credentialDelete(cpid);
    }

    public boolean getEasyWiFiNetworkEnabled() {
        return mService != null && mService.getEasyWiFiNetworkEnabled();
    }

    public boolean setEasyWiFiNetworkEnabled(boolean enabled, boolean journal) {
        return mService != null && mService.setEasyWiFiNetworkEnabled(enabled, journal);
    }

    public void hideServiceNotification() {
        if (mService != null) {
            mService.hideServiceNotification();
        }
    }

    public void showServiceNotification() {
        if (mService != null) {
            mService.showServiceNotification();
        }
    }
}
