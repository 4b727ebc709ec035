/*
 * Checks the splash screen's two ways out: it tells the service it is displayed, then finishes and
 * opens the intro when the terms have not been accepted, or the settings when acceptTerms ran
 * first.
 */
package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvirio.hotspot.ServiceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class StartActivityTest extends ServiceTestBase {

    private StartActivity start() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.TheSplashLayout));
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals("com.ixvirio.hotspot.HotspotService.EulaScreenState", service.getAction());
        assertTrue(service.getBooleanExtra("displayed", false));
        return a;
    }

    private String next(StartActivity a) throws Exception {
        // The test waits 1.5 s of real time and then runs the main looper; by then the splash is
        // expected to have finished and started the next screen.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashThenIntroWhenTermsNotAccepted() throws Exception {
        assertEquals(HotspotOffloaderDescriptionActivity.class.getName(), next(start()));
    }

    @Test
    public void splashThenSettingsWhenTermsAccepted() throws Exception {
        acceptTerms();
        assertEquals(HotspotSettingsActivity.class.getName(), next(start()));
    }
}
