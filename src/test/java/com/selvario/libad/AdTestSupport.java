/*
 * Gives each test a fresh link to the library. Before each test it restores the library's static
 * fields, sets a device id, starts StandInServer, clears its logs and installs a listener. The
 * listener records each callback in events as its name and argument. After each test it joins the
 * library's threads. The helpers set the network state, build activities, poll the main looper
 * until a condition holds or 10 s pass, and read server logs by path and ADID.
 */
package com.selvario.libad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Joins each test to the library as an app would: a device id, a listener that records the events,
 * the stand-in servers up, and the library's process-wide state as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestSupport {
    static final String APP_ID = "test-app";
    /**
     * Keyed by Field. A value is stored the first time newProcess meets its field and only read
     * after that, so every test restores the values seen at the first reset.
     */
    private static final Map<Field, Object> firstValues = new HashMap<>();

    /**
     * Copy-on-write, so tests can read the list while callbacks add to it from any thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void joinLibrary() throws Exception {
        // The reset runs first, so the listener and server set up below are not wiped by it.
        newProcess();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "robolectric-device");
        StandInServer.start();
        // Log counts asserted in a test then cover only that test's requests.
        StandInServer.clearLogs();
        MadAdManager.setListener(new MadAdManager.MadEventListener() {
            public void onInit(AdType type) { events.add("onInit " + type); }
            public void onFailToInit(ErrDesc err) { events.add("onFailToInit " + err); }
            public void onReceiveAd(AdType type) { events.add("onReceiveAd " + type); }
            public void onShowAd(AdType type) { events.add("onShowAd " + type); }
            public void onClickAd(AdType type) { events.add("onClickAd " + type); }
            public void onFailToReceiveAd(ErrDesc err) { events.add("onFailToReceiveAd " + err); }
            public void onCloseFullBanner() { events.add("onCloseFullBanner"); }
            public void onCloseVideAd() { events.add("onCloseVideAd"); }
        });
    }

    /** Lets this test's requests end before the device is reset, so none reaches the next test. */
    @After
    public void awaitLibraryThreads() throws InterruptedException {
        // Matches by class name, so only threads whose class is in the library package are waited
        // for, at most 5 s each. Plain java.lang.Thread instances do not match.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith("com.selvario.libad.")) {
                t.join(5000);
            }
        }
    }

    /** The library keeps its state in statics; a new process starts from their first values. */
    static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {MadAdManager.class, MadAdManager.NetworkChangeReceiver.class,
                MadAdManager.NetworkChangeReceiver.NetworkObservable.class, MadClient.class, MadBanner.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Final statics are skipped, because Field.set refuses them.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (!firstValues.containsKey(f)) {
                        firstValues.put(f, f.get(null));
                    }
                    f.set(null, firstValues.get(f));
                }
            }
        }
    }

    /** The view an activity set as its content. */
    static ViewGroup contentRoot(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Sets the device's network as the system would (type -1: none), then delivers its broadcast. */
    static void network(Activity activity, int type, int speed) {
        // A type of -1 gives a null active network, meaning no connection. Any other type gives a
        // connected NetworkInfo of that type. speed is used both as the Wi-Fi link speed and as
        // the telephony network type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setLinkSpeed(speed);
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkType(speed);
        // Idling after the broadcast runs its receivers before this method returns.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the library's threads do their work. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 s of wall time. Each pass runs the tasks due on the main looper and
        // sleeps 20 ms. The last idle runs anything posted by the work that met the condition.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void awaitEvent(String event) throws InterruptedException {
        // The message carries the events received so far, so a timeout shows what did arrive.
        await(event + " in " + events, () -> events.contains(event));
    }

    static List<JSONObject> logs(String path) {
        try {
            return StandInServer.logs(path);
        } catch (Exception e) {
            // Checked exceptions are wrapped so that lambdas passed to await can call logs.
            throw new AssertionError(e);
        }
    }

    static void awaitLog(String path, String adId) throws InterruptedException {
        await(path + " for " + adId, () -> {
            for (JSONObject body : logs(path)) {
                // optString returns an empty string when ADID is missing, so such bodies never
                // match.
                if (adId.equals(body.optString("ADID"))) {
                    return true;
                }
            }
            return false;
        });
    }
}
