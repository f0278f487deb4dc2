/*
 * Gives the share tests a started MainActivity whose bridge web view has loaded its page, and lets
 * them act as that page. send builds a {handlerName, data, callbackId} message with a fresh id,
 * hands it to onPageMessage and drains the main looper. answer then scans what sentToPage()
 * returns for a message whose responseId matches. call and result chain the two, so a handler that
 * answers only after a later step reads as null until the test drives that step, for instance
 * through answerPermissionRequest.
 */
package com.callator.youyizhuan.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Starts the app to its page, then plays the page's side of the bridge: a message into
 * TbsBridgeWebView.onPageMessage, the answer read back from the script sent to the page.
 */
abstract class PageTestBase extends AppTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected TbsBridgeWebView tbs;
    /**
     * Counter behind the callback ids; JUnit makes a new instance per test, so ids start again at
     * cb_1 in every test.
     */
    private int ids;

    @Before
    public void openPage() {
        // Started with true, which ConsentTest shows leaves consent stored, so no consent dialog
        // blocks the page.
        controller = startApp(true);
        activity = controller.get();
        tbs = activity.findViewById(R.id.webView);
        // Handlers are only exercised once the web view has loaded some URL.
        waitUntil("the page", () -> shadowOf(web()).getLastLoadedUrl() != null);
    }

    protected WebView web() {
        // The bridge view wraps a platform WebView; the cast is what lets shadowOf read its last
        // loaded URL.
        return (WebView) tbs.getView();
    }

    /** Sends {handlerName, data, callbackId} as the page does. */
    protected String send(String handler, String data) throws JSONException {
        // Pre-increment makes the first id cb_1.
        String id = "cb_" + (++ids);
        tbs.onPageMessage(new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", id).toString());
        // Runs whatever the handler posted to the main thread, so answers that need no further
        // step are already sent when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The answer the page got for id, or null when none came. */
    protected JSONObject answer(String id) throws JSONException {
        JSONObject found = null;
        // The loop does not stop at the first match, so if one id were answered twice the last
        // answer wins.
        for (JSONObject message : sentToPage()) {
            if (id.equals(message.optString("responseId"))) {
                // responseData is itself a JSON string and is parsed a second time.
                found = new JSONObject(message.getString("responseData"));
            }
        }
        return found;
    }

    protected boolean answered(String id) {
        try {
            return answer(id) != null;
        } catch (JSONException e) {
            // A responseData that is not JSON counts as unanswered, so waitUntil keeps polling
            // instead of throwing.
            return false;
        }
    }

    protected int result(String handler, String data) throws JSONException {
        // Throws NullPointerException when no answer has come, because call returns null then.
        return call(handler, data).getInt("result");
    }

    protected JSONObject call(String handler, String data) throws JSONException {
        return answer(send(handler, data));
    }

    /** A picture of one colour, compressed in format. */
    static byte[] picture(int width, int height, int color, android.graphics.Bitmap.CompressFormat format) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Quality 100 matters only for JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    protected static String lastToast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Reads the message view of the app's own toast layout, and gives null when no toast has
        // been shown at all.
        return toast == null ? null : text(toast.getView(), R.id.native_toast_msg);
    }

    /** Answers the permission request the helper fragment made, as the system dialog would. */
    protected void answerPermissionRequest(boolean grant) {
        // Drains first so the helper fragment has actually made its request before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The runtime request appears as an activity started for result, and the permission names
        // travel in the platform's request extra.
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(request.intent.toString(), names != null && names.length > 0);
        int[] results = new int[names.length];
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        Arrays.fill(results, grant ? 0 : -1);
        // The shadow application's grants are changed too, so later permission checks agree with
        // the result delivered.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        }
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivering the result against the same intent routes it back to whatever made the
        // request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        // Drains again so the handler's answer to the page is sent before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
