package com.ixvirio.hotspot;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets tests begin behind the engine's licence check: every other part of the stand-in runs. */
@Implements(Hotspot.class)
public class ShadowHotspot {
    @Implementation
    protected static boolean licenceAccepted(String licence) {
        return true;
    }
}
