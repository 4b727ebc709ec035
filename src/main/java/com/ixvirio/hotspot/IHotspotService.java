/*
 * The binder interface of HotspotService. The app binds to its service within its own process, so
 * the stub is a local Binder and asInterface hands back the service's own object.
 */
package com.ixvirio.hotspot;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;
import java.util.Map;

/**
 * Callers use these methods as plain Java calls on the service object, with no marshalling. The
 * raw List and Map results carry no element types, so callers must cast them.
 */
public interface IHotspotService extends IInterface {
    String uuid();
    String version();
    boolean canLogout();
    void login();
    void testNetwork();
    void logout();
    int accountExists(String key, String secret);
    boolean accountAddDevice();
    boolean accountCreate(String key, String secret, boolean opt);
    boolean accountEdit(int opt);
    boolean credentialAdd(int cpid, String key, String secret);
    boolean credentialDelete(int cpid);
    boolean credentialEdit(int cpid, String key, String secret);
    List locationSearch(double latitude, double longitude, double latitudeLowerLeft, double longitudeLowerLeft, double latitudeUpperRight, double longitudeUpperRight, int serverScoreMin, int serverPageSize, int serverPageNumber, boolean extended, int displayWidthPixels, int displayHeightPixels, int clusterDistance);
    Map metaData(String bssid, int venueId);
    float metaDataUpload(String bssid, int venueId, String name, String location, int rating, List tags, String comment, String reportIssue, String reportMessage, int reportCommentId);
    String lastBroadcastIntentAction();
    String hotspotMessage();
    boolean getEasyWiFiNetworkEnabled();
    boolean setEasyWiFiNetworkEnabled(boolean enabled, boolean journal);
    boolean getCommunityMessageEnabled();
    boolean setCommunityMessageEnabled(boolean enabled);
    boolean registrationIsComplete();
    boolean mapIsBroken();
    List history();
    List credentialList();
    List providerList(String query);
    void hideServiceNotification();
    void showServiceNotification();
    void postServiceNotification(String msg, int icon, int action);
    void setLocationFix(Location location);
    void clearLocationFix();
    boolean isBlacklisted(String ssid, String bssid);
    void setRegistration(int state);
    void register(int currentState);
    List<Hotspot.WiFiNetwork> scanList(boolean includeSecure);
    void autoConnect(boolean clearList);
    boolean autoConnecting();
    void connectTo(String ssid, String bssid, boolean bypassBlacklist);
    void disableNetwork(String ssid, String bssid);
    String getTC(String ssid, String bssid);
    boolean acceptTC(String ssid, String bssid);
    void triggerWiFiScan();

    /**
     * Subclasses supply the method bodies. Building one registers it as its own local interface
     * under DESCRIPTOR.
     */
    abstract class Stub extends Binder implements IHotspotService {
        private static final String DESCRIPTOR = "com.ixvirio.hotspot.IHotspotService";

        public Stub() {
            // attachInterface is what makes queryLocalInterface on this binder return this object.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHotspotService asInterface(IBinder binder) {
            // A null binder gives null. A binder with no local interface under DESCRIPTOR also
            // gives null, because there is no remote proxy to fall back on.
            return binder == null ? null : (IHotspotService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }
    }
}
