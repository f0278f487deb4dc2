/*
 * Asks for reward videos through the page bridge and reads the answers the app sends back to the
 * page's callbacks. It also checks the app's own toasts and the watched-video count that
 * MainActivity stores in preferences. Before consent, every video handler answers with an error
 * naming the SDK as not initialised. After consent, each handler plays its video and answers with
 * status 1 and the ad event flags. The test then checks that the count goes up by one on the next
 * resume and by no more after that. The static helpers here are shared with AdWallTest.
 */
package com.callator.youyizhuan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.rewardvideo.RewardVideoManager;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.PrefsUtil;

/**
 * The reward videos the page asks for (natShowGDTVideo, natShowTouTiaoVideo, natShowKSVideo), from
 * the SDK start after consent to the answer the page gets and the count MainActivity keeps.
 */
public class RewardVideoTest extends AppTestBase {

    /**
     * The page's request payload; its serverData is echoed back in the answer, gold drives the
     * gold toast, and the two tips become the start and end toasts.
     */
    static final String SERVER_DATA = "{\"serverData\":{\"ad_tips_star\":\"看完视频领奖励\",\"ad_tips_end\":\"奖励已到账\",\"gold\":\"0.30\"}}";

    static TbsBridgeWebView page(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Started, consented and logged in, with the page loaded. */
    static ActivityController<MainActivity> loggedIn() {
        // startApp(true) starts with consent already given, so the SDKs are started and the login
        // can run before the page loads.
        ActivityController<MainActivity> controller = startApp(true);
        TbsBridgeWebView page = page(controller.get());
        waitUntil("the page", () -> shadowOf((WebView) page.getView()).getLastLoadedUrl() != null);
        return controller;
    }

    /** What the page's script would send for WebViewJavascriptBridge.callHandler(name, data, cb). */
    static void call(TbsBridgeWebView page, String handler, String data, String callbackId) throws Exception {
        // The data field holds a JSON string rather than a nested object, the same form the page
        // script sends.
        JSONObject message = new JSONObject().put("handlerName", handler).put("data", data);
        if (callbackId != null) {
            message.put("callbackId", callbackId);
        }
        // The message goes straight into the bridge's receiving method, and idling runs the
        // handler together with anything it posts to the main thread.
        page.onPageMessage(message.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's answer to callbackId, its responseData parsed. */
    static JSONObject answer(TbsBridgeWebView page, String callbackId) throws Exception {
        JSONObject found = null;
        // Every match is kept and the last one wins, so a reused callbackId such as cb_gdt reads
        // the newest answer.
        for (JSONObject message : sentToPage()) {
            if (callbackId.equals(message.optString("responseId"))) {
                found = message;
            }
        }
        assertNotNull("no answer to " + callbackId, found);
        // responseData is itself a JSON string, so it is parsed a second time.
        return new JSONObject(found.getString("responseData"));
    }

    /** The texts of the app's own toasts shown so far, in order. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Only toasts whose custom view has native_toast_msg are counted; plain toasts such as
            // the SDK error toast are skipped.
            if (toast.getView() != null && toast.getView().findViewById(R.id.native_toast_msg) != null) {
                texts.add(((TextView) toast.getView().findViewById(R.id.native_toast_msg)).getText().toString());
            }
        }
        return texts;
    }

    static int watchedVideos() {
        // The count defaults to 0 when the key was never written.
        return PrefsUtil.getInstance().getInt(PreferenceKeys.videoTimeKey, 0);
    }

    @Before
    public void clearShownFlags() {
        // Singletons outlive a test: drop a shown flag another test left unread.
        RewardVideoManager.getInstance().consumeShowPending();
        ToutiaoRewardAdManager.getInstance().consumeRewardPending();
        KsRewardVideoManager.getInstance().consumeAdShown();
    }

    /**
     * Answer of a video watched to the end: shown, rewarded, completed and not clicked, with
     * serverData passed back unchanged.
     */
    private static void assertClosedAnswer(JSONObject answer, int expose) throws Exception {
        assertEquals(1, answer.getInt("status"));
        JSONObject data = answer.getJSONObject("data");
        assertEquals(1, data.getInt("adShow"));
        assertEquals(expose, data.getInt("adExpose"));
        assertEquals(0, data.getInt("adClick"));
        assertEquals(1, data.getInt("adReward"));
        assertEquals(1, data.getInt("adComplete"));
        assertEquals("0.30", data.getJSONObject("serverData").getString("gold"));
    }

    /** Shows one video, checks its toasts, then that MainActivity counts it once on resume. */
    private static JSONObject watch(ActivityController<MainActivity> controller, String handler) throws Exception {
        TbsBridgeWebView page = page(controller.get());
        int before = watchedVideos();
        call(page, handler, SERVER_DATA, "cb_video");
        // Watching alone does not change the count; the count only changes when MainActivity
        // resumes.
        assertEquals(before, watchedVideos());
        JSONObject answer = answer(page, "cb_video");
        List<String> toasts = toasts();
        // The gold toast and the start tips come when the video is ready (in either order), the
        // end tips when it has played.
        assertEquals(3, toasts.size());
        assertTrue(toasts.containsAll(Arrays.asList("新人福利：完整观看视频可获得0.30元", "看完视频领奖励")));
        assertEquals("奖励已到账", toasts.get(2));

        controller.pause().resume();
        assertEquals(before + 1, watchedVideos());
        // A second resume with nothing new shown must leave the count at before + 1, which shows
        // the shown flag is used up.
        controller.pause().resume();
        assertEquals(before + 1, watchedVideos());
        return answer;
    }

    @Test
    public void beforeConsentNoSdkHasStartedAndVideosFailThenConsentStartsThem() throws Exception {
        ActivityController<MainActivity> controller = startApp(false);
        TbsBridgeWebView page = page(controller.get());
        call(page, "natShowGDTVideo", SERVER_DATA, "cb_gdt");
        JSONObject gdt = answer(page, "cb_gdt");
        call(page, "natShowTouTiaoVideo", "", "cb_tt");
        JSONObject tt = answer(page, "cb_tt");

        assertEquals(0, gdt.getInt("status"));
        // 6001 with the SDK-not-initialised message is the GDT answer, which still echoes
        // serverData; the TouTiao answer is compared as the exact string with code T_4002 and no
        // serverData.
        assertEquals(6001, gdt.getJSONObject("data").getInt("code"));
        assertEquals("SDK未初始化", gdt.getJSONObject("data").getString("msg"));
        assertEquals("0.30", gdt.getJSONObject("data").getJSONObject("serverData").getString("gold"));
        assertEquals("{\"status\":0,\"data\":{\"code\":\"T_4002\",\"msg\":\"SDK未初始化\"}}", tt.toString());
        // Failed handlers show no app toasts, so the tips toasts only come from a video that is
        // ready.
        assertEquals(0, toasts().size());

        // Consent is given after the activity has started; idling lets the SDKs start, and the
        // same handlers then answer with status 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.rightBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        call(page, "natShowGDTVideo", SERVER_DATA, "cb_gdt");
        assertEquals(1, answer(page, "cb_gdt").getInt("status"));
        call(page, "natShowTouTiaoVideo", SERVER_DATA, "cb_tt");
        assertEquals(1, answer(page, "cb_tt").getInt("status"));
    }

    @Test
    public void gdtVideoAnswersThePageWhenClosedWithTipsAndIsCountedOnResume() throws Exception {
        assertClosedAnswer(watch(loggedIn(), "natShowGDTVideo"), 1);
    }

    @Test
    public void toutiaoVideoAnswersThePageWhenClosedWithTipsAndIsCountedOnResume() throws Exception {
        assertClosedAnswer(watch(loggedIn(), "natShowTouTiaoVideo"), 1);
    }

    @Test
    public void kuaishouVideoAnswersThePageWhenClosedWithTipsAndIsCountedOnResume() throws Exception {
        // The Kuaishou manager has no expose event: adExpose stays 0.
        assertClosedAnswer(watch(loggedIn(), "natShowKSVideo"), 0);
    }

    @Test
    public void toutiaoVideoWhoseRewardTheServerRejectsAnswersNoReward() throws Exception {
        TbsBridgeWebView page = page(loggedIn().get());
        // The static flag makes the server refuse the reward; the finally block restores it so
        // that later tests in the same process are rewarded again.
        TTAdSdk.rewardAccepted = false;
        try {
            call(page, "natShowTouTiaoVideo", SERVER_DATA, "cb_tt");
        } finally {
            TTAdSdk.rewardAccepted = true;
        }
        JSONObject data = answer(page, "cb_tt").getJSONObject("data");
        // The video still counts as complete, but adReward is 0 because the server refused it.
        assertEquals(1, data.getInt("adComplete"));
        assertEquals(0, data.getInt("adReward"));
    }
}
