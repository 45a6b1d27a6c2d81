/*
 * Checks that the first initVideoAd downloads the sound-on, sound-off and close-button images into
 * files/uiImages, naming each file by its URL's hashCode. getFileAbsPathFromUrl must return that
 * path, and the stored bytes must match the files under stubs/files/img. The full-banner close
 * button in MadAdActivity must be drawn from the stored image.
 */
package com.selvario.libad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class UiImagesTest extends AdTestSupport {

    @Test
    public void firstInitStoresUiImagesForTheAdScreen() throws Exception {
        Activity activity = newActivity();
        MadAdManager.initVideoAd(activity, APP_ID, true);
        String[][] images = {
                {MadAdManager.IMG_URL_SOUND_ON, "sound_on.png"},
                {MadAdManager.IMG_URL_SOUND_OFF, "sound_off.png"},
                {MadAdManager.IMG_URL_CLOSE_FULL_BANNER, "close_btn.png"}};
        for (String[] image : images) {
            // The name is String.valueOf(url.hashCode()), so a URL with a negative hash gives a
            // file name that starts with '-'.
            File stored = new File(new File(activity.getFilesDir(), "uiImages"), String.valueOf(image[0].hashCode()));
            // The downloads run after init, so each file is awaited rather than expected at once.
            await(image[1], stored::exists);
            assertEquals(stored.getPath(), MadAdManager.getFileAbsPathFromUrl(image[0]));
            // Byte-for-byte equality with the served file shows that the image was stored
            // unchanged, not decoded and re-encoded.
            assertArrayEquals(Files.readAllBytes(new File("stubs/files/img", image[1]).toPath()),
                    Files.readAllBytes(stored.toPath()));
        }

        ArrayList<AdInfo> adList = new ArrayList<>();
        adList.add(new AdInfo("https://www.example.com/popup-p", "https://ad-dist.ads.example:8187/img/popup_p.png",
                null, "popup-p-1", 0, false));
        MadAdManager.initFullBanner(activity, APP_ID, true);
        // The activity is started directly from an intent carrying the type and the ad list,
        // without calling showFullBanner.
        Intent intent = new Intent().putExtra("AdType", AdType.FULL_BANNER_P).putParcelableArrayListExtra("AdList", adList);
        MadAdActivity adActivity = Robolectric.buildActivity(MadAdActivity.class, intent).setup().get();
        ViewGroup root = contentRoot(adActivity);
        ImageView close = (ImageView) root.getChildAt(1);
        // The close button's bitmap is expected to be 64 wide; the test relies on that being the
        // width of the stored close image.
        assertEquals(64, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
    }
}
