/*
 * Static helpers shared by the service and the screens: carrier and blacklist checks from
 * resources, the hex form in which SSIDs travel, scan capabilities, Wi-Fi, airplane and screen
 * state, configured-network entries, and small conversions.
 */
package com.ixvirio.hotspot;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public class HotspotUtil {

    /**
     * A blank resource gives an empty list rather than a one-element list holding "". Items are
     * split on commas with any surrounding whitespace removed, so "a , b" gives [a, b].
     */
    private static List<String> listResource(Context c, int id) {
        String list = c.getString(id).trim();
        return list.isEmpty() ? Arrays.<String>asList() : Arrays.asList(list.split("\\s*,\\s*"));
    }

    /** An empty allowed_carrier_codes list allows every carrier. */
    public static boolean isCarrierAllowed(Context c) {
        List<String> allowed = listResource(c, R.string.allowed_carrier_codes);
        if (allowed.isEmpty()) {
            return true;
        }
        // With a non-empty list, a ClassNotFoundException while reading the carrier code counts as
        // not allowed.
        try {
            return allowed.contains(new TelephonyManager(c).getCarrierCode());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static long timeNow() {
        return System.currentTimeMillis();
    }

    /** A name without the quotes that WifiInfo.getSSID() puts around it. */
    static String unquote(String name) {
        // The length check keeps a lone quote character from being cut to an invalid range. For
        // example, "\"Cafe\"" becomes Cafe.
        if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    public static String hexString(String s) {
        StringBuilder hex = new StringBuilder();
        // s must not be null. The quotes are stripped first, so "\"AB\"" and "AB" both give
        // "4142". The & 0xff keeps bytes above 0x7f to two digits, so byte -1 gives "ff".
        for (byte b : unquote(s).getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String unhexString(String hex) {
        // Null, odd-length or non-hex input comes back unchanged. An empty string decodes to "".
        // "4142" decodes to "AB".
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            return hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean hasSecureCapabilities(String capabilities) {
        // A null or empty capabilities string counts as open. Any of the four markers anywhere in
        // the string counts as secure.
        return capabilities != null && (capabilities.contains("WEP") || capabilities.contains("WPA")
                || capabilities.contains("RSN") || capabilities.contains("EAP"));
    }

    public static boolean hasEnterpriseSecureCapabilities(String capabilities) {
        return capabilities != null && capabilities.contains("EAP");
    }

    private static WifiManager wifi(Context c) {
        return (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
    }

    /** Whether the given connection, or the current one when it is null, is up. */
    public static boolean isWifiConnected(Context c, WifiInfo info) {
        if (info == null) {
            info = wifi(c).getConnectionInfo();
        }
        // Wi-Fi counts as connected only when association has completed and a BSSID is known.
        return info != null && info.getSupplicantState() == SupplicantState.COMPLETED
                && info.getBSSID() != null;
    }

    public static boolean isStaticallyBlacklisted(Context c, String name) {
        // The match is exact and case-sensitive.
        return listResource(c, R.string.statically_blacklisted_ssids).contains(name);
    }

    private static WifiConfiguration configured(Context c, String hexSsid) {
        List<WifiConfiguration> nets = wifi(c).getConfiguredNetworks();
        if (nets != null) {
            for (WifiConfiguration cfg : nets) {
                // Both sides are compared in hex form, so a quoted configured SSID matches the hex
                // SSID the app passes around. The first match wins.
                if (cfg != null && cfg.SSID != null && hexString(cfg.SSID).equals(hexSsid)) {
                    return cfg;
                }
            }
        }
        return null;
    }

    public static boolean isNetworkDisabled(Context c, String hexSsid) {
        WifiConfiguration cfg = configured(c, hexSsid);
        // A name with no configured entry counts as not disabled.
        return cfg != null && cfg.status == WifiConfiguration.Status.DISABLED;
    }

    public static void enableNetworkEntry(Context c, String hexSsid) {
        WifiConfiguration cfg = configured(c, hexSsid);
        if (cfg != null) {
            // Passing false enables the entry without disabling the other configured networks.
            wifi(c).enableNetwork(cfg.networkId, false);
        }
    }

    /**
     * Adds a configured-network entry for a profile: WEP with its key, PSK (the hex form of the
     * passphrase, RSN when rsn is set) or open. Returns the network id, negative on failure.
     */
    public static int addNetworkEntry(Context c, ProfileXMLHandler.HotspotProfile prof, boolean connect) {
        WifiConfiguration cfg = new WifiConfiguration();
        cfg.SSID = "\"" + unhexString(prof.ssid) + "\"";
        // When a profile has both a WEP key and a PSK, the WEP key wins.
        if (prof.wepkey != null && prof.wepkey.length() > 0) {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            cfg.wepKeys[0] = "\"" + prof.wepkey + "\"";
            cfg.wepTxKeyIndex = 0;
        } else if (prof.psk != null && prof.psk.length() > 0) {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            cfg.allowedProtocols.set(prof.rsn ? WifiConfiguration.Protocol.RSN : WifiConfiguration.Protocol.WPA);
            cfg.preSharedKey = "\"" + unhexString(prof.psk) + "\"";
        } else {
            cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        WifiManager wm = wifi(c);
        // addNetwork returns a negative id on failure. Only a valid id is enabled and saved, and
        // connect=true also disables the other networks so this one is tried.
        int id = wm.addNetwork(cfg);
        if (id >= 0) {
            wm.enableNetwork(id, connect);
            wm.saveConfiguration();
        }
        return id;
    }

    public static boolean isAirplaneMode(Context c) {
        // A missing setting reads as 0, which means airplane mode is off.
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isScreenOn(Context c) {
        return ((PowerManager) c.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static String getIp(String host) {
        try {
            // Any lookup failure, such as an unknown host, returns null.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getWifiLinkSpeed(Context c) {
        WifiInfo info = wifi(c).getConnectionInfo();
        // Returns 0 when there is no connection info.
        return info == null ? 0 : info.getLinkSpeed();
    }

    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            // The result is the digest as 32 lowercase hex digits. A failure is rethrown as an
            // unchecked exception.
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void callWebViewOnPause(WebView view) {
        // Null-safe, so callers can pass a WebView that was never created.
        if (view != null) {
            view.onPause();
        }
    }

    public static void callWebViewOnResume(WebView view) {
        if (view != null) {
            view.onResume();
        }
    }
}
