/*
 * Drives the portrait full-screen banner from end to end. initFullBanner fetches the list and
 * caches its image, and showFullBanner starts MadAdActivity with the list as the AdList extra. The
 * activity is expected to log the impression, open the landing page on an image tap and finish on
 * the close button. The second test checks the codes showFullBanner returns before init, before
 * the images are ready and on a bad network.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class FullBannerTest extends AdTestSupport {

    @Test
    public void fullBannerIsCachedShownClickedAndClosed() throws Exception {
        Activity activity = newActivity();
        // Passing true here gives the portrait type FULL_BANNER_P; the second test passes false
        // and receives FULL_BANNER_L.
        assertTrue(MadAdManager.initFullBanner(activity, APP_ID, true));
        awaitEvent("onReceiveAd FULL_BANNER_P");
        awaitLog("/AD/Received", "popup-p-1");
        // The image is looked up under its full URL, the key the shared cache uses; the second
        // test shows show being refused before this point is reached.
        assertNotNull(MadAdManager.getImageCache().get("https://ad-dist.ads.example:8187/img/popup_p.png"));

        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showFullBanner(activity));
        // Under Robolectric the started activity is only recorded, so MadAdActivity is built by
        // hand from this intent below.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MadAdActivity.class.getName(), shown.getComponent().getClassName());
        ArrayList<AdInfo> adList = shown.getParcelableArrayListExtra("AdList");
        assertEquals("popup-p-1", adList.get(0).getAdId());

        // setup() takes the activity through create, start and resume; the orientation, impression
        // log and onShowAd are checked only after that.
        MadAdActivity adActivity = Robolectric.buildActivity(MadAdActivity.class, shown).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, adActivity.getRequestedOrientation());
        awaitLog("/AD/Impressed", "popup-p-1");
        assertTrue(events.contains("onShowAd FULL_BANNER_P"));

        // Child 0 of the content root is the ad image and child 1 the close button; 320x480 is the
        // size expected for the portrait type.
        ViewGroup root = contentRoot(adActivity);
        ImageView adImage = (ImageView) root.getChildAt(0);
        assertNotNull(adImage.getDrawable());
        assertEquals(320, adImage.getLayoutParams().width);
        assertEquals(480, adImage.getLayoutParams().height);
        adImage.performClick();
        // Besides the /AD/Click log and the onClickAd event, the image tap must start an
        // ACTION_VIEW intent for the ad's landing URL.
        Intent target = shadowOf(adActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("https://www.example.com/popup-p", target.getDataString());
        awaitLog("/AD/Click", "popup-p-1");
        assertTrue(events.contains("onClickAd FULL_BANNER_P"));

        root.getChildAt(1).performClick();
        assertTrue(events.contains("onCloseFullBanner"));
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void showFullBannerRefusesBeforeInitBeforeImagesAndOnBadNetwork() throws Exception {
        Activity activity = newActivity();
        assertEquals(ErrDesc.ERR_BEFORE_INIT, MadAdManager.showFullBanner(activity));

        MadAdManager.initFullBanner(activity, APP_ID, false);
        // Called straight after init, before onReceiveAd, show must refuse with
        // ERR_NOT_PREPARED_IMAGES.
        assertEquals(ErrDesc.ERR_NOT_PREPARED_IMAGES, MadAdManager.showFullBanner(activity));
        awaitEvent("onReceiveAd FULL_BANNER_L");
        awaitLog("/AD/Received", "popup-l-1");

        // A type of -1 with speed 0 reports no connection; even with the ad received, show refuses
        // and no onShowAd is sent.
        network(activity, -1, 0);
        assertEquals(ErrDesc.ERR_NET_STATUS_BAD, MadAdManager.showFullBanner(activity));
        assertFalse(events.contains("onShowAd FULL_BANNER_L"));
    }
}
