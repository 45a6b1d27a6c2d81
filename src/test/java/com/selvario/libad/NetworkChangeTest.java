/*
 * Checks how the library reacts to connectivity changes reported through network(activity, type,
 * speed). A full-banner init made on a bad network asks for its list once the network turns good,
 * and banners reload after a bad-to-good change. A banner stops following changes once its
 * activity is destroyed, which shows in the observer count of NetworkChangeReceiver. The last test
 * pins where the condition turns from bad to good.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class NetworkChangeTest extends AdTestSupport {

    @Test
    public void goodNetworkAsksFullBannerListAgainAndReloadsBanners() throws Exception {
        Activity activity = newActivity();
        MadAdManager.addBanner(activity, AdType.BANNER, APP_ID, true);
        awaitLog("/AD/Impressed", "banner-n-1");
        // With no connection, initFullBanner sends no request yet; the later change to WIFI is
        // what has to deliver onReceiveAd.
        network(activity, -1, 0);
        MadAdManager.initFullBanner(activity, APP_ID, true);
        awaitLibraryThreads();
        assertFalse(events.contains("onReceiveAd FULL_BANNER_P"));

        network(activity, ConnectivityManager.TYPE_WIFI, 54);
        awaitEvent("onReceiveAd FULL_BANNER_P");
        // One second of main-looper time lets the reload run, so banner-n-1 has two /AD/Request
        // logs: the first load and the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("banner loading again", () -> logs("/AD/Request").stream()
                .filter(body -> "banner-n-1".equals(body.optString("ADID"))).count() == 2);
    }

    @Test
    public void eachBannerFollowsNetworkUntilItsActivityIsDestroyed() throws Exception {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        MadAdManager.addBanner(first.get(), AdType.BANNER, APP_ID, true);
        awaitLog("/AD/Impressed", "banner-n-1");
        // Destroying the first activity must detach its banner from the observable, or the count
        // below would be three.
        first.pause().stop().destroy();
        Activity second = newActivity();
        MadAdManager.addBanner(second, AdType.LARGE_BANNER, APP_ID, true);
        awaitLog("/AD/Impressed", "banner-l-1");
        // The manager's observer and the second banner's.
        assertEquals(2, MadAdManager.NetworkChangeReceiver.getObservable().countObservers());

        network(second, -1, 0);
        // Going bad and then good is the change that triggers a reload; only the second banner's
        // ID is counted, since the first banner's activity is gone.
        network(second, ConnectivityManager.TYPE_WIFI, 54);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("second banner loading again", () -> logs("/AD/Request").stream()
                .filter(body -> "banner-l-1".equals(body.optString("ADID"))).count() == 2);
    }

    @Test
    public void conditionIsBadWithoutConnectionOrUnderTenOfBandwidth() {
        Activity activity = newActivity();
        // Granted before init; the mobile rows below pass a TelephonyManager network type in the
        // speed slot.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MadAdManager.initVideoAd(activity, APP_ID, true);
        // Each row is {connection type, speed, expected condition}, with -1 meaning no connection.
        // WIFI at 9 is bad and at 10 is good, so 10 is the lowest good speed. On mobile, EDGE is
        // bad and UMTS is good, and Bluetooth is bad even at 100.
        int[][] cases = {
                {-1, 0, MadAdManager.NET_COND_BAD},
                {ConnectivityManager.TYPE_WIFI, 9, MadAdManager.NET_COND_BAD},
                {ConnectivityManager.TYPE_WIFI, 10, MadAdManager.NET_COND_GOOD},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, MadAdManager.NET_COND_BAD},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, MadAdManager.NET_COND_GOOD},
                {ConnectivityManager.TYPE_BLUETOOTH, 100, MadAdManager.NET_COND_BAD}};
        for (int[] c : cases) {
            network(activity, c[0], c[1]);
            assertEquals("type " + c[0] + ", speed " + c[1], c[2], MadAdManager.getNetCondition());
        }
    }
}
