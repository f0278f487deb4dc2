/*
 * Drives the consent dialog shown at first start, and the start without it. The first test follows
 * the terms' second link to the privacy page, then refuses. It checks that the activity closes
 * without storing consent, sending a login or starting the web SDK. The second stores consent
 * through startApp(true) and restarts the application object. It then checks that no consent
 * dialog appears and that event 14 leads MainActivity to record its init key and log in again.
 */
package com.callator.youyizhuan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.callator.youyizhuan.AppTestBase;
import com.callator.youyizhuan.base.YYApplication;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.WebNativeActivity;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.PrefsUtil;
import lib.common.core.event.EventDispatcher;

/**
 * Consent at the start: the terms' links, refusing, and what a stored consent changes (no dialog,
 * X5 starts and its ready event reaches MainActivity).
 */
public class ConsentTest extends AppTestBase {

    static String toastText() {
        // Assumes some toast was shown; with none, getLatestToast is null and this throws.
        return text(ShadowToast.getLatestToast().getView(), R.id.native_toast_msg);
    }

    @Test
    public void termsLinkOpensWebNativeAndRefusingTipsAndCloses() throws Exception {
        // Logins are counted before and after, because the backend may already hold requests from
        // before this test.
        int logins = backend.received("/android/login").size();
        MainActivity activity = startApp(false).get();
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView terms = consent.findViewById(R.id.protocol);
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        // The terms text has exactly two clickable spans, and the second is the privacy link.
        assertEquals(2, links.length);

        links[1].onClick(terms);
        Intent open = shadowOf(activity).getNextStartedActivity();
        String privacy = backend.baseUrl() + "/h5/privacy.html";
        assertEquals(WebNativeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(privacy, open.getStringExtra("url"));
        // Built from the very intent that was started, so the page loads from its url extra.
        WebNativeActivity page = Robolectric.buildActivity(WebNativeActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The page loads the given URL with policyAccepted=1 appended.
        assertEquals(privacy + "?policyAccepted=1", shadowOf(web).getLastLoadedUrl());
        // Fetches the page from the test backend directly to check that it serves the privacy
        // heading.
        try (java.io.InputStream in = new java.net.URL(privacy).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>隐私政策</h1>"));
        }

        consent.findViewById(R.id.leftBtn).performClick();
        assertEquals(activity.getString(R.string.protocol_disagree_tips), toastText());
        assertFalse(consent.isShowing());
        assertTrue(activity.isFinishing());
        // showProtocol stays false after a refusal and is true after consent, so it holds the
        // stored consent.
        assertFalse(PrefsUtil.getInstance().getBoolean("showProtocol", false));
        assertEquals(logins, backend.received("/android/login").size());
        // No consent: X5 was never started.
        assertEquals(-1, YYApplication.getInstance().getTbsState());
    }

    @Test
    public void storedConsentSkipsTheDialogAndStartsX5() {
        int logins = backend.received("/android/login").size();
        startApp(true);
        // Consent leads to one login, which is awaited before the restart.
        waitUntil("the first login", () -> backend.received("/android/login").size() == logins + 1);
        assertTrue(PrefsUtil.getInstance().getBoolean("showProtocol", false));

        // The next launch: the application starts again with consent stored, then MainActivity.
        YYApplication.getInstance().onCreate();
        // Clears dialogs from the first launch so that only the second launch's dialogs are
        // checked.
        ShadowDialog.reset();
        MainActivity activity = startApp(false).get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The consent dialog is the one with rightBtn, so no dialog shown now may have it.
            assertNull(dialog.findViewById(R.id.rightBtn));
        }
        // X5's own ready callback depends on that SDK's process-wide state, which earlier tests
        // in this JVM leave behind, so its event is sent here as YYApplication sends it.
        EventDispatcher.getInstance().sendEvent(14, 0, 0, null);
        // MainActivity's handling of event 14 shows up as x5InitKey appearing in app_prefs.
        waitUntil("event 14 in MainActivity", () -> activity.getSharedPreferences("app_prefs", 0)
                .contains(PreferenceKeys.x5InitKey));
        // The second launch logs in once more, making two since the count was taken.
        waitUntil("the login", () -> backend.received("/android/login").size() == logins + 2);
    }
}
