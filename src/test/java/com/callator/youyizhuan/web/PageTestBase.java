package com.callator.youyizhuan.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import lib.common.core.event.EventDispatcher;

/**
 * Plays the page's side of the bridge: sends what the page's script sends to
 * TbsBridgeWebView.onPageMessage and reads every message the bridge sends back to the page.
 */
@Config(shadows = PageTestBase.RecordingWebView.class)
public abstract class PageTestBase extends AppTestBase {

    /** Keeps every script run in a page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String ENTRY = "_handleMessageFromNative(";
    private static int nextId;

    @Before
    public void resetPageState() {
        RecordingWebView.scripts.clear();
        // Listeners of activities from earlier tests go with the old dispatcher.
        EventDispatcher.init();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity after consent and login, its page loading. */
    static MainActivity startMain() {
        MainActivity activity = startApp(true).get();
        waitUntil("the page load", () -> shadowOf(sys(tbs(activity))).getLastLoadedUrl() != null);
        return activity;
    }

    static TbsBridgeWebView tbs(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static WebView sys(TbsBridgeWebView tbs) {
        return (WebView) tbs.getView();
    }

    /** Every message the bridge has sent to a page, in order. */
    static List<JSONObject> sent() {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            int at = script.indexOf(ENTRY);
            if (at < 0) {
                continue;
            }
            try {
                String quoted = script.substring(at + ENTRY.length(), script.lastIndexOf(')'));
                messages.add(new JSONObject((String) new JSONTokener(quoted).nextValue()));
            } catch (org.json.JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        return messages;
    }

    /** The last call the app made to the page's handler of that name, or null. */
    static JSONObject sentTo(String handlerName) {
        JSONObject found = null;
        for (JSONObject message : sent()) {
            if (handlerName.equals(message.optString("handlerName"))) {
                found = message;
            }
        }
        return found;
    }

    /** The answer sent to the page for callbackId, or null when none came. */
    static String answer(String callbackId) {
        for (JSONObject message : sent()) {
            if (callbackId.equals(message.optString("responseId"))) {
                return message.optString("responseData");
            }
        }
        return null;
    }

    /** As the page's callHandler(name, data, cb); returns the callback id. */
    static String send(TbsBridgeWebView tbs, String handlerName, String data) {
        String callbackId = "cb_" + (++nextId) + "_test";
        try {
            JSONObject message = new JSONObject();
            message.put("handlerName", handlerName);
            message.put("data", data);
            message.put("callbackId", callbackId);
            tbs.onPageMessage(message.toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
        return callbackId;
    }

    /** Calls the handler as the page does and returns its answer (null when it gave none). */
    static String call(TbsBridgeWebView tbs, String handlerName, String data) {
        return answer(send(tbs, handlerName, data));
    }

    static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.native_toast_msg)).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
