/*
 * Checks the handlers that open screens, other apps and the browser, by reading the intents that
 * Robolectric records as started. The package in WX starts out uninstalled, so every app handler
 * answers 0 and opens nothing. Once a launcher activity for it is registered, the same handlers
 * answer 1 and open it. The second test checks that natExitJumpSign finishes only the sign page
 * and makes the main page reload.
 */
package com.callator.youyizhuan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.WebActivity;
import com.callator.youyizhuan.video.yl.DialogWebActivity;
import com.callator.youyizhuan.xyx.H5ActivityOpt;
import com.draritix.TbsBridgeWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Handlers that open screens, other apps and the browser, and the sign page closing itself.
 */
public class OpeningTest extends PageTestBase {

    /**
     * The package used by both the installed check and the open handlers; its launcher activity is
     * registered partway through the first test.
     */
    private static final String WX = "com.tencent.mm";

    @Test
    public void pageOpensScreensAndApps() throws Exception {
        MainActivity activity = startMain();
        TbsBridgeWebView tbs = tbs(activity);
        // This drains whatever the start opened, so each later nextStarted reads only what the
        // handler just called opened.
        nextStarted(activity);

        // The url, showNav, backAction and webTitle values must pass through unchanged as extras;
        // the -1 defaults let a missing extra fail the check.
        assertEquals("{\"result\":1}", call(tbs, "natOpenNewWeb",
                "{\"url\":\"http://127.0.0.1/a.html\",\"showNav\":0,\"backAction\":2,\"webTitle\":\"任务\"}"));
        Intent web = nextStarted(activity);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a.html", web.getStringExtra("url"));
        assertEquals(0, web.getIntExtra("showNav", -1));
        assertEquals(2, web.getIntExtra("backAction", -1));
        assertEquals("任务", web.getStringExtra("webTitle"));

        // The browser is opened with ACTION_VIEW and the URL as the intent's data.
        assertEquals("{\"result\":1}", call(tbs, "natOpenBrowser", "{\"url\":\"https://example.com/\"}"));
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());

        // The colour is passed to H5ActivityOpt as a string extra, exactly as sent.
        assertEquals("{\"result\":1}", call(tbs, "natOpenXYXH5", "{\"url\":\"http://127.0.0.1/g.html\",\"color\":\"#ffffff\"}"));
        Intent game = nextStarted(activity);
        assertEquals(H5ActivityOpt.class.getName(), game.getComponent().getClassName());
        assertEquals("#ffffff", game.getStringExtra("color"));

        // Not installed: each answers 0 and opens nothing.
        assertEquals("{\"result\":0}", call(tbs, "natOpenWechat", ""));
        assertEquals("{\"result\":0}", call(tbs, "natOpenQQ", "{\"url\":\"mqqwpa://im/chat?uin=1\"}"));
        assertEquals("{\"state\":0}", call(tbs, "natAppIsInstalled", "{\"package\":\"" + WX + "\"}"));
        assertEquals("{\"result\":0}", call(tbs, "natOpenApp", "{\"package\":\"" + WX + "\"}"));
        // A null here shows that none of the four calls above queued an intent.
        assertNull(nextStarted(activity));

        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName launcher = new ComponentName(WX, WX + ".ui.LauncherUI");
        // Registering an activity with a MAIN and LAUNCHER filter lets the package manager's
        // launcher lookup find it; from here on the same handlers answer 1.
        pm.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, main);
        assertEquals("{\"state\":1}", call(tbs, "natAppIsInstalled", "{\"package\":\"" + WX + "\"}"));
        assertEquals("{\"result\":1}", call(tbs, "natOpenWechat", ""));
        assertEquals(launcher, nextStarted(activity).getComponent());
        assertEquals("{\"result\":1}", call(tbs, "natOpenWechatScan", ""));
        // The scan variant opens the same launcher with this boolean extra set.
        assertTrue(nextStarted(activity).getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));
        assertEquals("{\"result\":1}", call(tbs, "natOpenApp", "{\"package\":\"" + WX + "\"}"));
        assertEquals(launcher, nextStarted(activity).getComponent());
        // The uninstall handler's answer is not checked, only the ACTION_DELETE intent with a
        // package: URI.
        call(tbs, "natUninstallApp", "{\"package\":\"" + WX + "\"}");
        Intent delete = nextStarted(activity);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + WX, delete.getDataString());
    }

    @Test
    public void signPageClosesItselfAndTheMainPageReloads() {
        MainActivity activity = startMain();
        TbsBridgeWebView mainWeb = tbs(activity);
        // Only the sign page closes on natExitJumpSign.
        call(mainWeb, "natExitJumpSign", "");
        assertFalse(activity.isFinishing());

        // The sign page is a DialogWebActivity that gets its URL from the url extra.
        Intent intent = new Intent(activity, DialogWebActivity.class).putExtra("url", "http://127.0.0.1/sign.html");
        DialogWebActivity sign = Robolectric.buildActivity(DialogWebActivity.class, intent).setup().get();
        // Only the start of the loaded URL is compared.
        assertTrue(shadowOf(sys(tbs(sign))).getLastLoadedUrl().startsWith("http://127.0.0.1/sign.html"));
        // The reload count is read first, so the expected +1 can only come from the sign page's
        // exit.
        int reloads = shadowOf(sys(mainWeb)).getReloadInvocations();
        call(tbs(sign), "natExitJumpSign", "");
        assertTrue(sign.isFinishing());
        assertEquals(reloads + 1, shadowOf(sys(mainWeb)).getReloadInvocations());
    }
}
