/*
 * Tests MadBanner through MadAdManager and directly, against StandInServer's replies and logs. It
 * covers loading and logging, reload timing, the SMART_BANNER type per screen, placement in a
 * Rect, taps, type changes, argument checks and hiding. Ids such as banner-n-1 are what the server
 * answers, and they are matched against the ADID in the log bodies.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

public class BannerTest extends AdTestSupport {

    /**
     * Builds one event whose down time and event time are equal. The tests send only ACTION_UP.
     */
    private static void tap(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void bannerAddedByCodeLoadsShowsAndLogs() throws Exception {
        MadBanner banner = MadAdManager.addBanner(newActivity(), AdType.BANNER, APP_ID, true);

        awaitEvent("onShowAd BANNER");
        awaitLog("/AD/Impressed", "banner-n-1");
        // The whole list is compared, so both the order and the absence of any other event are
        // checked.
        assertEquals("[onInit BANNER, onReceiveAd BANNER, onShowAd BANNER]", events.toString());
        assertEquals(1, logs("/AD/Request").size());
        assertEquals(1, logs("/AD/Received").size());
        assertNotNull(((BitmapDrawable) banner.getDrawable()).getBitmap());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        // With true as the last argument to addBanner, the banner is expected at the bottom of its
        // parent.
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void bannerReloadsAfterIntervalOfAtLeastFiveSeconds() throws Exception {
        // The SMART_BANNER ad on this phone screen is Banner_S_1, whose interval is 3 s.
        MadAdManager.addBanner(newActivity(), AdType.SMART_BANNER, APP_ID, false);
        awaitLog("/AD/Impressed", "banner-s1-1");

        // The ad's interval is 3 s, yet after 4 s of looper time there is still one request. The
        // sleep gives a request that has started time to reach the server. One more second, 5 s in
        // all, brings the second request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertEquals(1, logs("/AD/Request").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("second request", () -> logs("/AD/Request").size() == 2);
    }

    @Test
    public void smartBannerAsksTypeFromScreenSizeAndOrientation() throws Exception {
        String[][] cases = {
                {"w320dp-h470dp-port", "banner-s1-1"},
                {"w800dp-h1280dp-port", "banner-s2-1"},
                {"w470dp-h320dp-land", "banner-s3-1"},
                {"w1280dp-h800dp-land", "banner-s4-1"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            MadBanner banner = new MadBanner(newActivity());
            banner.init(AdType.SMART_BANNER, APP_ID);
            // The banner is never attached to a window, so it is given a layout pass by hand.
            banner.layout(0, 0, 320, 50);
            awaitLog("/AD/Request", c[1]);
        }
    }

    @Test
    public void bannerPlacedInRectTakesItsSizeAndMargins() throws Exception {
        // Rect(10, 20, 310, 120) is expected to give margins of 10 left and 20 top and a size of
        // 300 × 100.
        MadBanner banner = MadAdManager.addBanner(newActivity(), AdType.BANNER, APP_ID, new Rect(10, 20, 310, 120));

        awaitLog("/AD/Impressed", "banner-n-1");
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(300, banner.getWidth());
        assertEquals(100, banner.getHeight());
    }

    @Test
    public void tapOpensTargetOnlyWhileAdShownAndNetworkGood() throws Exception {
        Activity activity = newActivity();
        // The first ad request gets this reply, which the test expects to surface as
        // ERR_NO_ASSIGNED_AD.
        StandInServer.replyOnce("/ad_req_1", "{\"ResCode\":\"1002\"}");
        MadBanner banner = MadAdManager.addBanner(activity, AdType.BANNER, APP_ID, true);
        awaitEvent("onFailToReceiveAd ERR_NO_ASSIGNED_AD");
        // With no ad shown, a tap starts nothing.
        tap(banner, MotionEvent.ACTION_UP, 5, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The failed request's threads finish first. Then 5 s of looper time lets the banner
        // request again, and this time it gets banner-n-1.
        awaitLibraryThreads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitLog("/AD/Impressed", "banner-n-1");
        // x = 400 lies beyond a BANNER's 320 px width, so this tap opens nothing.
        tap(banner, MotionEvent.ACTION_UP, 400, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(banner, MotionEvent.ACTION_UP, 5, 5);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/banner-n", intent.getDataString());
        awaitLog("/AD/Click", "banner-n-1");
        assertTrue(events.contains("onClickAd BANNER"));

        // A type of -1 means no network, and a tap then opens nothing.
        network(activity, -1, 0);
        tap(banner, MotionEvent.ACTION_UP, 5, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setAdTypeOnLoadedBannerAsksForTheNewType() throws Exception {
        MadBanner banner = MadAdManager.addBanner(newActivity(), AdType.BANNER, APP_ID, true);
        awaitLog("/AD/Impressed", "banner-n-1");

        assertEquals(ErrDesc.ERR_SUCCESS, banner.setAdType(AdType.LARGE_BANNER));
        awaitLog("/AD/Request", "banner-l-1");
        assertEquals(AdType.LARGE_BANNER, banner.getAdType());
    }

    @Test
    public void initAndSetAdTypeRefuseNullAppIdAndNonBannerTypes() {
        MadBanner banner = new MadBanner(newActivity());
        // A null app id gives ERR_INVALID_APP and onFailToInit. A non-banner type gives
        // ERR_NOT_SUPPORT_AD_TYPE, which is reported as onFailToReceiveAd.
        assertEquals(ErrDesc.ERR_INVALID_APP, banner.init(AdType.BANNER, null));
        assertEquals(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE, banner.init(AdType.FULL_BANNER_P, APP_ID));
        assertEquals(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE, banner.setAdType(AdType.VIDEO_P));
        assertEquals("[onFailToInit ERR_INVALID_APP, onFailToReceiveAd ERR_NOT_SUPPORT_AD_TYPE,"
                + " onFailToReceiveAd ERR_NOT_SUPPORT_AD_TYPE]", events.toString());
    }

    @Test
    public void hiddenBannerKeepsItsSpaceAndLoadsWhenShownAgain() throws Exception {
        Activity activity = newActivity();
        MadBanner banner = MadAdManager.addBanner(activity, AdType.BANNER, APP_ID, true);
        awaitLog("/AD/Impressed", "banner-n-1");

        // The banner is hidden as INVISIBLE rather than GONE, so it keeps its 320 × 50 size.
        MadAdManager.setBannerVisibility(activity, banner, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(320, banner.getWidth());
        assertEquals(50, banner.getHeight());

        MadAdManager.setBannerVisibility(activity, banner, true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Showing it again makes a second ad request.
        await("request on showing again", () -> logs("/AD/Request").size() == 2);
    }
}
