package com.jalnolix.mobiletogether;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host fix: Robolectric's own TabHost shadows keep tabs in a list and never show their content; these let the platform's TabHost and TabSpec run. */
@Implements(TabHost.class)
public class ShadowPlatformTabHost extends ShadowViewGroup {
    /**
     * An empty shadow in place of Robolectric's TabSpec shadow, so the platform TabSpec code runs
     * unchanged.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowPlatformTabSpec {
    }
}
