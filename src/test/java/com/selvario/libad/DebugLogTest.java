/*
 * Checks that debug logs are off by default and that setIsDebugable(true) turns them on. A first
 * banner loads with none of the three warnings. After the switch, a second banner of another type
 * must produce a warning under each of the three tags.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class DebugLogTest extends AdTestSupport {

    /**
     * Searches Robolectric's captured log for the tag, counting only WARN entries whose message
     * starts with the given text.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream()
                .anyMatch(item -> item.type == Log.WARN && item.msg.startsWith(start));
    }

    @Test
    public void debugSwitchShowsManagerClientAndBannerLogs() throws Exception {
        MadAdManager.addBanner(newActivity(), AdType.BANNER, APP_ID, true);
        awaitLog("/AD/Impressed", "banner-n-1");
        // The three checks are joined with OR, so the assertion fails if any one of the messages
        // was logged.
        assertEquals(false, logged("MAD_AD_MANAGER", "getNetConnectStatus")
                || logged("MAD-CLIENT", "ReqPostTask") || logged("BANNER", "loadAd from"));

        MadAdManager.setIsDebugable(true);
        MadAdManager.addBanner(newActivity(), AdType.LARGE_BANNER, APP_ID, true);
        awaitLog("/AD/Impressed", "banner-l-1");
        assertTrue(logged("MAD_AD_MANAGER", "getNetConnectStatus"));
        assertTrue(logged("MAD-CLIENT", "ReqPostTask"));
        assertTrue(logged("BANNER", "loadAd from"));
    }
}
