package com.ixvirio.offloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvirio.hotspot.ServiceTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class StartActivityTest extends ServiceTestBase {

    @Test
    public void splashThenIntroWhenTermsNotAccepted() throws Exception {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity a = c.get();
        assertNotNull(a.findViewById(R.id.TheSplashLayout));
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals("com.ixvirio.hotspot.HotspotService.EulaScreenState", service.getAction());
        assertTrue(service.getBooleanExtra("displayed", false));
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HotspotOffloaderDescriptionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
