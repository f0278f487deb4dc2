/*
 * Shared Robolectric setup for the app tests. A BackendServer starts once per test class, and its
 * URL is published through the system properties yyz.api.base and yyz.wx.base. Each test begins
 * with no recorded page scripts and empty FileProvider folder caches. Helpers launch MainActivity,
 * pump the main looper until a condition holds, and decode the messages the bridge sent to pages
 * from the recorded scripts.
 */
package com.callator.youyizhuan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Starts the backend stand-in and points the app's API and WeChat bases at it; the app itself is
 * started by Robolectric from the manifest (YYApplication), then MainActivity as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

    /** Keeps every script the app runs in a page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static so it outlives each WebView, and forgetPageScripts clears it before
         * every test.
         */
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on after recording keeps the shadow's usual handling of the script.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Marks a bridge delivery: the text after it, up to the last ')', is one JSON string literal
     * holding the message.
     */
    private static final String ENTRY = "_handleMessageFromNative(";

    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendServer.start(0);
        // The properties are set in @BeforeClass, so they are in place before any test in the
        // class launches the app.
        System.setProperty("yyz.api.base", backend.baseUrl());
        System.setProperty("yyz.wx.base", backend.baseUrl());
    }

    @Before
    public void forgetPageScripts() {
        RecordingWebView.scripts.clear();
    }

    /** Every message the bridge has sent to a page, in order. */
    protected static List<JSONObject> sentToPage() {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            int at = script.indexOf(ENTRY);
            if (at < 0) {
                continue;
            }
            try {
                // For _handleMessageFromNative("{\"a\":1}") the cut is the quoted literal;
                // JSONTokener unquotes it to {"a":1}, and that string is parsed again as an
                // object.
                String quoted = script.substring(at + ENTRY.length(), script.lastIndexOf(')'));
                messages.add(new JSONObject((String) new JSONTokener(quoted).nextValue()));
            } catch (JSONException e) {
                // A malformed message fails the test and shows the whole script.
                throw new AssertionError(script, e);
            }
        }
        return messages;
    }

    /** FileProvider keeps each authority's folders for the process; each test has new ones. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // The private static field sCache is reached by reflection; clearing it makes FileProvider
        // read its folder configuration again for the next test's context.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds; worker threads answer through it. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds. Each round idles the main looper, checks the condition, then
        // sleeps 20 ms so worker threads can post their results.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the loop keeps waiting until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Launches MainActivity; with agree, presses the consent dialog's agree button. */
    protected static ActivityController<MainActivity> startApp(boolean agree) {
        // setup drives the activity through create, start, post-create, resume and visible, so any
        // dialog shown at startup exists when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (agree) {
            Dialog consent = ShadowDialog.getLatestDialog();
            consent.findViewById(R.id.rightBtn).performClick();
            // Idling after the click lets the work the button posted to the main looper run before
            // the caller continues.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
