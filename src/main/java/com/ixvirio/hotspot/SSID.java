/*
 * A network name in the forms the app uses: built from a scan's raw bytes, from the hex form in
 * which SSIDs travel, or from a connection. getString() is the hex form, getBssid() the BSSID
 * without colons, toString() the readable name (without the quotes WifiInfo puts around it).
 */
package com.ixvirio.hotspot;

import android.net.wifi.WifiInfo;

import java.nio.charset.StandardCharsets;

public class SSID {
    private final String name;
    private String bssid = null;

    public SSID(byte[] raw) {
        name = HotspotUtil.unquote(new String(raw, StandardCharsets.UTF_8));
    }

    public SSID(String hex) {
        name = HotspotUtil.unhexString(hex);
    }

    public SSID(WifiInfo info) {
        name = HotspotUtil.unquote(info.getSSID());
        if (info.getBSSID() != null) {
            bssid = info.getBSSID().replace(":", "");
        }
    }

    public String getString() {
        return HotspotUtil.hexString(name);
    }

    public String getBssid() {
        return bssid;
    }

    @Override
    public String toString() {
        return name;
    }
}
