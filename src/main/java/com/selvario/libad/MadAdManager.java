/*
 * Keeps the process-wide state of an ad library in static fields and coordinates full-screen image
 * ads, video ads and view banners. Callers first run initFullBanner or initVideoAd. Both funnel
 * into initCommFunction, which stores the context, registers a connectivity receiver, creates the
 * UI-image cache folder and sends the install and launch logs. The show methods check the init
 * flags and the tracked network condition, then start MadAdActivity with intent extras.
 * Full-banner ad lists are fetched through MadClient and their images cached by ImageCache, and
 * the prepared flag gates the next show; connectivity broadcasts update _netCondition and notify
 * an observer that refetches ads when the network recovers.
 */
package com.selvario.libad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class MadAdManager {

    private static final String TAG = "MAD_AD_MANAGER";
    /**
     * The three UI image URLs in uiResList; prepareUiResource downloads each into cacheDir under a
     * file name derived from the URL's hash code.
     */
    static final String IMG_URL_SOUND_ON = "https://img.adhost.example:8187/img/sound_on.png";
    static final String IMG_URL_SOUND_OFF = "https://img.adhost.example:8187/img/sound_off.png";
    static final String IMG_URL_CLOSE_FULL_BANNER = "http://img.adhost.example/img/close_btn.png";

    private static final String MAD_PREF_IS_FIRST_LAUNCHING = "MAD_PREF_IS_FIRST_LAUNCHING";
    private static final String MAD_SDK_PREF = "MAD_SDK_PREF";
    /**
     * Gates most Log.w output; a few Log.d, Log.e and Log.w calls in this class log regardless of
     * this flag.
     */
    private static boolean isDebugable = false;

    private static MadEventListener _listener = null;

    /**
     * Written only by the listener relay methods: success events reset it to ERR_SUCCESS, failure
     * events store the error, and the two close events leave it unchanged.
     */
    private static ErrDesc _lastErr = ErrDesc.ERR_SUCCESS;

    /**
     * Holds the last appId accepted by either init method; both ad types share it, so initializing
     * one type replaces the id the other passes to MadAdActivity.
     */
    private static String _appId = null;

    /**
     * Set once by the first initCommFunction and never reset; the three onAppLifeCycle methods
     * refuse to log while it is false.
     */
    private static boolean _isInitCommFunction = false;

    private static boolean _isInitFullBanner = false;
    private static AdType _adTypeFullBanner = AdType.FULL_BANNER_P;

    /**
     * Null until the first ad list arrives; each newFullBannerTask replaces it, and failed image
     * downloads remove entries. showFullBanner reads it only after _isPreparedImage is true, which
     * is only set after a list has been assigned.
     */
    private static ArrayList<AdInfo> fullBannerAdInfoList = null;
    /**
     * True from the image cache's onComplete until the next reqFullBannerAdList resets it;
     * showFullBanner launches only while it is true.
     */
    private static boolean _isPreparedImage = false;
    /**
     * True from the start of a list request until the images for that list finish caching; while
     * set, initFullBanner will not re-initialize.
     */
    private static boolean _hasReqAdList = false;
    private static ImageCache _imageCache = null;

    private static boolean _isInitVideoAd = false;
    private static AdType _adTypeVideoAd = AdType.VIDEO_P;
    private static VideoAdInfo _videoAdInfo = null;


    public static final int NET_COND_BAD = 0;
    public static final int NET_COND_GOOD = 1;
    /**
     * Starts GOOD and is changed only by the connectivity receiver, so shows proceed until the
     * first broadcast reports a bad network.
     */
    private static int _netCondition = NET_COND_GOOD;

    /**
     * Makes the app-exec log go out at most once per process, however often onAppLifeCycleStart
     * runs.
     */
    private static boolean wasSendLogAppExec = false;

    /**
     * The context from the latest initCommFunction; the connectivity receiver is registered with
     * it only when it is an Activity.
     */
    private static Context _context = null;

    public interface MadEventListener {
        void onInit(AdType type);
        void onFailToInit(ErrDesc err);
        void onReceiveAd(AdType type);
        void onShowAd(AdType type);
        void onClickAd(AdType type);
        void onFailToReceiveAd(ErrDesc err);
        void onCloseFullBanner();
        void onCloseVideAd();
    }

    public static void setListener(MadEventListener listener) {
        MadAdManager._listener = listener;
    }

    static ImageCache getImageCache() {
        return _imageCache;
    }

    public static void setIsDebugable(boolean isDebugable) {
        MadAdManager.isDebugable = isDebugable;
        MadClient.setIsDebugable(isDebugable);
        MadBanner.setIsDebugable(isDebugable);
    }

    /**
     * Any exception yields false, including the NullPointerException when getActiveNetworkInfo
     * returns null because there is no active network.
     */
    private static boolean getNetConnectStatus(Context context) {
        boolean isConnected = false;
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            isConnected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }catch (Exception e) {
            // do nothing..
        }
        if(isDebugable) Log.w(TAG, "getNetConnectStatus : " + isConnected);
        return isConnected;
    }

    /**
     * Marker placed in the upper 16 bits of the packed result for Wi-Fi. It is negative, so the
     * packed value for Wi-Fi is negative too.
     */
    private static final int NETWORK_TYPE_WIFI = -1;
    /**
     * Packs the network type and a rough bandwidth figure into one int. For Wi-Fi the bandwidth is
     * the link speed in Mbps. For mobile it comes from a fixed table keyed by the telephony
     * network type, and for no network or other transports both parts are 0.
     */
    private static int getNetBandwidth(Context context) {
        int bandWidth = 0;
        int netType = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni == null) {
            bandWidth = 0;
            netType = 0;
        } else {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                bandWidth = wm.getConnectionInfo().getLinkSpeed();
                netType = NETWORK_TYPE_WIFI;
            } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    // If the permission is missing, netType stays 0, which is
                    // NETWORK_TYPE_UNKNOWN, so the switch below yields bandwidth 0.
                    netType = tm.getNetworkType();
                } catch (SecurityException e) {
                    // Without the phone-state permission the type stays unknown.
                    e.printStackTrace();
                }

                // Check the connection type
                switch (netType) {
                    // Mobile types not listed here keep bandwidth 0, and onReceive treats any
                    // value under 10 as a bad network.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        bandWidth = 0;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        bandWidth = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        bandWidth = 16;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        bandWidth = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        bandWidth = 21;
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        bandWidth = 6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        bandWidth = 5;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        bandWidth = 100;
                        break;
                }
            } else {
                bandWidth = 0;
                netType = 0;
            }
        }
        // Example: LTE is type 13 with bandwidth 100, giving (13 << 16) + 100 = 852068. Wi-Fi at
        // 72 Mbps gives -65536 + 72 = -65464, and masking with 0xFFFF recovers 72 in both cases.
        if(isDebugable) Log.w(TAG, "getNetBandwidth : Type(" + netType + "), Bandwidth(" + bandWidth + ")");
        // Upper 16 bits: network type, lower 16 bits: bandwidth
        return (netType << 16) + bandWidth;
    }

    public static boolean isInitFullBanner() {
        return _isInitFullBanner;
    }

    public static boolean isInitVideoAd() {
        return _isInitVideoAd;
    }

    public static int getNetCondition() {
        return _netCondition;
    }

    // Shared setup for all ad types; returns false if it had already been done
    static boolean initCommFunction(Context context, String appId) {
        boolean result = true;

        // _context must be set before NetworkChangeReceiver.getInstance runs below, because
        // getInstance reads it to decide where to register.
        _context = context;
        MadClient.init(context, appId);

        if(context != null) {
            getNetConnectStatus(context);
            getNetBandwidth(context);

            NetworkChangeReceiver.getInstance();
            // Deleting before adding leaves netStatusObserver registered exactly once, even when
            // init runs repeatedly.
            NetworkChangeReceiver.getObservable().deleteObserver(netStatusObserver);
            NetworkChangeReceiver.getInstance();
            NetworkChangeReceiver.getObservable().addObserver(netStatusObserver);
        }

        // Only the first call creates the cache folder, fetches UI images and sends lifecycle
        // logs. Later calls still refresh the context and receiver registration, but return false.
        if (!_isInitCommFunction) {
            _isInitCommFunction = true;

            // cacheDir must be assigned before prepareUiResource, because getFile resolves every
            // path against it.
            cacheDir = getIndividualCacheDirectory(context, RES_CACHE_DIR);
            prepareUiResource();
            // Runs after the flag is set above, since onAppLifeCycleStart, called from inside,
            // refuses to log while the flag is false.
            sendAppLifecycleStatus();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns false only for a null appId; otherwise it returns true, whether or not anything was
     * re-initialized. Example: (ctx, "a", true) then (ctx, "a", false) switches _adTypeVideoAd
     * from VIDEO_P to VIDEO_L and reruns initCommFunction, while repeating the first call does
     * nothing.
     */
    public static boolean initVideoAd(Context context, String appId, boolean isPortrait) {
        boolean result = true;
        AdType tempAdType = AdType.VIDEO_P;

        if (appId == null) {
            result = false;
        } else if (isPortrait) {
            tempAdType = AdType.VIDEO_P;
        } else {
            tempAdType = AdType.VIDEO_L;
        }

        if( (!_isInitVideoAd || !_adTypeVideoAd.equals(tempAdType)) && result == true) {
            if(isDebugable) Log.w(TAG, "initVideoAd : Type(" + tempAdType.toString() + ")");

            _appId = appId;
            _adTypeVideoAd = tempAdType;

            initCommFunction(context, appId);

            _isInitVideoAd = true;
        }

        return result;
    }

    /**
     * Outcomes: null appId gives false; an already initialized banner of the same orientation
     * gives true with no work; a list request still in flight gives false with no state change;
     * otherwise it initializes, requests a list when the network is good, and returns true.
     */
    public static boolean initFullBanner(Context context, String appId, boolean isPortrait) {
        boolean result = false;
        AdType tempAdType = AdType.FULL_BANNER_P;

        if(appId == null) {
            result = false;
        } else {
            if(isPortrait) {
                tempAdType = AdType.FULL_BANNER_P;
            } else  {
                tempAdType = AdType.FULL_BANNER_L;
            }

            if(_isInitFullBanner && _adTypeFullBanner.equals(tempAdType)) {
                result = true;
            } else if (_hasReqAdList){
                // Do nothing..
            } else {
                if(isDebugable) Log.w(TAG, "initFullBanner : Type(" + tempAdType.toString() + ")");

                _appId = appId;
                _adTypeFullBanner = tempAdType;

                initCommFunction(context, appId);

                // The image cache is created once and reused across orientation changes.
                if(MadAdManager._imageCache == null) _imageCache = new ImageCache();

                // On a bad network no request is made here; netStatusObserver sends it when a
                // broadcast reports a good network, since _isPreparedImage is still false.
                if(getNetCondition() == NET_COND_GOOD) {
                    reqFullBannerAdList();
                }

                _isInitFullBanner = true;
                result = true;
            }
        }

        return result;
    }

    /**
     * ERR_SUCCESS means only that the request was sent: the activity starts later in onNewAd.
     * Request failures reach errorTask, which only logs and does not call the listener.
     */
    public static ErrDesc showVideoAd(final Context context) {
        ErrDesc err = ErrDesc.ERR_SUCCESS;
        if(!_isInitVideoAd) {
            err = ErrDesc.ERR_BEFORE_INIT;
        } else {
            if(_adTypeVideoAd == null) {
                onFailToInit(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);
                err = ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
            } else {
                if (isDebugable) {
                    Log.w(TAG, "show : " + _adTypeVideoAd.toString() + "[" + _appId + "]");
                }

                if(getNetCondition() == NET_COND_BAD) {
                    if(isDebugable) Log.w(TAG, "Net condition not good");
                    err = ErrDesc.ERR_NET_STATUS_BAD;
                } else {
                    MadClient.reqVideoAd("Video", new MadClient.reqVideoAdReceiver() {
                        @Override
                        public void onNewAd(VideoAdInfo videoAdInfo) {
                            _videoAdInfo = videoAdInfo;

                            // The request log for the received ad goes out before the activity is
                            // launched.
                            MadClient.sendLogAdReq(_videoAdInfo.getAdId());

                            Intent intent = new Intent(context, MadAdActivity.class);
                            intent.putExtra("AppId", _appId);
                            intent.putExtra("AdType", _adTypeVideoAd);
                            intent.putExtra("VideoAdInfo", _videoAdInfo);
                            // With FLAG_ACTIVITY_CLEAR_TOP, an existing MadAdActivity in the task
                            // is brought to the front with the activities above it cleared,
                            // instead of a second copy being stacked.
                            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            context.startActivity(intent);
                        }

                        @Override
                        public void onError(Throwable error) {
                            errorTask(error);
                        }
                    });
                }
            }
        }
        return err;
    }

    /**
     * Launches the ad activity only when the network condition is good and the cached images are
     * ready; otherwise it returns the matching error code.
     */
    public static ErrDesc showFullBanner(final Context context) {
        ErrDesc err =  ErrDesc.ERR_SUCCESS;

        if(!_isInitFullBanner) {
            err = ErrDesc.ERR_BEFORE_INIT;
        } else {
            if(_adTypeFullBanner == null) {
                onFailToInit(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);
                err = ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
            } else {
                if (isDebugable) Log.w(TAG, "show : " + _adTypeFullBanner.toString());

                getNetConnectStatus(context);
                getNetBandwidth(context);

                // When the images are not ready, a new list request starts if the network is good,
                // and the call reports ERR_NOT_PREPARED_IMAGES. A later call can succeed once
                // onComplete sets the flag.
                if(!_isPreparedImage) {
                    if(getNetCondition() == NET_COND_GOOD) {
                        reqFullBannerAdList();
                    }
                    if(isDebugable) Log.w(TAG, "    |-  Not Prepare Images!!!");
                    err =  ErrDesc.ERR_NOT_PREPARED_IMAGES;
                } else {
                    if(getNetCondition() == NET_COND_BAD) {
                        err = ErrDesc.ERR_NET_STATUS_BAD;
                    } else {
                        // The activity receives clones rather than the shared list's objects; an
                        // ad whose clone throws is logged and left out.
                        ArrayList<AdInfo> tempAdInfoList = new ArrayList<AdInfo>(fullBannerAdInfoList.size());
                        for(AdInfo ad : fullBannerAdInfoList) {
                            try {
                                tempAdInfoList.add((AdInfo)ad.clone());
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("AdList", tempAdInfoList);

                        Intent intent = new Intent(context, MadAdActivity.class);
                        intent.putExtra("AppId", _appId);
                        intent.putExtra("AdType", _adTypeFullBanner);

                        intent.putExtras(bundle);
                        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        context.startActivity(intent);

                        // Fetches the next batch right after launching. This resets
                        // _isPreparedImage, so another show before the new images are cached
                        // returns ERR_NOT_PREPARED_IMAGES.
                        reqFullBannerAdList();
                    }
                }
            }
        }

        return err;
    }

    /**
     * Called with each fetched list. It stores the list, logs a request for every ad, then hands
     * the list to the image cache, whose callbacks settle the prepared flags and notify the
     * listener.
     */
    public static void newFullBannerTask(ArrayList<AdInfo> adInfoList) {
        fullBannerAdInfoList = adInfoList;

        for(AdInfo ad : adInfoList) {
            MadClient.sendLogAdReq(ad.getAdId());
        }
        // Relies on _imageCache having been created by initFullBanner.
        _imageCache.prepare(adInfoList, new ImageCache.ImageCachingListener() {
            @Override
            public void onComplete() {
                _isPreparedImage = true;
                _hasReqAdList = false;
                if (isDebugable) Log.w(TAG, "Prepared image!!");

                // Reads the static list at completion time, so ads removed by onFail are not
                // logged as received.
                for (AdInfo ad : fullBannerAdInfoList) {
                    MadClient.sendLogAdRcv(ad.getAdId());
                    if (isDebugable) Log.w(TAG, "    |- " + ad.getCURL());
                }

                onReceiveAd(_adTypeFullBanner);
            }

            @Override
            public void onFail(String imageUrl) {
                // A match needs the click URL to equal the failed image URL exactly. The break
                // right after remove ends the for-each before it can hit a
                // ConcurrentModificationException.
                for (AdInfo rcvAdInfo : fullBannerAdInfoList) {
                    if (rcvAdInfo.getCURL().compareTo(imageUrl) == 0) {
                        fullBannerAdInfoList.remove(rcvAdInfo);
                        break;
                    }
                }
                if (isDebugable) Log.w(TAG, "Could not receive Ad image : " + imageUrl);
            }
        });
    }

    /**
     * Only logs; it neither calls the listener nor resets _hasReqAdList or _isPreparedImage.
     */
    public static void errorTask(Throwable error) {
        if(isDebugable) Log.w(TAG, "Could not receive Ad info");
        error.printStackTrace();
    }

    private static void reqFullBannerAdList() {
        // The flags are set before the asynchronous request, so initFullBanner and
        // netStatusObserver see the request as pending at once.
        _isPreparedImage = false;
        _hasReqAdList = true;

        if(isDebugable) Log.w(TAG, "    |- request : " + (_adTypeFullBanner.equals(AdType.FULL_BANNER_P)? "Popup_P" : "Popup_L"));
        // The placement name sent to the server is chosen by orientation: "Popup_P" for
        // FULL_BANNER_P, otherwise "Popup_L".
        MadClient.reqAd((_adTypeFullBanner.equals(AdType.FULL_BANNER_P)? "Popup_P" : "Popup_L"), new MadClient.reqAdReceiver() {
            @Override
            public void onNewAd(ArrayList<AdInfo> adInfoList) {
                newFullBannerTask(adInfoList);
            }

            @Override
            public void onError(Throwable error) {
                errorTask(error);
            }
        });
    }

    /**
     * Obtains the Application through reflection on ActivityThread.currentApplication, so no
     * context parameter is needed. If the lookup fails, nothing is sent, not even the app-exec
     * log.
     */
    static void sendAppLifecycleStatus() {
        // For Send App Installed & Device Info Log
        Application application = null;
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            application = (Application) method.invoke(null, (Object[]) null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences(MAD_SDK_PREF, Activity.MODE_PRIVATE);
            // The flag defaults to true when absent. Writing false before sending means install
            // and device info go out once, until the app's preferences are cleared.
            boolean isFirstLaunching = pref.getBoolean(MAD_PREF_IS_FIRST_LAUNCHING, true);

            if (isFirstLaunching) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(MAD_PREF_IS_FIRST_LAUNCHING, false);
                editor.apply();

                Log.d(TAG, "sendAppLifecycleStatus : Send Log <App Installed>!");
                MadClient.sendLogAppInstall();

                Log.d(TAG, "sendAppLifecycleStatus : " +
                        "Send Device Info" +
                        "\n\tBuild.MANUFACTURER : " + Build.MANUFACTURER +
                        "\n\tBuild.MODEL : " + Build.MODEL +
                        "\n\tBuild.SERIAL : " + Build.SERIAL +
                        "\n\tBuild.SDK_INT : " + Build.VERSION.SDK_INT +
                        "\n\tCountry Code : " + Locale.getDefault().getCountry()
                );
                MadClient.sendDeviceInfo(
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.SERIAL,
                        String.valueOf(Build.VERSION.SDK_INT),
                        Locale.getDefault().getCountry());
            }

            // Runs on every call; onAppLifeCycleStart's own flag keeps the exec log to one per
            // process.
            onAppLifeCycleStart();
        }
    }

    /**
     * Null until the first initCommFunction; getFile and getFileAbsPathFromUrl depend on it.
     */
    private static File cacheDir = null;

    private static final String RES_CACHE_DIR = "uiImages";
    private static final String[] uiResList =
            {
                    IMG_URL_SOUND_ON,
                    IMG_URL_SOUND_OFF,
                    IMG_URL_CLOSE_FULL_BANNER
            };
    /**
     * Returns false if any UI image was missing and a download was started. The downloads finish
     * asynchronously, so a false result means the files may appear later.
     */
    private static boolean prepareUiResource() {
        boolean prepareDone = true;
        Log.e(TAG, "prepareUiResource");
        for(String urlString : uiResList) {
            File imgFile = getFile(urlString);
            if(!imgFile.exists()) {
                Log.e(TAG, "prepareUiResource : prepare [" + urlString + "]");
                prepareDone = false;
                MadClient.getFile(urlString, new MadClient.GetFileResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String reqUrl, InputStream inputStream) {
                        boolean loadingCompleted = false;
                        File imgFile = getFile(reqUrl);
                        // Data is written to a ".tmp" sibling and renamed only after a full copy.
                        // The final name therefore only ever holds complete files, which the
                        // exists check above relies on.
                        File tmpFile = new File(imgFile.getAbsolutePath() + ".tmp");

                        OutputStream os;
                        try {
                            final int BUFFER_SIZE = 1024 * 32; // 32k
                            os = new BufferedOutputStream(new FileOutputStream(tmpFile), BUFFER_SIZE);
                            try {
                                byte[] bytes = new byte[BUFFER_SIZE];
                                for (;;) {
                                    int count = inputStream.read(bytes, 0, BUFFER_SIZE);
                                    if (count == -1)
                                        break;
                                    os.write(bytes, 0, count);
                                }
                                os.flush();
                                os.close();
                                loadingCompleted = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                try {
                                    os.close();
                                } catch (IOException ignored) {
                                }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "prepareUiResource : FileNotFoundException");
                        } finally {
                            // On a failed copy or a failed rename, the temporary file is deleted
                            // so no partial download is left behind.
                            if (loadingCompleted) {
                                if (!tmpFile.renameTo(imgFile)) {
                                    loadingCompleted = false;
                                    Log.e(TAG, "prepareUiResource : " + imgFile.getAbsolutePath());
                                }
                            }

                            if (!loadingCompleted) {
                                tmpFile.delete();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String reqUrl, Throwable error) {
                        Log.e(TAG, "prepareUiResource : fail to rcv ui res from server!!!");
                    }
                });
            }
        }
        return prepareDone;
    }

    /**
     * The base is the app's internal files directory, with a path under the package name as
     * fallback. If the subfolder cannot be created, the base directory itself is returned.
     */
    private static File getIndividualCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = context.getFilesDir();
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            Log.w(TAG, "Can't define system cache directory! '" + "....." + cacheDirPath + "' will be used.");
            appCacheDir = new File(cacheDirPath);
        }

        File individualCacheDir = new File(appCacheDir, cacheDir);
        if (!individualCacheDir.exists()) {
            if (!individualCacheDir.mkdir()) {
                individualCacheDir = appCacheDir;
            }
        }
        return individualCacheDir;
    }

    /**
     * The same URL always maps to the same file. The directory is recreated if it was deleted
     * since initialization.
     */
    private static File getFile(String imageUri) {
        String fileName = getFileNameFromUrl(imageUri);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, fileName);
    }

    private static String getFileNameFromUrl(String imageUri) {
        // The name is the decimal hash code and can be negative, for example "-1234".
        return String.valueOf(imageUri.hashCode());
    }

    /**
     * Yields the same path as getFile for the same URL, but does not create the directory.
     */
    static String getFileAbsPathFromUrl(String imageUri) {
        return cacheDir + "/" + String.valueOf(imageUri.hashCode());
    }

    /**
     * Returns false before common init. Pause and exit below log on every call, but the exec log
     * is sent at most once per process.
     */
    public static boolean onAppLifeCycleStart() {
        boolean result = true;
        if (!_isInitCommFunction) {
            result = false;
        } else {
            if(!wasSendLogAppExec) {
                wasSendLogAppExec = true;
                MadClient.sendLogAppExec();
            }
        }
        return result;
    }
    public static boolean onAppLifeCyclePause() {
        boolean result = true;
        if (!_isInitCommFunction) {
            result = false;
        } else {
            MadClient.sendLogAppPause();
        }
        return result;
    }
    public static boolean onAppLifeCycleExit() {
        boolean result = true;
        if (!_isInitCommFunction) {
            result = false;
        } else {
            MadClient.sendLogAppExit();
        }
        return result;
    }

    /**
     * The relay methods forward to the listener when one is set and record the outcome in
     * _lastErr.
     */
    static void onInit(AdType type) {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onInit(type);
        _lastErr = ErrDesc.ERR_SUCCESS;
    }
    static void onFailToInit(ErrDesc err) {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onFailToInit(err);
        _lastErr = err;
    }
    static void onReceiveAd(AdType type) {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onReceiveAd(type);
        _lastErr = ErrDesc.ERR_SUCCESS;
    }
    static void onShowAd(AdType type) {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onShowAd(type);
        _lastErr = ErrDesc.ERR_SUCCESS;
    }
    static void onClickAd(AdType type) {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onClickAd(type);
        _lastErr = ErrDesc.ERR_SUCCESS;
    }
    static void onFailToReceiveAd(ErrDesc err) {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onFailToReceiveAd(err);
        _lastErr = err;
    }
    static void onCloseFullBanner() {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onCloseFullBanner();
    }

    static void onCloseVideAd() {
        if(MadAdManager._listener != null)
            MadAdManager._listener.onCloseVideAd();
    }

    /**
     * Returns at once; the banner's init and attachment happen later on the UI thread. Each call
     * adds another full-size RelativeLayout over the activity's content, holding the banner at the
     * top or bottom edge.
     */
    public static MadBanner addBanner(final Activity activity, final AdType adType, final String appId, final boolean isAlignedBottom) {
        final MadBanner banner = new MadBanner(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout rl = new RelativeLayout(activity.getApplicationContext());
                banner.init(adType, appId);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if(isAlignedBottom) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
                // The banner is centered horizontally whichever edge it is aligned to.
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rl.addView(banner, lp);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                activity.addContentView(rl, rlp);
            }
        });

        return banner;
    }

    /**
     * The banner is sized to rect's width and height and offset by its left and top as margins
     * inside a full-size overlay layout.
     */
    public static MadBanner addBanner(final Activity activity, final AdType adType, final String appId, final Rect rect) {
        final MadBanner banner = new MadBanner(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout rl = new RelativeLayout(activity.getApplicationContext());
                banner.init(adType, appId);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        rect.width(), rect.height()
                );
                lp.leftMargin = rect.left;
                lp.topMargin = rect.top;
                rl.addView(banner, lp);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                activity.addContentView(rl, rlp);
            }
        });

        return banner;
    }

    /**
     * Showing calls loadAd each time. Hiding uses INVISIBLE, so the banner keeps its space in the
     * layout.
     */
    public static void setBannerVisibility(Activity activity, final MadBanner banner, final boolean isVisible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isVisible) {
                    banner.setVisibility(View.VISIBLE);
                    banner.loadAd();
                    banner.requestLayout();
                } else {
                    banner.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Singleton broadcast receiver that turns connectivity changes into _netCondition and notifies
     * NetworkObservable's observers.
     */
    static class NetworkChangeReceiver extends BroadcastReceiver {

        private static NetworkChangeReceiver instance;
        private static Context receiverHolder = null;
        private NetworkChangeReceiver() {
        }

        public static NetworkChangeReceiver getInstance() {
            if (instance == null) {
                if(isDebugable) Log.w(TAG, "create " + NetworkChangeReceiver.class.getSimpleName());
                instance = new NetworkChangeReceiver();
            }
            try {
                // When _context has changed, the receiver is unregistered from the old holder so
                // it can be registered with the new one.
                if(receiverHolder != null && receiverHolder != MadAdManager._context) {
                    receiverHolder.unregisterReceiver(instance);
                    receiverHolder = null;
                }

                // Only an Activity context is registered. With any other context no broadcasts
                // arrive, and _netCondition keeps its last value.
                if(receiverHolder == null && MadAdManager._context instanceof Activity) {
                    receiverHolder = MadAdManager._context;
                    IntentFilter intentFilter = new IntentFilter(
                            ConnectivityManager.CONNECTIVITY_ACTION);
                    if(intentFilter != null) {
                        try {
                            MadAdManager._context.registerReceiver(instance, intentFilter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.w(TAG, "intentFilter is null");
                    }
                    if(isDebugable) Log.w(TAG, "registerReceiver [" + "CONNECTIVITY_CHANGE]");
                }
            } catch (Exception e) {
                // Any failure while registering forces the condition to GOOD, so shows are not
                // blocked.
                _netCondition = NET_COND_GOOD;
                e.printStackTrace();
            }
            return instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(isDebugable) Log.d(NetworkChangeReceiver.class.getSimpleName(), "Connection status changed");
            boolean isConnect = MadAdManager.getNetConnectStatus(context);
            // The mask keeps only the lower 16 bits, the bandwidth, discarding the packed network
            // type.
            int bw = MadAdManager.getNetBandwidth(context) & 0x0000FFFF;

            // Example: HSUPA gives 6, which is below 10, so the condition is BAD; UMTS gives 16,
            // so it is GOOD; no connection is BAD regardless of bandwidth.
            if(!isConnect || bw < 10) {
                _netCondition = NET_COND_BAD;
            } else {
                _netCondition = NET_COND_GOOD;
            }
            if(isDebugable) Log.w(TAG, "onReceive");
            NetworkChangeReceiver.getObservable().connectionChanged();
        }

        public static NetworkObservable getObservable() {
            return NetworkObservable.getInstance();
        }

        /**
         * Singleton Observable that carries connectivity-change notifications to registered
         * observers.
         */
        public static class NetworkObservable extends Observable {
            private static NetworkObservable instance = null;

            private NetworkObservable() {
            }

            public void connectionChanged() {
                // java.util.Observable ignores notifyObservers unless setChanged was called first.
                setChanged();
                notifyObservers();
            }

            public static NetworkObservable getInstance() {
                if (instance == null) {
                    instance = new NetworkObservable();
                }
                return instance;
            }
        }

    }

    /**
     * After a connectivity change, refetches the full-banner list when the banner is initialized,
     * the network is good and no images are prepared, for example after a request was skipped on a
     * bad network.
     */
    static Observer netStatusObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if(isDebugable) Log.w(TAG, "onReceive CONNECTIVITY_CHANGE");
            if(_isInitFullBanner && getNetCondition() == MadAdManager.NET_COND_GOOD) {
                if(!_isPreparedImage) {
                    reqFullBannerAdList();
                }
            }
        }
    };
}
