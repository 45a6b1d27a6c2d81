/*
 * Inflates banner_layout and checks that its two MadBanner views take their type and the app ID
 * from the XML, send onInit in layout order and each end in an impression.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;

public class LayoutBannerTest extends AdTestSupport {

    @Test
    public void bannersDeclaredInLayoutTakeAppIdAndType() throws Exception {
        Activity activity = newActivity();
        activity.setContentView(R.layout.banner_layout);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) root.getChildAt(0);

        assertEquals(AdType.LARGE_BANNER, ((MadBanner) layout.getChildAt(0)).getAdType());
        assertEquals(AdType.BANNER, ((MadBanner) layout.getChildAt(1)).getAdType());
        // Inflation alone triggers the init; this test makes no addBanner call.
        assertEquals("[onInit LARGE_BANNER, onInit BANNER]", events.toString());
        assertEquals(APP_ID, MadClient.getAppId());
        awaitLog("/AD/Impressed", "banner-l-1");
        awaitLog("/AD/Impressed", "banner-n-1");
    }
}
