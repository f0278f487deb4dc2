/*
 * Plays the page's side of the bridge for the web tests. send builds the message the page's script
 * would post and passes it to onPageMessage. answer and sentTo search every message the bridge has
 * sent to the page, matched by responseId or by handlerName. Each test should start with
 * startMain, which waits for the first page load, and use call when the answer comes at once. Use
 * send followed by answer when the answer only comes later, such as after a dialog button is
 * pressed.
 */
package com.callator.youyizhuan.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import lib.common.core.event.EventDispatcher;

/**
 * Plays the page's side of the bridge: sends what the page's script sends to
 * TbsBridgeWebView.onPageMessage and reads every message the bridge sends back to the page.
 */
public abstract class PageTestBase extends AppTestBase {

    /**
     * A counter shared by all tests that keeps callback ids unique; it is never reset, so ids keep
     * growing from one test to the next.
     */
    private static int nextId;

    @Before
    public void resetPageState() {
        // Listeners of activities from earlier tests go with the old dispatcher.
        EventDispatcher.init();
    }

    static void idle() {
        // idle runs only the main looper tasks that are due now; tests use idleFor when a delayed
        // task must run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity after consent and login, its page loading. */
    static MainActivity startMain() {
        MainActivity activity = startApp(true).get();
        // This waits until the WebView has loaded some URL, so the bridge has a page to talk to.
        waitUntil("the page load", () -> shadowOf(sys(tbs(activity))).getLastLoadedUrl() != null);
        return activity;
    }

    static TbsBridgeWebView tbs(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static WebView sys(TbsBridgeWebView tbs) {
        // The cast assumes getView returns an android.webkit.WebView; any other view type fails
        // with a ClassCastException.
        return (WebView) tbs.getView();
    }

    /** The last call the app made to the page's handler of that name, or null. */
    static JSONObject sentTo(String handlerName) {
        // The loop keeps going after a match, so the last message to that handler wins.
        JSONObject found = null;
        for (JSONObject message : sentToPage()) {
            if (handlerName.equals(message.optString("handlerName"))) {
                found = message;
            }
        }
        return found;
    }

    /** The answer sent to the page for callbackId, or null when none came. */
    static String answer(String callbackId) {
        for (JSONObject message : sentToPage()) {
            // The first match is returned; since nextId makes callback ids unique, there is at
            // most one answer for each id.
            if (callbackId.equals(message.optString("responseId"))) {
                return message.optString("responseData");
            }
        }
        return null;
    }

    /** As the page's callHandler(name, data, cb); returns the callback id. */
    static String send(TbsBridgeWebView tbs, String handlerName, String data) {
        // For example, the third send in a run gives "cb_3_test".
        String callbackId = "cb_" + (++nextId) + "_test";
        try {
            JSONObject message = new JSONObject();
            message.put("handlerName", handlerName);
            message.put("data", data);
            message.put("callbackId", callbackId);
            tbs.onPageMessage(message.toString());
        } catch (Exception e) {
            // A JSON error becomes a test failure rather than a checked exception every caller
            // would have to handle.
            throw new AssertionError(e);
        }
        // Idling lets the handler run and post its answer before the id is returned, so answer can
        // find it right away.
        idle();
        return callbackId;
    }

    /** Calls the handler as the page does and returns its answer (null when it gave none). */
    static String call(TbsBridgeWebView tbs, String handlerName, String data) {
        return answer(send(tbs, handlerName, data));
    }

    static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // A toast with no view, or no toast at all, gives null; otherwise the text is read from
        // the native_toast_msg view of the toast's layout.
        if (toast == null || toast.getView() == null) {
            return null;
        }
        return ((TextView) toast.getView().findViewById(R.id.native_toast_msg)).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns from the queue, so calls in a row read the
        // starts one by one.
        return shadowOf(activity).getNextStartedActivity();
    }
}
