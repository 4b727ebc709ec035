/*
 * What an EasyWiFiManager tells its screen about the connection to HotspotService.
 */
package com.ixvirio.hotspot;

public interface EasyWiFiManagerCallbacks {
    void serviceConnected();

    void serviceDisconnected();
}
