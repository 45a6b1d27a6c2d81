/*
 * Shows one full-screen ad built from intent extras. If "VideoAdInfo" is present it plays a video
 * ad; otherwise it shows the first AdInfo of "AdList" as a full banner. The AdType extra sets the
 * orientation. The root is a black RelativeLayout, and the close button is added last so it is
 * drawn above the ad. A full banner logs its impression and calls onShowAd at creation, and it can
 * be closed at once. A video does both on its first prepare, and it becomes closable after its
 * minimum view time or when playback completes. Taps on ad views open targetUrl, log a click and
 * report onClickAd. Closing reports to MadAdManager and then finishes.
 */
package com.selvario.libad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * Full-screen ad screen started by MadAdManager.showFullBanner (extra "AdList") and
 * MadAdManager.showVideoAd (extra "VideoAdInfo"). Its views are built in code.
 */
public class MadAdActivity extends Activity {

    /**
     * Read from the "AdType" extra. It picks the orientation and the banner size, and it is passed
     * to every MadAdManager callback.
     */
    private AdType adType;
    /**
     * adId and targetUrl are filled by addFullBanner or addVideo. The impression and click logs
     * and the click listener use them.
     */
    private String adId;
    private String targetUrl;

    /**
     * Set only in onPrepared. Until then applyVolume does nothing, and the mute state is applied
     * when the video is prepared.
     */
    private MediaPlayer mediaPlayer = null;
    private boolean isMuted = false;
    /**
     * Makes sure the impression log, onShowAd and the close timer happen once, even if onPrepared
     * runs again.
     */
    private boolean hasStarted = false;
    /**
     * Gates Back. It is true from the start for a full banner and set by showCloseTask for a
     * video.
     */
    private boolean canClose = false;

    private ImageView soundButton;
    private ImageView closeButton;
    private ImageView endImage;
    private VideoView videoView;

    /**
     * Runs either from the delayed post after the minimum view time or directly on completion. A
     * second run only sets the same state again.
     */
    private final Runnable showCloseTask = new Runnable() {
        @Override
        public void run() {
            canClose = true;
            closeButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shared by the banner image, the video, the end image and the info panel, so a tap on any of
     * them does the same three things.
     */
    private final View.OnClickListener openTargetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
            MadClient.sendLogAdClick(adId);
            MadAdManager.onClickAd(adType);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        adType = intent.getParcelableExtra("AdType");
        // Only FULL_BANNER_L and VIDEO_L get landscape. Every other value, null included, gets
        // portrait.
        if (AdType.FULL_BANNER_L.equals(adType) || AdType.VIDEO_L.equals(adType)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.BLACK);

        // The video extra is checked first, so when both extras are present the video wins.
        VideoAdInfo videoAdInfo = intent.getParcelableExtra("VideoAdInfo");
        if (videoAdInfo != null) {
            addVideo(rl, videoAdInfo);
        } else {
            ArrayList<AdInfo> adList = intent.getParcelableArrayListExtra("AdList");
            // Only the first ad in the list is shown.
            addFullBanner(rl, adList.get(0));
        }

        // Added after the ad views so it is drawn on top of them. Its image is read from a file on
        // disk, not from the network.
        closeButton = addButton(rl, RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setImageBitmap(storedImage(MadAdManager.IMG_URL_CLOSE_FULL_BANNER));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // In video mode the button stays hidden until showCloseTask runs.
        if (videoView != null) {
            closeButton.setVisibility(View.GONE);
        } else {
            canClose = true;
        }

        setContentView(rl);

        // For a video, the impression and onShowAd wait for onPrepared.
        if (videoView == null) {
            MadClient.sendLogAdImp(adId);
            MadAdManager.onShowAd(adType);
        }
    }

    /**
     * Both bitmaps are read synchronously from MadAdManager's ImageCache by URL. The ad image is
     * centred at the pixel size its adType gives.
     */
    private void addFullBanner(RelativeLayout rl, AdInfo adInfo) {
        adId = adInfo.getAdId();
        targetUrl = adInfo.getTURL();
        ImageCache imageCache = MadAdManager.getImageCache();

        // The frame is added first and fills the screen, so the ad image is drawn over it.
        if (adInfo.hasFrame()) {
            ImageView frame = new ImageView(this);
            frame.setScaleType(ImageView.ScaleType.FIT_XY);
            frame.setImageBitmap(imageCache.get(adInfo.getFURL()));
            rl.addView(frame, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        ImageView adImage = new ImageView(this);
        adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        adImage.setImageBitmap(imageCache.get(adInfo.getCURL()));
        adImage.setOnClickListener(openTargetListener);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                adType.getWidthInPixels(this), adType.getHeightInPixels(this));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(adImage, lp);
    }

    /**
     * Adds children in this order: the video, the end image with the same layout params, the info
     * panel at the bottom and the sound button at top left. Each later child is drawn above the
     * earlier ones. The URI is set last, so the listeners are in place before preparing starts.
     */
    private void addVideo(RelativeLayout rl, final VideoAdInfo info) {
        adId = info.getAdId();
        targetUrl = info.getTURL();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Assigning this field puts the screen in video mode: onCreate, close and onDestroy all
        // test videoView for null.
        videoView = new VideoView(this);
        videoView.setOnClickListener(openTargetListener);
        rl.addView(videoView, lp);

        // Takes the video's place when it ends.
        endImage = new ImageView(this);
        endImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        endImage.setOnClickListener(openTargetListener);
        endImage.setVisibility(View.GONE);
        rl.addView(endImage, lp);
        // The end image loads asynchronously while it is still hidden.
        setBitmapFromUrl(endImage, info.getCURL());

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // Translucent black, with an alpha of 0xcc out of 0xff.
        infoLayout.setBackgroundColor(0xcc000000);
        infoLayout.setPadding(dp(8), dp(8), dp(8), dp(8));
        infoLayout.setOnClickListener(openTargetListener);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (info.getIconURL() != null) {
            ImageView icon = new ImageView(this);
            row.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
            setBitmapFromUrl(icon, info.getIconURL());
        }
        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setPadding(dp(8), 0, 0, 0);
        if (info.getTitle() != null) {
            titleLayout.addView(newText(info.getTitle(), 18));
        }
        // The count is shown on a five-star indicator bar. A count of zero or less adds no bar.
        if (info.getRatingCount() > 0) {
            RatingBar ratingBar = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);
            ratingBar.setNumStars(5);
            ratingBar.setIsIndicator(true);
            ratingBar.setRating(info.getRatingCount());
            titleLayout.addView(ratingBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        row.addView(titleLayout);
        infoLayout.addView(row);
        if (info.getDesc() != null) {
            infoLayout.addView(newText(info.getDesc(), 14));
        }

        RelativeLayout.LayoutParams infoLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addView(infoLayout, infoLp);

        soundButton = addButton(rl, RelativeLayout.ALIGN_PARENT_LEFT);
        updateSoundButton();
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling mute before the video is prepared only changes the icon. The volume
                // follows in onPrepared.
                isMuted = !isMuted;
                applyVolume();
                updateSoundButton();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                applyVolume();
                videoView.start();
                if (!hasStarted) {
                    hasStarted = true;
                    MadClient.sendLogAdImp(adId);
                    MadAdManager.onShowAd(adType);
                    // getMvt is in seconds; a value of 5 posts the task 5000 ms after the first
                    // prepare. The post is cancelled in onCompletion and onDestroy.
                    videoView.postDelayed(showCloseTask, info.getMvt() * 1000L);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion cancels the pending timer and runs the task at once. So a video
                // shorter than its minimum view time can still be closed when it ends.
                videoView.removeCallbacks(showCloseTask);
                videoView.setVisibility(View.GONE);
                endImage.setVisibility(View.VISIBLE);
                showCloseTask.run();
            }
        });
        videoView.setVideoURI(Uri.parse(info.getVURL()));
    }

    /**
     * Makes a 40 dp square button at the top edge, with 8 dp margins. alignRule picks the left or
     * right corner.
     */
    private ImageView addButton(RelativeLayout rl, int alignRule) {
        ImageView button = new ImageView(this);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp(40), dp(40));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(alignRule);
        lp.setMargins(dp(8), dp(8), dp(8), dp(8));
        rl.addView(button, lp);
        return button;
    }

    private TextView newText(String text, int sizeSp) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return textView;
    }

    /**
     * Converts with the display density and truncates. For example, 8 dp at density 2.0 gives 16
     * px, and 8 dp at density 1.5 gives 12 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** UI images are stored by MadAdManager.prepareUiResource at the first init. */
    private static Bitmap storedImage(String url) {
        // BitmapFactory.decodeFile returns null when the file can't be decoded, and the button
        // then shows no image.
        return BitmapFactory.decodeFile(MadAdManager.getFileAbsPathFromUrl(url));
    }

    /** MadClient answers on its worker thread; the bitmap is set on the UI thread. */
    private void setBitmapFromUrl(final ImageView view, String url) {
        MadClient.getBitmap(url, new MadClient.GetImageResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String reqUrl, final Bitmap bmp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(bmp);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, String reqUrl, Throwable error) {
                // On failure the view keeps no image.
                error.printStackTrace();
            }
        });
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Both channels get the same volume: 0 mutes and 1 is full.
            float volume = isMuted ? 0.0f : 1.0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void updateSoundButton() {
        soundButton.setImageBitmap(storedImage(isMuted
                ? MadAdManager.IMG_URL_SOUND_OFF : MadAdManager.IMG_URL_SOUND_ON));
    }

    /**
     * Reports the close callback that matches the mode before finishing.
     */
    private void close() {
        if (videoView != null) {
            MadAdManager.onCloseVideAd();
        } else {
            MadAdManager.onCloseFullBanner();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Before the minimum view time of a video has passed, Back does nothing.
        if (canClose) {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the task stops it from running after destroy, and playback is stopped with the
        // screen.
        if (videoView != null) {
            videoView.removeCallbacks(showCloseTask);
            videoView.stopPlayback();
        }
        super.onDestroy();
    }
}
