/*
 * Checks the pixel size of SMART_BANNER for four screen qualifiers, covering small and large
 * screens in both portrait and landscape. A new activity is built after each setQualifiers so its
 * resources match the new configuration. For example, a 320 dp portrait screen expects a 320 × 50
 * banner.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdTypeTest extends AdTestSupport {

    @Test
    public void smartBannerSizeFollowsScreenAndOrientation() {
        Object[][] cases = {
                {"w320dp-h470dp-port", 320, 50},
                {"w800dp-h1280dp-port", 800, 111},
                {"w470dp-h320dp-land", 470, 31},
                {"w1280dp-h800dp-land", 1280, 93}};
        for (Object[] c : cases) {
            RuntimeEnvironment.setQualifiers((String) c[0]);
            Activity activity = newActivity();
            assertEquals(c[0] + " width", c[1], AdType.SMART_BANNER.getWidthInPixels(activity));
            assertEquals(c[0] + " height", c[2], AdType.SMART_BANNER.getHeightInPixels(activity));
        }
    }
}
