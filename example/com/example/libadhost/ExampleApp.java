/*
 * Drives the example host under Robolectric, which plays the device and the user. The run starts
 * StandInServer, gives the device an ANDROID_ID and creates HostActivity. It then loops: it
 * advances the main looper, and for each MadAdActivity the host starts it calls showAdScreen.
 * showAdScreen builds that screen from the started Intent, plays a video by calling the screen's
 * own prepared and completion listeners, and presses Back. The loop ends when the host finishes,
 * which it does on the video-ad close callback, or after 30 seconds.
 */
package com.example.libadhost;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.selvario.libad.MadAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import standin.StandInServer;

/**
 * Runs the example host app under Robolectric, which plays the device and the user: it opens the
 * ad screens the library starts, plays the video and closes each screen. The stand-in in stubs/
 * serves the ads and prints each log call it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        StandInServer.start();
        // The device id is set before HostActivity.onCreate initialises the library.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device");
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();

        // This is a wall-clock limit of 30 s. Each pass advances the main looper by 50 ms of
        // simulated time and sleeps 50 real ms, so work on other threads can move on between
        // checks.
        long end = System.currentTimeMillis() + 30000;
        while (!host.get().isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Intent started = shadowOf(host.get()).getNextStartedActivity();
            // Only ad screens are built. Any other started Intent, such as an ACTION_VIEW from a
            // click, is taken off the queue and dropped.
            if (started != null && MadAdActivity.class.getName().equals(started.getComponent().getClassName())) {
                showAdScreen(started);
            }
        }
        // Tearing down runs HostActivity.onPause and onDestroy, which pass the lifecycle on to
        // MadAdManager. The sleep gives any work they start a second before the test returns.
        host.pause().stop().destroy();
        Thread.sleep(1000);
    }

    private static void showAdScreen(Intent intent) throws Exception {
        MadAdActivity screen = Robolectric.buildActivity(MadAdActivity.class, intent).setup().get();
        // The screen's RelativeLayout is the only child of the content frame. For a video ad its
        // first child is the VideoView.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        if (root.getChildAt(0) instanceof VideoView) {
            VideoView video = (VideoView) root.getChildAt(0);
            String url = shadowOf(video).getVideoURIString();
            // Robolectric's ShadowMediaPlayer needs media info registered for a data source before
            // prepare(). This registers a duration of 3000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(url);
            player.prepare();
            // Robolectric's VideoView does not play, so the listeners are called by hand.
            // onPrepared logs the impression and arms the close timer. onCompletion shows the end
            // image and makes the screen closable.
            shadowOf(video).getOnPreparedListener().onPrepared(player);
            Thread.sleep(1000);
            shadowOf(video).getOnCompletionListener().onCompletion(player);
        } else {
            // A full-banner screen is closable from the start, so this pause only spaces out the
            // calls.
            Thread.sleep(1000);
        }
        // For a video this closes the screen only because onCompletion has already set canClose.
        // Before that, Back is ignored.
        screen.onBackPressed();
    }
}
