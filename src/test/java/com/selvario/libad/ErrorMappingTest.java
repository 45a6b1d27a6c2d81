/*
 * Checks how failed ad requests reach the listener. Four replies forced on /ad_req_1 must each
 * surface as a specific onFailToReceiveAd code, and two of them must also produce an /AD/Error
 * log. After five seconds of main-looper time, every failed banner must request again. The second
 * test stops StandInServer to get ERR_CONN_FAIL, restarts it, and expects the retried banner to be
 * impressed.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class ErrorMappingTest extends AdTestSupport {

    @Test
    public void serverAnswersReachListenerAsErrors() throws Exception {
        // Each row pairs a raw reply body with the listener event it must cause; the last row is
        // well-formed JSON with ResCode 0 but an empty ADInfoList, which must still fail, as
        // ERR_RES_NOT_FOUND.
        String[][] cases = {
                {"{\"ResCode\":\"1002\"}", "onFailToReceiveAd ERR_NO_ASSIGNED_AD"},
                {"{\"ResCode\":\"1003\"}", "onFailToReceiveAd ERR_ETC"},
                {"<html>not json</html>", "onFailToReceiveAd ERR_PARAM_PARSING_FAIL"},
                {"{\"ResCode\":\"0\",\"ADInfoList\":[]}", "onFailToReceiveAd ERR_RES_NOT_FOUND"}};
        for (String[] c : cases) {
            // replyOnce makes only the next POST to /ad_req_1 return this body verbatim, so each
            // loop pass's banner consumes its own case and no other.
            StandInServer.replyOnce("/ad_req_1", c[0]);
            MadAdManager.addBanner(newActivity(), AdType.BANNER, APP_ID, true);
            awaitEvent(c[1]);
        }
        // Only two of the four cases produce an /AD/Error log; sorting the codes makes the check
        // independent of the order in which the logs arrive.
        await("error logs", () -> logs("/AD/Error").size() == 2);
        List<String> codes = new ArrayList<>();
        for (JSONObject body : logs("/AD/Error")) {
            codes.add(body.getString("Error Code"));
        }
        codes.sort(null);
        assertEquals("[2002, 2003]", codes.toString());

        awaitLibraryThreads();
        // Five seconds of main-looper time lets every failed banner fire its retry, so the
        // /AD/Request count reaches cases.length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("each banner trying again", () -> logs("/AD/Request").size() == cases.length);

        // StandInServer answers an AppID that is not in the AppIDs list of ads.json with ResCode
        // 1001, which must fail at init rather than at ad receipt.
        MadAdManager.addBanner(newActivity(), AdType.BANNER, "unregistered-app", true);
        awaitEvent("onFailToInit ERR_INVALID_APP");
    }

    @Test
    public void noServerListeningGivesConnFailAndBannerTriesAgain() throws Exception {
        StandInServer.stop();
        try {
            MadAdManager.addBanner(newActivity(), AdType.BANNER, APP_ID, true);
            awaitEvent("onFailToReceiveAd ERR_CONN_FAIL");
        } finally {
            StandInServer.start();
        }
        awaitLibraryThreads();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitLog("/AD/Impressed", "banner-n-1");
    }
}
