/*
 * Stand-in for the native hotspot engine that HotspotService wraps. The real engine is outside
 * code that can't be had here. This one holds only the members the app calls: its licence check
 * always refuses, its settings come from stubs/hotspot.properties, its login, logout and alive
 * checks probe the back-end stub (stubs/host/com/ixvirio/stubs/BackendStub.java) and send the
 * engine's broadcasts, and its account, credential, registration, terms, message and report calls
 * are plain requests to that stub.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.UUID;

public class Hotspot {

    /** One network of the auto-connect list. */
    public static class WiFiNetwork {
        public String ssid;
        public String bssid;
        public int status;
        public int secure;
        public int providerId;

        @Override
        public String toString() {
            return "WiFiNetwork[" + ssid + "/" + bssid + " status=" + status + " secure=" + secure
                    + " provider=" + providerId + "]";
        }
    }

    private static String sLogName = "hotspot";
    private static Properties sSettings = null;

    private final Context mContext;
    private boolean mLogoutEnabled = true;
    private boolean mLoggedIn = false;
    private double mPingAvg = 0;
    private double mPingStddev = 0;
    private int mPingNpings = 0;
    private int mPingNsuccess = 0;

    public Hotspot(Context context, String licence) {
        if (!licenceAccepted(licence)) {
            throw new IllegalStateException("licence refused");
        }
        mContext = context.getApplicationContext();
    }

    /** The stand-in has no licence server: every licence is refused. */
    private static boolean licenceAccepted(String licence) {
        return false;
    }

    public static void hotspotLog(String tag, String msg) {
        Log.d(sLogName, tag + ": " + msg);
    }

    public static void nativeHotspotSetLogFileName(String name) {
        sLogName = name;
    }

    private static synchronized String setting(String key) {
        if (sSettings == null) {
            sSettings = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("hotspot.settings",
                    "stubs/hotspot.properties"))) {
                sSettings.load(in);
            } catch (Exception e) {
                hotspotLog("Hotspot", "no settings file: " + e);
            }
        }
        return sSettings.getProperty(key, "0");
    }

    private static int intSetting(String key) {
        return Integer.parseInt(setting(key));
    }

    private static double doubleSetting(String key) {
        return Double.parseDouble(setting(key));
    }

    public int hotspotGetRSSiMin() { return intSetting("rssi-min"); }
    public int hotspotGetRSSiMax() { return intSetting("rssi-max"); }
    public int hotspotGetRSSiLimitPercent() { return intSetting("rssi-limit-percent"); }
    public int hotspotGetWifiOnlyRetryInitial() { return intSetting("wifi-only-retry-initial"); }
    public int hotspotGetWifiOnlyRetryMultiplier() { return intSetting("wifi-only-retry-multiplier"); }
    public int hotspotGetWifiOnlyRetryMaximum() { return intSetting("wifi-only-retry-maximum"); }
    public int hotspotGetOffloadRetryInitial() { return intSetting("offload-retry-initial"); }
    public int hotspotGetOffloadRetryMultiplier() { return intSetting("offload-retry-multiplier"); }
    public int hotspotGetOffloadRetryMaximum() { return intSetting("offload-retry-maximum"); }
    public int hotspotGetScanListAgingValidLimit() { return intSetting("scan-list-aging-valid-limit"); }
    public int hotspotGetScanListAgingMissedLimit() { return intSetting("scan-list-aging-missed-limit"); }
    public int hotspotGetOftSeenMinUniqueDays() { return intSetting("oft-seen-min-unique-days"); }
    public int hotspotGetOftSeenDaysLimit() { return intSetting("oft-seen-days-limit"); }
    public int hotspotGetOftSeenMaxNoticeFrequency() { return intSetting("oft-seen-max-notice-frequency"); }
    public int hotspotGetOftSeenMaxNoticeTimes() { return intSetting("oft-seen-max-notice-times"); }
    public int hotspotGetOftSeenMaxIngnoreUnseen() { return intSetting("oft-seen-max-ignore-unseen"); }
    public int hotspotGetOftSeenMaxNoConnect() { return intSetting("oft-seen-max-no-connect"); }
    public int hotspotGetGpsTimeout() { return intSetting("gps-timeout"); }
    public int hotspotGetGpsMinAccuracy() { return intSetting("gps-min-accuracy"); }
    public int hotspotGetQosPingBurst() { return intSetting("qos-ping-burst"); }
    public double hotspotGetQosPingWeight() { return doubleSetting("qos-ping-weight"); }
    public int hotspotGetQosLinkMax() { return intSetting("qos-link-max"); }
    public double hotspotGetQosLinkWeight() { return doubleSetting("qos-link-weight"); }
    public double hotspotGetQosThreshold() { return doubleSetting("qos-threshold"); }
    public int hotspotGetQosMaxFailures() { return intSetting("qos-max-failures"); }
    public String hotspotGetUserAgent() { return setting("user-agent"); }
    public String hotspotGetSig() { return setting("signature"); }
    public String hotspotVersion() { return setting("version"); }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
    }

    public String hotspotUuid() {
        String uuid = prefs().getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs().edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /** One request to the engine's part of the back-end stub; null when it fails. */
    private String call(String op, Object... params) {
        StringBuilder url = new StringBuilder("https://")
                .append(mContext.getString(R.string.wsapi_domain)).append("/engine/").append(op)
                .append("?uuid=").append(hotspotUuid());
        try {
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    url.append('&').append(params[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", hotspotGetUserAgent());
            conn.setRequestProperty("X-DS-SIGNATURE", hotspotGetSig());
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            hotspotLog("Hotspot", op + " failed: " + e);
            return null;
        }
    }

    private boolean ok(String op, Object... params) {
        return "ok".equals(call(op, params));
    }

    private void broadcast(String action, String ssid, String bssid) {
        Intent i = new Intent("com.ixvirio.hotspot." + action);
        i.setPackage(mContext.getPackageName());
        i.putExtra("ssid", ssid);
        i.putExtra("bssid", bssid);
        mContext.sendBroadcast(i);
    }

    private static String hexSsid(WifiInfo info) {
        return (info == null || info.getSSID() == null) ? null : HotspotUtil.hexString(info.getSSID());
    }

    private static String plainBssid(WifiInfo info) {
        return (info == null || info.getBSSID() == null) ? null : info.getBSSID().replace(":", "");
    }

    /** Logs in at the connected network; on a dead link the login fails. */
    public void hotspotLogin(WifiInfo info) {
        final boolean connected = HotspotUtil.isWifiConnected(mContext, info);
        final String ssid = connected ? hexSsid(info) : null;
        final String bssid = connected ? plainBssid(info) : null;
        new Thread(new Runnable() {
            public void run() {
                broadcast("LOGIN_STARTED", ssid, bssid);
                String result = connected ? call("login", "ssid", ssid, "bssid", bssid) : null;
                mLoggedIn = "success".equals(result) || "none".equals(result);
                if ("success".equals(result)) {
                    broadcast("LOGIN_SUCCESSFUL", ssid, bssid);
                } else if ("none".equals(result)) {
                    broadcast("LOGIN_NONE_REQUIRED", ssid, bssid);
                } else if ("noaccount".equals(result)) {
                    broadcast("LOGIN_NO_ACCOUNT", ssid, bssid);
                } else if ("tc".equals(result)) {
                    broadcast("LOGIN_NEED_TC_ACCEPT", ssid, bssid);
                } else {
                    broadcast("LOGIN_FAILED", ssid, bssid);
                }
            }
        }).start();
    }

    public void hotspotLogout(WifiInfo info) {
        final String ssid = hexSsid(info);
        final String bssid = plainBssid(info);
        new Thread(new Runnable() {
            public void run() {
                broadcast("LOGOUT_STARTED", ssid, bssid);
                if (ok("logout", "ssid", ssid, "bssid", bssid)) {
                    mLoggedIn = false;
                    broadcast("LOGOUT_COMPLETED", ssid, bssid);
                } else {
                    broadcast("LOGOUT_FAILED", ssid, bssid);
                }
            }
        }).start();
    }

    public Thread hotspotTestNetwork(Context context) {
        final WifiInfo info = ((android.net.wifi.WifiManager) context
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        Thread t = new Thread(new Runnable() {
            public void run() {
                String ssid = HotspotUtil.isWifiConnected(mContext, info) ? hexSsid(info) : null;
                String bssid = ssid != null ? plainBssid(info) : null;
                broadcast("ALIVE_STARTED", ssid, bssid);
                broadcast(ok("alive", "ssid", ssid, "bssid", bssid) ? "ALIVE" : "NOT_ALIVE", ssid, bssid);
            }
        });
        t.start();
        return t;
    }

    public boolean hotspotCanLogout() { return mLogoutEnabled && mLoggedIn; }
    public void hotspotEnableLogout() { mLogoutEnabled = true; }
    public void hotspotDisableLogout() { mLogoutEnabled = false; }

    /** TCP connects to the echo server: the figures of the last burst are kept. */
    public double hotspotPingTest(String ip, int burst, int intervalSeconds, double weight) {
        double sum = 0;
        double sumSquares = 0;
        int success = 0;
        for (int i = 0; i < burst; i++) {
            long start = System.nanoTime();
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, 443), 2000);
                double ms = (System.nanoTime() - start) / 1e6;
                sum += ms;
                sumSquares += ms * ms;
                success++;
            } catch (Exception e) {
                hotspotLog("Hotspot", "ping failed: " + e);
            }
        }
        mPingNpings = burst;
        mPingNsuccess = success;
        mPingAvg = success > 0 ? sum / success : 0;
        mPingStddev = success > 0 ? Math.sqrt(Math.max(0, sumSquares / success - mPingAvg * mPingAvg)) : 0;
        return burst > 0 ? weight * success / burst * 100 / (100 + mPingAvg) : 0;
    }

    public double hotspotGetPingAvg() { return mPingAvg; }
    public double hotspotGetPingStddev() { return mPingStddev; }
    public int hotspotGetPingNpings() { return mPingNpings; }
    public int hotspotGetPingNsuccess() { return mPingNsuccess; }

    public double hotspotGetQosLinkScore(int linkSpeed, int linkMax, double linkWeight) {
        return linkMax > 0 ? linkWeight * Math.min(linkSpeed, linkMax) / linkMax : 0;
    }

    public double hotspotGetQosScore(double pingScore, double pingWeight, int linkSpeed, int linkMax,
            double linkWeight) {
        double weights = pingWeight + linkWeight;
        return weights > 0 ? (pingScore + hotspotGetQosLinkScore(linkSpeed, linkMax, linkWeight)) / weights : 0;
    }

    public void hotspotQoSReport(Context context, String report) { call("qos", "report", report); }

    public void hotspotLocationUpdate(double latitude, double longitude, double altitude, float accuracy,
            String scanlist, SSID ssid, String bssid) {
        call("location", "lat", latitude, "lon", longitude, "alt", altitude, "acc", accuracy,
                "list", scanlist, "ssid", ssid == null ? "" : ssid.getString(), "bssid", bssid == null ? "" : bssid);
    }

    public String hotspotGetTC(byte[] ssid, String bssid) {
        return call("tc", "ssid", HotspotUtil.hexString(new String(ssid)), "bssid", bssid);
    }

    public boolean hotspotAcceptTC(byte[] ssid, String bssid) {
        return ok("accepttc", "ssid", HotspotUtil.hexString(new String(ssid)), "bssid", bssid);
    }

    public String hotspotGetPostLoginMessage(byte[] ssid, String bssid) {
        return call("postlogin", "ssid", HotspotUtil.hexString(new String(ssid)), "bssid", bssid);
    }

    public String hotspotHotspotMessage() { return call("message"); }
    public boolean hotspotMapIsBroken() { return "true".equals(call("mapbroken")); }
    public void hotspotConfigUpdate() { call("config"); }
    public void hotspotSetRegistration(int state) { call("registration", "state", state); }

    /** Registers the device; the answer comes back as the REGISTRATION_CHANGE broadcast. */
    public void hotspotRegister(final int attempt) {
        new Thread(new Runnable() {
            public void run() {
                String registered = call("register", "state", attempt);
                Intent i = new Intent("com.ixvirio.hotspot.REGISTRATION_CHANGE");
                i.setPackage(mContext.getPackageName());
                i.putExtra("registered", registered == null ? "unknown" : registered);
                mContext.sendBroadcast(i);
            }
        }).start();
    }

    public void hotspotReRegisterDevice() { hotspotRegister(153); }

    public int hotspotAccountExists(String key, String secret) {
        String answer = call("account/exists", "key", key, "secret", secret);
        return answer == null ? -1 : Integer.parseInt(answer.trim());
    }

    public boolean hotspotAccountCreate(String key, String secret, boolean opt) {
        return ok("account/create", "key", key, "secret", secret, "opt", opt);
    }

    public boolean hotspotAccountAddDevice() { return ok("account/adddevice"); }
    public boolean hotspotAccountEdit(int opt) { return ok("account/edit", "opt", opt); }

    public boolean hotspotCredentialAdd(int cpid, String key, String secret) {
        return ok("credential/add", "cpid", cpid, "key", key, "secret", secret);
    }

    public boolean hotspotCredentialEdit(int cpid, String key, String secret) {
        return ok("credential/edit", "cpid", cpid, "key", key, "secret", secret);
    }

    public boolean hotspotCredentialDelete(int cpid) { return ok("credential/delete", "cpid", cpid); }

    public boolean hotspotEasywifiNetworkIsEnabled() { return prefs().getBoolean("easywifi-enabled", false); }

    public boolean hotspotEasywifiNetworkEnable(int cpid, boolean journal) {
        boolean done = ok("easywifi/enable", "cpid", cpid, "journal", journal);
        if (done) {
            hotspotEasywifiNetworkEnableLocally();
        }
        return done;
    }

    public void hotspotEasywifiNetworkEnableLocally() {
        prefs().edit().putBoolean("easywifi-enabled", true).commit();
    }

    public void hotspotEasywifiNetworkDisable() {
        call("easywifi/disable");
        prefs().edit().putBoolean("easywifi-enabled", false).commit();
    }

    public boolean hotspotCommunityMessageIsEnabled() { return prefs().getBoolean("community-messages", false); }

    public boolean hotspotCommunityMessageEnable() {
        return ok("community/enable") && prefs().edit().putBoolean("community-messages", true).commit();
    }

    public boolean hotspotCommunityMessageDisable() {
        return ok("community/disable") && prefs().edit().putBoolean("community-messages", false).commit();
    }
}
