package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;

public class LifeCycleTest extends AdTestSupport {

    @Test
    public void installOnceExecOncePerProcessPauseAndExitOnEachCall() throws Exception {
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
        assertEquals(64, deviceInfo.getString("DUID").length());

        newProcess();
        MadAdManager.initVideoAd(activity, APP_ID, true);
        awaitLibraryThreads();
        assertEquals(1, logs("/App/Inst").size());
        assertEquals(1, logs("/di").size());
        assertEquals(2, logs("/App/Exec").size());
    }
}
