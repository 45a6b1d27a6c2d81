/*
 * Exercises video ads in MadAdActivity. showVideoAd requests an ad and starts the activity, which
 * plays the video from its URL and toggles volume with a sound button. An info panel shows the
 * title, rating, description and icon, and the close button appears only after a delay. A second
 * test covers the end of playback, where the video hides and an end image and the close button
 * show. The third checks the refusal codes before init and on a bad network.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

public class VideoAdTest extends AdTestSupport {
    private static final String VURL = "https://ad-dist.ads.example:8187/video/ad.mp4";
    /**
     * Colours expected at one pixel of the sound button's bitmap; they tell the sound-on image
     * from the sound-off image.
     */
    private static final int SOUND_ON_GREEN = 0xff2e7d32;
    private static final int SOUND_OFF_RED = 0xffb71c1c;

    /**
     * Reads pixel (1, 1), which is enough to tell the two sound images apart by colour; the
     * drawable has to be a BitmapDrawable, or the cast fails.
     */
    private static int pixel(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void videoAdPlaysWithSoundButtonInfoAndLateClose() throws Exception {
        Activity activity = newActivity();
        assertTrue(MadAdManager.initVideoAd(activity, APP_ID, true));
        // Showing waits until both sound files exist, because the button's image is checked by
        // colour below.
        await("sound images", () -> new File(MadAdManager.getFileAbsPathFromUrl(MadAdManager.IMG_URL_SOUND_OFF)).exists()
                && new File(MadAdManager.getFileAbsPathFromUrl(MadAdManager.IMG_URL_SOUND_ON)).exists());
        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showVideoAd(activity));
        awaitLog("/AD/Request", "video-1");
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // Passing true at init here gives the portrait type VIDEO_P.
        assertEquals(AdType.VIDEO_P, shown.getParcelableExtra("AdType"));

        MadAdActivity adActivity = Robolectric.buildActivity(MadAdActivity.class, shown).setup().get();
        ViewGroup root = contentRoot(adActivity);
        // Children of the content root: 0 is the video, 1 the end image (used in the second test),
        // 2 the info panel, 3 the sound button and 4 the close button.
        VideoView video = (VideoView) root.getChildAt(0);
        LinearLayout info = (LinearLayout) root.getChildAt(2);
        ImageView sound = (ImageView) root.getChildAt(3);
        View close = root.getChildAt(4);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(VURL, shadowVideo.getVideoURIString());

        // ShadowMediaPlayer needs media info registered for a data source before prepare() can
        // load it, here 8000 ms long. The test then prepares its own player and hands it to the
        // activity's prepared listener.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VURL), new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(VURL);
        player.prepare();
        shadowVideo.getOnPreparedListener().onPrepared(player);
        // Once prepared, the activity must start the video, and the impression log and onShowAd
        // follow.
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        awaitLog("/AD/Impressed", "video-1");
        assertTrue(events.contains("onShowAd VIDEO_P"));

        assertEquals(SOUND_ON_GREEN, pixel(sound));
        // Each click flips the player's volume between 0 and 1 and swaps the button image, checked
        // through its colour.
        sound.performClick();
        assertEquals(0.0f, shadowOf(player).getLeftVolume(), 0.0f);
        assertEquals(SOUND_OFF_RED, pixel(sound));
        sound.performClick();
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.0f);
        assertEquals(SOUND_ON_GREEN, pixel(sound));

        // Row 0 of the info panel holds the icon and a title layout with the title text and rating
        // bar; child 1 of the panel is the description text.
        ViewGroup row = (ViewGroup) info.getChildAt(0);
        ViewGroup titleLayout = (ViewGroup) row.getChildAt(1);
        assertEquals("Stand-in video ad", ((TextView) titleLayout.getChildAt(0)).getText().toString());
        assertEquals(4.5f, ((RatingBar) titleLayout.getChildAt(1)).getRating(), 0.01f);
        assertEquals("A placeholder video ad served by the stand-in in stubs/.",
                ((TextView) info.getChildAt(1)).getText().toString());
        ImageView icon = (ImageView) row.getChildAt(0);
        // The icon's drawable arrives after the views are built, so it is awaited rather than
        // asserted at once.
        await("icon", () -> icon.getDrawable() != null);

        // While the close button is hidden, back is ignored; five seconds of looper time must be
        // enough to reveal it.
        assertEquals(View.GONE, close.getVisibility());
        adActivity.onBackPressed();
        assertFalse(adActivity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, close.getVisibility());

        // Tapping the info panel must open the landing URL, send the /AD/Click log and fire
        // onClickAd.
        info.performClick();
        assertEquals("https://www.example.com/video", shadowOf(adActivity).getNextStartedActivity().getDataString());
        awaitLog("/AD/Click", "video-1");
        assertTrue(events.contains("onClickAd VIDEO_P"));

        close.performClick();
        assertTrue(events.contains("onCloseVideAd"));
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void videoEndShowsImageAndClose() throws Exception {
        // Built by hand with several null arguments; with them, the info row below holds a single
        // child that has no children of its own.
        VideoAdInfo ad = new VideoAdInfo("https://www.example.com/video",
                "https://ad-dist.ads.example:8187/img/video_end.png", VURL, "video-1", 30, null, null, 0, null);
        MadAdManager.initVideoAd(newActivity(), APP_ID, false);
        Intent intent = new Intent().putExtra("AdType", AdType.VIDEO_L).putExtra("VideoAdInfo", ad);
        MadAdActivity adActivity = Robolectric.buildActivity(MadAdActivity.class, intent).setup().get();
        ViewGroup root = contentRoot(adActivity);
        ImageView endImage = (ImageView) root.getChildAt(1);
        ViewGroup row = (ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0);
        assertEquals(1, row.getChildCount());
        assertEquals(0, ((ViewGroup) row.getChildAt(0)).getChildCount());

        // Calling the completion listener directly plays out the end of the video: the video view
        // goes GONE, while the end image and close button become visible.
        shadowOf((VideoView) root.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, endImage.getVisibility());
        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, root.getChildAt(4).getVisibility());
        await("end image", () -> endImage.getDrawable() != null);
        // After completion, back closes the activity and fires the close event, unlike the ignored
        // back press during playback in the first test.
        adActivity.onBackPressed();
        assertTrue(events.contains("onCloseVideAd"));
    }

    @Test
    public void showVideoAdRefusesBeforeInitAndOnBadNetwork() {
        Activity activity = newActivity();
        // Before init, show refuses with ERR_BEFORE_INIT; after init, no connection gives
        // ERR_NET_STATUS_BAD.
        assertEquals(ErrDesc.ERR_BEFORE_INIT, MadAdManager.showVideoAd(activity));
        MadAdManager.initVideoAd(activity, APP_ID, true);
        network(activity, -1, 0);
        assertEquals(ErrDesc.ERR_NET_STATUS_BAD, MadAdManager.showVideoAd(activity));
    }
}
