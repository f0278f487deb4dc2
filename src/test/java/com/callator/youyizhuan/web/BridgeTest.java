/*
 * Checks the bridge itself with PageTestBase playing the page's side. Requests go in by handler
 * name and come back under their callback id. A call from the app to the page's wapIsLoadFinish is
 * held until the page's first message, and the page's reply to it counts as the page being loaded,
 * which hides the welcome view. The bridge script is injected again each time a page finishes
 * loading.
 */
package com.callator.youyizhuan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/**
 * The bridge itself: requests by name with an answer by callback id, the app calling the page's
 * handler and taking its answer, and the script the view injects as the page's side.
 */
public class BridgeTest extends PageTestBase {

    @Test
    public void pageCallsByNameAndAppCallsThePage() throws Exception {
        MainActivity activity = startMain();
        TbsBridgeWebView tbs = tbs(activity);

        // wapIsLoadFinish waits in the bridge until the page is there.
        assertNull(sentTo("wapIsLoadFinish"));
        // natFunSupportCheck takes a bare handler name rather than JSON and answers "1" for a
        // known handler and "0" for an unknown one; an empty name counts as unknown.
        assertEquals("1", call(tbs, "natFunSupportCheck", "natOpenNewWeb"));
        assertEquals("0", call(tbs, "natFunSupportCheck", "natNoSuchThing"));
        assertEquals("0", call(tbs, "natFunSupportCheck", ""));
        // A name that matches no handler goes to the default handler, which answers this fixed
        // text.
        assertEquals("DefaultHandler response data", call(tbs, "natNoSuchThing", "{}"));

        // The first page message let the queued call out; the page's answer means loaded.
        JSONObject loadCall = sentTo("wapIsLoadFinish");
        assertNotNull(loadCall);
        View welcome = activity.findViewById(R.id.welcomeView);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // Replying with the call's callbackId as responseId is how the page answers the app's
        // call, and that reply means the page has loaded.
        tbs.onPageMessage(new JSONObject().put("responseId", loadCall.getString("callbackId"))
                .put("responseData", "").toString());
        idle();
        // The welcome view hides after a delay, so the main looper is run 10 s ahead before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, welcome.getVisibility());

        // A page loaded anew gets the bridge script when it has finished.
        RecordingWebView.scripts.clear();
        shadowOf(sys(tbs)).getWebViewClient().onPageFinished(sys(tbs), "http://127.0.0.1/next.html");
        idle();
        assertTrue(RecordingWebView.scripts.get(0).contains("window.WebViewJavascriptBridge = {"));
    }
}
