/*
 * Checks the app life-cycle logs. Before any init, each life-cycle call returns false, and after
 * initVideoAd they return true. /App/Inst and /di are sent once per install and /App/Exec once per
 * process, while each pause or exit call sends its own log. The second test inits with a fixed
 * ANDROID_ID and no phone-state permission, then again in a new process with the permission, and
 * expects a 64-character DUID on the second exec log.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

public class LifeCycleTest extends AdTestSupport {

    @Test
    public void installOnceExecOncePerProcessPauseAndExitOnEachCall() throws Exception {
        // These refused calls send nothing, as the counts below confirm: two /App/Pause logs for
        // the two calls made after init, not three.
        assertFalse(MadAdManager.onAppLifeCycleStart());
        assertFalse(MadAdManager.onAppLifeCyclePause());
        assertFalse(MadAdManager.onAppLifeCycleExit());

        Activity activity = newActivity();
        MadAdManager.initVideoAd(activity, APP_ID, true);
        assertTrue(MadAdManager.onAppLifeCycleStart());
        assertTrue(MadAdManager.onAppLifeCyclePause());
        assertTrue(MadAdManager.onAppLifeCyclePause());
        assertTrue(MadAdManager.onAppLifeCycleExit());
        awaitLibraryThreads();
        assertEquals(1, logs("/App/Inst").size());
        assertEquals(1, logs("/App/Exec").size());
        assertEquals(2, logs("/App/Pause").size());
        assertEquals(1, logs("/App/Exit").size());
        JSONObject deviceInfo = logs("/di").get(0);
        assertEquals("35", deviceInfo.getString("OSV"));
        // The DUID is checked only by its length, 64 characters.
        assertEquals(64, deviceInfo.getString("DUID").length());

        // After newProcess, a second init adds only an /App/Exec log; /App/Inst and /di stay at
        // one, so the install state outlives the process.
        newProcess();
        MadAdManager.initVideoAd(activity, APP_ID, true);
        awaitLibraryThreads();
        assertEquals(1, logs("/App/Inst").size());
        assertEquals(1, logs("/di").size());
        assertEquals(2, logs("/App/Exec").size());
    }

    @Test
    public void fixedAndroidIdWithoutTelephonyIdStillInits() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Activity activity = newActivity();
        ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
        telephony.setReadPhoneStatePermission(false);
        MadAdManager.initVideoAd(activity, APP_ID, true);

        newProcess();
        telephony.setReadPhoneStatePermission(true);
        MadAdManager.initVideoAd(activity, APP_ID, true);
        awaitLibraryThreads();
        assertEquals(2, logs("/App/Exec").size());
        assertEquals(64, logs("/App/Exec").get(1).getString("DUID").length());
    }
}
