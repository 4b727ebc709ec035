/*
 * Covers the usage screen's traffic table and its clear button, plus the help, home network,
 * hotspot terms and invalid carrier screens, each checked through what its view shows or the
 * intent it starts.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixvirio.hotspot.HotspotSessionReporter;
import com.ixvirio.hotspot.HotspotTCTextActivity;
import com.ixvirio.hotspot.ServiceTestBase;
import com.ixvirio.hotspot.TrafficStats;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTrafficStats;

public class OtherScreensTest extends ServiceTestBase {

    @Test
    public void usageScreenShowsTheCountedTrafficAndResetsIt() throws Exception {
        // Counters are sampled, raised, and counted again when the interface is removed. Wi-Fi
        // offloaded is total less mobile: sent (2150-1100)-(150-100)=1000, received
        // (9200-5200)-(200-200)=4000, together 5000; cellular is 50 sent and 0 received.
        ShadowTrafficStats.setMobileTxBytes(100);
        ShadowTrafficStats.setMobileRxBytes(200);
        ShadowTrafficStats.setTotalTxBytes(1100);
        ShadowTrafficStats.setTotalRxBytes(5200);
        TrafficStats.sample(app);
        ShadowTrafficStats.setMobileTxBytes(150);
        ShadowTrafficStats.setTotalTxBytes(2150);
        ShadowTrafficStats.setTotalRxBytes(9200);
        TrafficStats.interfaceRemoved(app);
        // One connection is made, then the session reporter's state is restored and set to no
        // connectivity, which the screen is expected to show as a single Wi-Fi session.
        connect("CafeNet", "00:11:22:33:44:55");
        HotspotSessionReporter.getInstance(app).restoreState();
        HotspotSessionReporter.getInstance(app).setStateNoConnectivity();

        HotspotUsageScreenActivity a = Robolectric.buildActivity(HotspotUsageScreenActivity.class).setup().get();
        String shown = shadowOf((WebView) a.findViewById(R.id.offload_webview)).getLastLoadData().data;
        assertTrue(shown, shown.contains("<th>Wi-Fi offloaded</th><td>1000</td><td>4000</td><td>5000</td>"));
        assertTrue(shown, shown.contains("<th>Cellular</th><td>50</td><td>0</td><td>50</td>"));
        assertTrue(shown, shown.contains("Wi-Fi sessions: 1"));

        // Clearing rewrites the page with every offloaded count and the session count at zero.
        a.findViewById(R.id.usage_screen_clear_button).performClick();
        shown = shadowOf((WebView) a.findViewById(R.id.offload_webview)).getLastLoadData().data;
        assertTrue(shown, shown.contains("<th>Wi-Fi offloaded</th><td>0</td><td>0</td><td>0</td>"));
        assertTrue(shown, shown.contains("Wi-Fi sessions: 0"));
    }

    @Test
    public void helpHomeNetworkTermsAndCarrierScreens() {
        HotspotHelpActivity help = Robolectric.buildActivity(HotspotHelpActivity.class).setup().get();
        assertEquals(help.getString(R.string.encoded_help_text),
                shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadData().data);

        HotspotHomeNetworkActivity home = Robolectric.buildActivity(HotspotHomeNetworkActivity.class).setup().get();
        home.findViewById(R.id.home_network_button).performClick();
        // The home network button asks for the system's Wi-Fi picker by its action and closes the
        // screen.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(home.isFinishing());

        HotspotTCTextActivity terms = Robolectric.buildActivity(HotspotTCTextActivity.class,
                new Intent().putExtra("url", "https://wsapi.ixvirio.com/terms")).setup().get();
        assertEquals("https://wsapi.ixvirio.com/terms",
                shadowOf((WebView) terms.findViewById(R.id.tc_webview)).getLastLoadedUrl());

        InvalidCarrierActivity carrier = Robolectric.buildActivity(InvalidCarrierActivity.class).setup().get();
        // The carrier message is the first child of the screen's content view.
        assertTrue(shadowOf(carrier).getContentView() != null);
        assertEquals(carrier.getString(R.string.invalid_carrier_msg), ((TextView) ((android.view.ViewGroup)
                shadowOf(carrier).getContentView()).getChildAt(0)).getText().toString());
    }
}
