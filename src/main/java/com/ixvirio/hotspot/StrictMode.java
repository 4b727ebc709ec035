/*
 * Finds the platform's StrictMode by reflection, where there is one, so that the service can relax
 * its thread policy for the network calls it makes.
 */
package com.ixvirio.hotspot;

public class StrictMode {
    private final Class<?> mStrictMode;

    public StrictMode() throws ClassNotFoundException {
        mStrictMode = Class.forName("android.os.StrictMode");
    }

    public void permitAll() {
        try {
            Class<?> policy = Class.forName("android.os.StrictMode$ThreadPolicy");
            Class<?> builder = Class.forName("android.os.StrictMode$ThreadPolicy$Builder");
            Object b = builder.getConstructor().newInstance();
            b = builder.getMethod("permitAll").invoke(b);
            mStrictMode.getMethod("setThreadPolicy", policy).invoke(null, builder.getMethod("build").invoke(b));
        } catch (Exception e) {
            Hotspot.hotspotLog("StrictMode", "permitAll: " + e);
        }
    }
}
