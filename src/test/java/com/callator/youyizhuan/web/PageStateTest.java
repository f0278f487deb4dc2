/*
 * Drives the page state handlers as the page would call them and checks what each one does to
 * MainActivity or its WebView, read through Robolectric shadows. The handlers covered are load
 * finish, the loading overlay and the back key, reload, cache, status bar colour, the X5 check,
 * the token and exit. A second test checks that natRestartApp clears only what its flags ask for,
 * finishes the activity and starts MainActivity again.
 */
package com.callator.youyizhuan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import app.util.PrefsUtil;

/**
 * Page state handlers as the page calls them: load finish, loading overlay, reload, cache, status
 * bar colour, X5 check, exit, token and restart.
 */
public class PageStateTest extends PageTestBase {

    @Test
    public void pageDrivesItsScreen() {
        MainActivity activity = startMain();
        TbsBridgeWebView tbs = tbs(activity);
        ShadowWebView web = shadowOf(sys(tbs));

        call(tbs, "natWebLoadFinish", "");
        // The welcome view hides after a delay once the load is finished, so the looper is run 10
        // s ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, activity.findViewById(R.id.welcomeView).getVisibility());

        // Both interceptPage and interceptBack are set, so the overlay covers the page and takes
        // the back key.
        call(tbs, "natShowLoading", "{\"interceptPage\":1,\"interceptBack\":1}");
        assertTrue(activity.isLoadingShowing());
        // Back closes such a loading, not the app.
        activity.onBackPressed();
        assertFalse(activity.isLoadingShowing());
        assertFalse(activity.isFinishing());
        call(tbs, "natShowLoading", "{\"interceptPage\":1,\"interceptBack\":1}");
        call(tbs, "natHideLoading", "");
        assertFalse(activity.isLoadingShowing());

        call(tbs, "natWebReload", "");
        // startMain loads the page without a reload, so exactly one reload comes from
        // natWebReload.
        assertEquals(1, web.getReloadInvocations());
        call(tbs, "natClearWebCache", "");
        assertTrue(web.wasClearCacheCalled());

        call(tbs, "natSetStatusbarColor", "{\"color\":\"#ff0000\"}");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        // An empty colour counts as bad data and shows the data error toast.
        call(tbs, "natSetStatusbarColor", "{\"color\":\"\"}");
        assertEquals("交互数据错误", lastToast());

        // No X5 core on this host: the system WebView serves.
        assertEquals("0", call(tbs, "onIsX5", ""));

        PrefsUtil.getInstance().putString(PreferenceKeys.tokenKey, "tok");
        // natDelToken gives no answer but still empties the stored token.
        assertNull(call(tbs, "natDelToken", ""));
        assertEquals("", PrefsUtil.getInstance().getString(PreferenceKeys.tokenKey, ""));

        call(tbs, "natAppExit", "");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartClearsWhatIsAskedAndStartsAgain() {
        MainActivity activity = startMain();
        TbsBridgeWebView tbs = tbs(activity);
        PrefsUtil.getInstance().putString(PreferenceKeys.tokenKey, "tok");

        // The flags keep the WebView cache and clear the token, so the checks that follow look at
        // each flag on its own.
        call(tbs, "natRestartApp", "{\"clear_webview_cache\":false,\"clear_user_token\":true}");
        assertFalse(shadowOf(sys(tbs)).wasClearCacheCalled());
        assertEquals("", PrefsUtil.getInstance().getString(PreferenceKeys.tokenKey, ""));
        assertTrue(activity.isFinishing());
        // The new MainActivity is started through the Application, so it is read from the
        // application's shadow and not from the activity's.
        Intent again = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the new MainActivity replace the old task instead of
        // stacking on it.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
