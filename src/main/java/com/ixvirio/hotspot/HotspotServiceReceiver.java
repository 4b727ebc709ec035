/*
 * Hands the platform's broadcasts, and the app's own DO_* broadcasts that notifications and alarms
 * send, to HotspotService as the service intents that its onHandleIntent handles.
 */
package com.ixvirio.hotspot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

/**
 * Each recognised action sets a service action, and sometimes extras, on s and then falls through
 * to the start call at the end. DO_SCAN, DO_UPDATE and unknown actions return early and start
 * nothing.
 */
public class HotspotServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // s is built with no component; the service is found by its action plus the package set
        // just before startService.
        Intent s = new Intent();
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            s.setAction(HotspotService.SERVICE_SCAN_RESULTS);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            s.setAction(HotspotService.SERVICE_NETWORK_STATE);
            // The NetworkInfo is passed on under WifiManager's extra key. noConnectivity is false
            // when the broadcast lacks EXTRA_NO_CONNECTIVITY.
            s.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
            s.putExtra("noConnectivity", intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            s.setAction(HotspotService.SERVICE_WIFI_STATE);
            // A broadcast without the state extra is forwarded as WIFI_STATE_UNKNOWN.
            s.putExtra(WifiManager.EXTRA_WIFI_STATE,
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            s.setAction(HotspotService.SERVICE_BOOT_COMPLETED);
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            s.setAction(HotspotService.SERVICE_POWER_CONNECTED);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            s.setAction(HotspotService.SERVICE_USER_ACTIVITY);
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            s.setAction(HotspotService.SERVICE_SDCARD_PRESENT);
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            s.setAction(HotspotService.SERVICE_SDCARD_EJECTED);
        } else if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
            s.setAction(HotspotService.SERVICE_SDCARD_GONE);
        } else if (HotspotService.DO_LOGIN.equals(action)) {
            s.setAction(HotspotService.SERVICE_LOGIN);
            // manual_login is set only on logins that come from a DO_LOGIN broadcast.
            s.putExtra("manual_login", true);
        } else if (HotspotService.DO_LOGOUT.equals(action)) {
            s.setAction(HotspotService.SERVICE_LOGOUT);
        } else if (HotspotService.DO_REPORT_ALARM.equals(action)) {
            s.setAction(HotspotService.SERVICE_REPORT_ALARM_FIRED);
        } else if (HotspotService.DO_PERIODIC_ALIVE_CHECK.equals(action)) {
            s.setAction(HotspotService.SERVICE_ALIVE_CHECK_ALARM_FIRED);
        } else if (HotspotService.DO_EULA_NOTICE_CLEARED.equals(action)) {
            s.setAction(HotspotService.SERVICE_EULA_NOTICE_CLEARED);
        } else if (HotspotService.DO_OFT_SEEN_HOTSPOT_FLOW.equals(action)) {
            s.setAction(HotspotService.SERVICE_OFT_SEEN_HOTSPOT);
            // Every extra of the incoming broadcast is copied, so the service sees the same data
            // the sender attached.
            s.putExtras(intent);
        } else if (HotspotService.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED.equals(action)) {
            s.setAction(HotspotService.SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED);
        } else if (HotspotService.DO_SCAN.equals(action)) {
            ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
            // DO_SCAN only asks WifiManager for a scan. Its results arrive later as
            // SCAN_RESULTS_AVAILABLE_ACTION and reach the service through the first branch.
            return;
        } else if (HotspotService.DO_UPDATE.equals(action)) {
            // With no url extra, DO_UPDATE does nothing.
            String url = intent.getStringExtra("url");
            if (url != null) {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A receiver's context is not an activity, so the view activity must be started in
                // a new task.
                view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(view);
            }
            return;
        } else {
            // Any other action is ignored.
            return;
        }
        // Limiting the intent to this app's package lets an intent that names only an action
        // resolve to this app's service; recent Android versions reject such service intents
        // without it.
        s.setPackage(context.getPackageName());
        context.startService(s);
    }
}
