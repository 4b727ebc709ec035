/*
 * Checks the intro screens and the global terms screen: each reports itself to the service as
 * displayed when opened, and each continue button finishes its screen and starts the next, ending
 * at the global terms. Accepting or declining those terms stores 1 or -1 under global-tc-accepted.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.ixvirio.hotspot.HotspotDisplayGlobalTCActivity;
import com.ixvirio.hotspot.ServiceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class IntroAndTermsTest extends ServiceTestBase {

    /**
     * Takes the next service intent in start order; the default given to getBooleanExtra is the
     * opposite of the expected value, so a missing extra fails the check.
     */
    private void assertScreenState(Activity a, boolean displayed) {
        Intent s = reachingService(shadowOf(a).getNextStartedService());
        assertEquals("com.ixvirio.hotspot.HotspotService.EulaScreenState", s.getAction());
        assertEquals(displayed, s.getBooleanExtra("displayed", !displayed));
    }

    /**
     * Opens the screen, checks it reported itself displayed, presses the button and returns the
     * class name of the activity it started; the screen must be finishing.
     */
    private String clickThrough(Class<? extends Activity> screen, int button) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        assertScreenState(a, true);
        a.findViewById(button).performClick();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void introLeadsToTheGlobalTerms() {
        assertEquals(HotspotOffloaderLegendActivity.class.getName(), clickThrough(
                HotspotOffloaderDescriptionActivity.class, R.id.signup_registration_completed_continue_button));
        assertEquals(HotspotDisplayGlobalTCActivity.class.getName(), clickThrough(
                HotspotOffloaderLegendActivity.class, R.id.offload_legend_continue_button));
        assertEquals(HotspotDisplayGlobalTCActivity.class.getName(), clickThrough(
                HotspotSignupRegistrationCompleteActivity.class, R.id.signup_registration_completed_continue_button));
    }

    @Test
    public void leavingTheIntroTellsTheServiceTheScreenIsGone() {
        // After setup and pause two screen-state intents are queued in order: displayed true from
        // opening, then false from leaving.
        Activity a = Robolectric.buildActivity(HotspotOffloaderDescriptionActivity.class).setup().pause().get();
        assertScreenState(a, true);
        assertScreenState(a, false);
    }

    private HotspotDisplayGlobalTCActivity loadedTerms() throws Exception {
        HotspotDisplayGlobalTCActivity a = Robolectric.buildActivity(HotspotDisplayGlobalTCActivity.class).setup().get();
        assertScreenState(a, true);
        WebView wv = a.findViewById(R.id.eula_webview);
        Button accept = a.findViewById(R.id.eula_accept);
        assertFalse(accept.isEnabled());
        // The first finished page leads to a later load of global_tc_text; sleeping 700 ms and
        // running the main looper lets it happen. Only after the second finished page is the
        // accept button enabled.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "first part");
        Thread.sleep(700);
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.global_tc_text), shadowOf(wv).getLastLoadData().data);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "whole text");
        assertTrue(accept.isEnabled());
        return a;
    }

    @Test
    public void acceptingTheGlobalTermsStoresOneAndOpensSettings() throws Exception {
        HotspotDisplayGlobalTCActivity a = loadedTerms();
        a.findViewById(R.id.eula_accept).performClick();
        // Reading with a default of 0 makes an unset value fail both this check and the -1 check
        // below.
        assertEquals(1, prefs().getInt("global-tc-accepted", 0));
        assertEquals(HotspotSettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void decliningTheGlobalTermsStoresMinusOne() throws Exception {
        HotspotDisplayGlobalTCActivity a = loadedTerms();
        a.findViewById(R.id.eula_decline).performClick();
        assertEquals(-1, prefs().getInt("global-tc-accepted", 0));
        assertTrue(a.isFinishing());
    }
}
