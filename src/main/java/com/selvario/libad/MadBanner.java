package com.selvario.libad;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Class that Simplifies Mad PIG Banner ad Handling
 */
public class MadBanner extends ImageView implements MadClient.reqAdReceiver {
    static final String TAG = "BANNER";
    private static boolean isDebugable = false;
    /**
     * Set once this banner's init has registered its netStatusObserver, which is dropped while the
     * view is detached from its window and added again when it is attached.
     */
    private boolean isInitCommFunction = false;
    private Context context = null;
    private AdType adType = AdType.SMART_BANNER;
    /**
     * Null until the first ad image has loaded; onTouchEvent ignores taps while it is null.
     */
    private String currTargetUrl = null;
    private String currAdId = "";
    /**
     * Holds the target and id of the ad being fetched; they move into currTargetUrl and currAdId
     * only when its image loads, so a tap opens the ad on screen.
     */
    private String tempTargetUrl = null;
    private String tempAdId = "";
    private boolean willForceReload = false;
    private boolean hasWindowFocus = true;
    private boolean isInit = false;
    /**
     * True while a request is outstanding, and loadAd returns early while it is set. It is cleared
     * by onNewAd, onError, an image failure, and a network change to good.
     */
    private boolean hasReq = false;
    /**
     * Use a Runnable to load ad when there is permission to do network I/O
     */
    private Runnable loadAdTask = new Runnable() {
        public void run() {
            // Do nothing while net work is bad, and will recall loadAD()
            // when NetworkChangeReceiver post CONNECTIVITY_CHANGE notification
            if (MadAdManager.getNetCondition() == MadAdManager.NET_COND_GOOD) {
                loadAd();
            }
            else {
                if (isDebugable) {
                    Log.w(TAG, "Skip call loadAD by bad network status!");
                }
            }
        }
    };
    /**
     * Runs when NetworkChangeReceiver notifies. It posts loadAdTask instead of calling loadAd, so
     * the load runs on the view's UI thread.
     */
    Observer netStatusObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (isDebugable) {
                Log.w(TAG, "onReceive CONNECTIVITY_CHANGE");
            }
            if(MadAdManager.getNetCondition() == MadAdManager.NET_COND_GOOD) {
                hasReq = false; // Force unlock lock for net status change
                if (isDebugable) {
                    Log.w(TAG, "    |- will call loadAd()");
                }
                // force load again when net work condition changed to GOOD
                MadBanner.this.postDelayed(loadAdTask, 10L); // reduce repeat action, use small delay
            }
        }
    };
    private boolean isInitObserver = false;
    private boolean isWillLoadAdBySoftKeyboard = false;
    private boolean hasUserLayoutWidth = false;
    private boolean hasUserLayoutHeight = false;

    /**
     * Simple constructor to use when creating a AdView from code.
     *
     * @param context The Context the AdView is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public MadBanner(Context context) {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating a AdView from XML. This is
     * called when a AdView is being constructed from an XML file, supplying
     * attributes that were specified in the XML file. This version uses a
     * default style of 0, so the only attribute values applied are those in the
     * Context's Theme and the given AttributeSet.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context
     *            The Context the AdView is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the AdView.
     */
    public MadBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of AdView allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all the base AdView attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context
     *            The Context the AdView is running in, through which it can
     *            access the current theme, resources, etc.
     * @param attrs
     *            The attributes of the XML tag that is inflating the AdView.
     * @param defStyle
     *            An attribute in the current theme that contains a reference to
     *            a style resource that supplies default values for the AdView.
     *            Can be 0 to not look for defaults.
     */
    public MadBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(attrs, defStyle);
    }

    /**
     * Enables or disables debug logging for all banner views
     *
     */
    static void setIsDebugable(boolean isDebugable) {
        MadBanner.isDebugable = isDebugable;
    }

    /**
     * Initialize Banner view
     *
     * @param attrs
     *            The attributes of the XML tag that is inflating the AdView.
     */
    private void initView(AttributeSet attrs, int defStyle)
    {
        this.setClickable(true);
        this.setVisibility(View.VISIBLE);
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        /** Remove margin spaces (inside this view) to show full image */
        this.setPadding(0,0,0,0);

        if(attrs != null) {
            final String namespace = "http://schemas.android.com/apk/com.madpic.libad";
            String tempAppId = attrs.getAttributeValue(namespace, "appID");
            String tempAdType = attrs.getAttributeValue(namespace, "adType");

            if(tempAdType != null) {
                // Accepts either the type name or its numeric code, so "2" and "LARGE_BANNER" are
                // equivalent.
                if(tempAdType.compareTo("BANNER") == 0 || tempAdType.compareTo("1") == 0) {
                    setAdType(AdType.BANNER);
                }
                else if(tempAdType.compareTo("LARGE_BANNER") == 0 || tempAdType.compareTo("2") == 0) {
                    setAdType(AdType.LARGE_BANNER);
                }
                else if(tempAdType.compareTo("SMART_BANNER") == 0 || tempAdType.compareTo("3") == 0) {
                    setAdType(AdType.SMART_BANNER);
                }
                else {
                    // An unknown value sets the field directly instead of going through setAdType,
                    // so no load is triggered. A missing attribute keeps SMART_BANNER.
                    adType = AdType.SMART_BANNER; // default
                }
            }

            if(tempAppId != null) {
                if (tempAppId.startsWith("@")) {
                    // appID given as a resource reference: "@" followed by the resource id
                    tempAppId = tempAppId.substring(1);
                    // A suffix that is not numeric throws NumberFormatException out of the
                    // constructor.
                    tempAppId = context.getString(Integer.parseInt(tempAppId));
                }

                init(adType,tempAppId);
            }
            if(isDebugable) {
                Log.w(TAG, "initView - appID : "+tempAppId + ", adType :"+tempAdType);
            }
        }
    }

    /**
     * Initialize ad module using a given app id
     *
     * @param appId String. id given by a valid app
     */
    public ErrDesc init(String appId) {
        return init(null, appId);
    }

    /**
     * Initialize ad module using a given app id
     *
     * @param adType
     *            AdType. ad type.
     * @param appId
     *            String. id given by a valid app
     */
    public ErrDesc init(AdType adType, String appId) {
        // Skipped in the layout editor.
        if(!isInEditMode()) {
            MadAdManager.initCommFunction(context, appId);
        }

        if(!isInitCommFunction) {
            isInitCommFunction = true;
            if(!isInEditMode()) {
                // prepare net status change observer
                MadAdManager.NetworkChangeReceiver.getInstance();
                // Removing before adding keeps a single registration of this observer.
                MadAdManager.NetworkChangeReceiver.getObservable().deleteObserver(netStatusObserver);
                MadAdManager.NetworkChangeReceiver.getInstance();
                MadAdManager.NetworkChangeReceiver.getObservable().addObserver(netStatusObserver);
            }
        }

        // A null app id reports the failure and leaves isInit false, so loadAd keeps returning
        // early.
        if (appId == null) {
            MadAdManager.onFailToInit(ErrDesc.ERR_INVALID_APP);
            return ErrDesc.ERR_INVALID_APP;
        }

        // A null type keeps the current adType.
        if(adType != null) {
            this.adType = adType;
            /** Make sure the AdSize is valid */
            if (adType != AdType.BANNER && adType != AdType.LARGE_BANNER && adType != AdType.SMART_BANNER) {
                MadAdManager.onFailToReceiveAd(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);
                return ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
            }
        }

        // init never calls loadAd itself. Loading starts from a size change, a focus gain or a
        // network callback.
        removeCallbacks(loadAdTask);

        isInit = true;

        // A solid colour makes the view visible in the layout editor; at run time the background
        // is fully transparent, with alpha 0.
        if(isInEditMode()) {
            this.setBackgroundColor(0xff550033);
        }
        else {
            this.setBackgroundColor(0x00ffffff);
        }

        /**
         * Raise the banner above other views
         */
        if (Build.VERSION.SDK_INT >= 21) {
            // setElevation exists only from API 21.
            this.setElevation(999999.0f);
        }

        MadAdManager.onInit(this.adType);

        return ErrDesc.ERR_SUCCESS;
    }

    /**
     * Requests an ad only if no request is pending, init has completed, the view is visible and
     * focused, and the area check passes. hasReq is set only after every guard passes.
     */
    public void loadAd()
    {
        if (isDebugable) {
            Log.w(TAG, "loadAd from "+Thread.currentThread().getStackTrace()[3].getMethodName());
        }

        if(isInEditMode()) { // avoid ad request in layout editor
            return;
        }

        if (hasReq) { // skip successive loadAD call by user-late calling or CONN_CHG
            if (isDebugable) {
                Log.w(TAG, "    |- Skipped by hasReq is true");
            }
            return;
        }

        if (!isInit) { // skip first loadAD by network status change if init is not done
            if (isDebugable) {
                Log.w(TAG, "    |- Skipped by waiting initialization)");
            }
            return;
        }

        /**
         * Check visibility of the view first before send Ad request to avoid
         * drawing texts/image to invisible view
         */
        if(this.getVisibility() != View.VISIBLE) {
            if (isDebugable) {
                Log.w(TAG, "    |- Skipped by view visibility)");
            }
            return;
        }

        if(hasWindowFocus == false) { // skip load Ad by view creation but without input focus
            if (isDebugable) {
                Log.w(TAG, "    |- Skipped by window focus (will recall by onWindowFocusChanged())");
            }
            return;
        }


        /**
         * check area size
         */

        if(this.getWidth() < 320 && this.getHeight() < 50) {
            if (isDebugable) {
                Log.w(TAG, "    |- Not enough layout area");
            }
            MadAdManager.onFailToInit(ErrDesc.ERR_NOT_ENOUGH_AREA);
            return;
        }

        // Set before the request so that size, focus and network triggers arriving meanwhile don't
        // send duplicate requests.
        hasReq = true;
        // Drops any pending refresh, because onNewAd schedules the next one.
        removeCallbacks(loadAdTask);
        if (adType.equals(AdType.BANNER)) {
            MadClient.reqAd("Banner_N", this);
        } else if (adType.equals(AdType.LARGE_BANNER)) {
            MadClient.reqAd("Banner_L", this);
        } else if (adType.equals(AdType.SMART_BANNER)) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Screen height in dp. For example, 1920 px at density 3.0 gives 640 dp, which
            // requests Banner_S_1 in portrait.
            int dp = (int) (dm.heightPixels / dm.density);
            int cfgOrientation = getResources()
                    .getConfiguration().orientation;
            // Any orientation other than portrait uses the landscape thresholds.
            if (cfgOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (dp <= 720) {
                    if(isDebugable) {
                        Log.w(TAG, "    |- Banner_S_1");
                    }
                    MadClient.reqAd("Banner_S_1", this);
                } else {
                    if(isDebugable) {
                        Log.w(TAG, "    |- Banner_S_2");
                    }
                    MadClient.reqAd("Banner_S_2", this);
                }
            } else {
                // For example, 1080 px at density 2.625 gives 411 dp, which requests Banner_S_4.
                if (dp <= 400) {
                    if(isDebugable) {
                        Log.w(TAG, "    |- Banner_S_3");
                    }
                    MadClient.reqAd("Banner_S_3", this);
                } else {
                    if(isDebugable) {
                        Log.w(TAG, "    |- Banner_S_4");
                    }
                    MadClient.reqAd("Banner_S_4", this);
                }
            }
        } else { // Should never run here...
            if (isDebugable) {
                Log.w(TAG, "loadAd(Not supported size)");
            }
            hasReq = false;
        }
    }

    /**
     * Set Ad type
     *
     * @param adType
     *            AdType. the ad type to use
     */
    public ErrDesc setAdType(AdType adType) {
        removeCallbacks(loadAdTask);
        // A null type also fails this check and returns the error.
        if (adType != AdType.BANNER && adType != AdType.LARGE_BANNER && adType != AdType.SMART_BANNER) {
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);
            return ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
        }

        this.adType = adType;
        loadAd();
        return ErrDesc.ERR_SUCCESS;
    }

    /*
     * Getter of AD type
     *
     * @return AdType. AD type
     */
    public AdType getAdType() {
        return adType;
    }

    public void layout(int l, int t, int r, int b)
    {
        super.layout(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height= 0;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            // Parent has told us how big to be. So be it.
            width = MeasureSpec.getSize(widthMeasureSpec);
        }  else {
            // In AT_MOST or UNSPECIFIED mode, the ad type's pixel size is the wanted width.
            // resolveSize then clamps it to an AT_MOST limit, so 480 wanted under AT_MOST 360
            // gives 360.
            if (adType != null) {
                width = adType.getWidthInPixels(getContext());
            }
            // Parent says we can be as big as we want. Just don't be larger
            // than max size imposed on ourselves.
            width = View.resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }  else {
            if (adType != null) {
                height = adType.getHeightInPixels(getContext());
            }
            // Parent says we can be as big as we want. Just don't be larger
            // than max size imposed on ourselves.
            height = View.resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);
        }

        if (isDebugable) {
            Log.w(TAG, "onMeasure("+width+" x "+height+")");
        }

        setMeasuredDimension(width, height); // Must called exactly once
    }

    /**
     * To reload image and avoid some un-expected set image failed
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(isDebugable) {
            Log.w(TAG, "onSizeChanged("+w+","+h+","+oldw+","+oldh+")");
        }

        if(hasWindowFocus) {
            // Cancels the scheduled refresh so the new size gets one immediate request. A pending
            // request (hasReq) still suppresses it.
            removeCallbacks(loadAdTask);
            loadAd();
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Loads an ad when the window gains focus, cancels pending loads when it loses focus
     */
    public void onWindowFocusChanged(boolean hasWindowFocus){
        super.onWindowFocusChanged(hasWindowFocus);

        if(isDebugable) {
            Log.w(TAG, "onWindowFocusChanged("+hasWindowFocus+")");
        }

        // Stored before loadAd, which reads this field.
        this.hasWindowFocus = hasWindowFocus;
        if(this.hasWindowFocus) {
            loadAd();
        }
        else {
            // The refresh stops while unfocused and resumes through loadAd on the next focus gain.
            removeCallbacks(loadAdTask);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A bad network condition disables ad clicks and falls back to default touch handling.
        if (MadAdManager.getNetCondition() == MadAdManager.NET_COND_BAD) {
            if (isDebugable) {
                Log.w(TAG, "onTouchEvent : skipped by net status is bad");
            }
            return super.onTouchEvent(event);
        }

        // Only a release inside the view's bounds counts as a click; lifting the finger outside
        // cancels it.
        if ((event.getAction() == MotionEvent.ACTION_UP)
                &&(event.getX() >= 0) && (event.getX() < getWidth())
                && (event.getY() >= 0) && (event.getY() < getHeight())) {
            if (currTargetUrl == null || currAdId == null) { // ad display do not finished yet
                return super.onTouchEvent(event);
            }

            /** Open the target page of the current ad */
            if (isDebugable) {
                Log.w(TAG, "onTouchEvent : currTargetUrl(" + currTargetUrl + ")");
            }

            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(currTargetUrl)));
            MadClient.sendLogAdClick(currAdId);
            MadAdManager.onClickAd(this.adType);
        }

        /* always return true when ACTION_MOVE for protecting parent view for unexpected scroll */
        return event.getAction() == MotionEvent.ACTION_MOVE || super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if(isInitCommFunction && !isInEditMode()) {
            MadAdManager.NetworkChangeReceiver.getObservable().addObserver(netStatusObserver);
        }
    }

    /**
     * Delete all DELAY action, and let the static observable go of this view and its activity
     */
    @Override
    protected void onDetachedFromWindow()
    {
        removeCallbacks(loadAdTask);
        MadAdManager.NetworkChangeReceiver.getObservable().deleteObserver(netStatusObserver);
        super.onDetachedFromWindow();
    }

    @Override
    public void onNewAd(ArrayList<AdInfo> adList) {
        tempTargetUrl = adList.get(0).getTURL();
        tempAdId = adList.get(0).getAdId();
        // The lock is released once the metadata arrives, before the image download finishes.
        hasReq = false;
        MadClient.sendLogAdReq(tempAdId);
        MadAdManager.onReceiveAd(this.adType);

        MadClient.getBitmap(adList.get(0).getCURL(), new MadClient.GetImageResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String reqUrl, Bitmap bmp) {
                // Swapped only on image success, so the clickable URL always belongs to the
                // displayed image.
                currTargetUrl = tempTargetUrl;
                currAdId = tempAdId;

                // post applies the bitmap on the UI thread, whatever thread this callback runs on.
                post(new imageUpdate(bmp));

                if (currAdId != null && currAdId.length() > 0) {
                    MadClient.sendLogAdRcv(currAdId);
                    MadAdManager.onShowAd(adType);
                }
            }

            @Override
            public void onFailure(int statusCode, String reqUrl, Throwable e) {
                hasReq = false;
                MadClient.sendLogAdErr(tempAdId, MadClient.AD_SERVER_ERR_NO_AD_CONTENT);
                MadAdManager.onFailToReceiveAd(ErrDesc.ERR_RES_NOT_FOUND);
            }
        });

        // The interval is in seconds with a floor of 5: 0 or 3 gives 5000 ms and 30 gives 30000
        // ms. The refresh is scheduled even if the image download fails.
        int delay = Math.max(5, adList.get(0).getInterval());
        postDelayed(loadAdTask, delay*1000); // refresh ad per minimum requirement
    }

    @Override
    public void onError(Throwable e) {
        // MadClient has already told MadAdManager. Clears the lock and tries again after the
        // shortest refresh interval, 5 s.
        hasReq = false;
        e.printStackTrace();
        postDelayed(loadAdTask, 5*1000);
    }


    /**
     * Sets the bitmap on the UI thread, then logs an impression for whichever ad id is current
     * when it runs.
     */
    private class imageUpdate implements Runnable {
        private Bitmap bmp;

        public imageUpdate(Bitmap bmp) {
            this.bmp = bmp;
        }

        public void run() {
            setImageBitmap(bmp);
            if (currAdId != null && currAdId.length() > 0) {
                MadClient.sendLogAdImp(currAdId);
            } else {
                Log.w(TAG, "AD/Receive null id");
            }
        }
    }
}
