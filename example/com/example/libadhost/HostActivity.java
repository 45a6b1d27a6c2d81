/*
 * Uses the ad library as a host app would. onCreate puts a banner on screen, prepares full-banner
 * and video ads, and reports the start of the app lifecycle. The listener callbacks chain the ads:
 * the first FULL_BANNER_P received shows the full banner, closing it shows the video ad, and
 * closing the video finishes the activity. Every callback prints a line to standard output.
 */
package com.example.libadhost;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selvario.libad.AdType;
import com.selvario.libad.ErrDesc;
import com.selvario.libad.MadAdManager;

/** The example: a host app's Activity that uses the ad library as an app developer would. */
public class HostActivity extends Activity implements MadAdManager.MadEventListener {
    static final String APP_ID = "example-app";
    /**
     * Later onReceiveAd calls for FULL_BANNER_P must not show the full banner again.
     */
    private boolean hasShownFullBanner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView content = new TextView(this);
        content.setText("libad example host");
        setContentView(content);

        // The listener is set before the init calls so that their callbacks reach this activity.
        MadAdManager.setListener(this);
        MadAdManager.addBanner(this, AdType.BANNER, APP_ID, true);
        MadAdManager.initFullBanner(this, APP_ID, true);
        MadAdManager.initVideoAd(this, APP_ID, true);
        MadAdManager.onAppLifeCycleStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MadAdManager.onAppLifeCyclePause();
    }

    @Override
    protected void onDestroy() {
        MadAdManager.onAppLifeCycleExit();
        super.onDestroy();
    }

    private static void print(String event) {
        System.out.println("[example app] " + event);
    }

    public void onInit(AdType type) { print("onInit " + type); }
    public void onFailToInit(ErrDesc err) { print("onFailToInit " + err); }
    public void onShowAd(AdType type) { print("onShowAd " + type); }
    public void onClickAd(AdType type) { print("onClickAd " + type); }
    public void onFailToReceiveAd(ErrDesc err) { print("onFailToReceiveAd " + err); }

    public void onReceiveAd(final AdType type) {
        print("onReceiveAd " + type);
        if (type.equals(AdType.FULL_BANNER_P) && !hasShownFullBanner) {
            hasShownFullBanner = true;
            // runOnUiThread runs showFullBanner on the UI thread. If the callback is already on
            // that thread, it runs at once.
            runOnUiThread(new Runnable() {
                public void run() {
                    print("showFullBanner: " + MadAdManager.showFullBanner(HostActivity.this));
                }
            });
        }
    }

    public void onCloseFullBanner() {
        print("onCloseFullBanner");
        // The printed value is whatever showVideoAd returns for this attempt.
        print("showVideoAd: " + MadAdManager.showVideoAd(this));
    }

    public void onCloseVideAd() {
        print("onCloseVideAd");
        // Finishing ends ExampleApp's wait loop, which checks isFinishing.
        finish();
    }
}
