/*
 * Drives the in-app mini-game page end to end. A bridge call on the main page starts
 * H5ActivityOpt. The tests then call the page's "partyMethod" JavaScript interface by reflection
 * and read what the page was told from the WebView's last loaded javascript: URL. Download
 * progress arrives as onProgress(package, state, done, total) calls, so each test waits on that
 * URL rather than on the loader. The controller and game fields are set by openGame, and they must
 * be filled before web, lastUrl or party are used.
 */
package com.callator.youyizhuan.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callator.youyizhuan.xyx.H5ActivityOpt;
import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;
import com.fc.tjlib.apploader.AppLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/** The mini-game page: its partyMethod interface, progress and errors, pause on leaving, file chooser. */
public class MiniGameTest extends DownloadTestBase {

    private ActivityController<H5ActivityOpt> controller;
    private H5ActivityOpt game;

    /**
     * The natOpenXYXH5 call only starts an activity. Its intent is taken from the application's
     * started-activity queue and run through a full create, start and resume. After that the page
     * must already have loaded the URL it was given.
     */
    private H5ActivityOpt openGame() throws Exception {
        TbsBridgeWebView tbs = startPage();
        call(tbs, "natOpenXYXH5", "{\"url\":\"" + fileUrl("/game.html") + "\",\"color\":\"#000000\"}");
        Intent intent = shadowOf(tbs.getContext().getApplicationContext() instanceof android.app.Application
                ? (android.app.Application) tbs.getContext().getApplicationContext() : null).getNextStartedActivity();
        controller = Robolectric.buildActivity(H5ActivityOpt.class, intent).setup();
        game = controller.get();
        assertEquals(fileUrl("/game.html"), lastUrl());
        return game;
    }

    private WebView web() {
        return (WebView) ((TbsBridgeWebView) game.findViewById(R.id.webView)).getView();
    }

    private String lastUrl() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    /**
     * Looks the method up by name with one String parameter on the registered interface object.
     * Idling the main looper afterwards lets any loadUrl the call posts run before a test reads
     * lastUrl.
     */
    private Object party(String method, String arg) throws Exception {
        Object js = shadowOf(web()).getJavascriptInterface("partyMethod");
        Method m = js.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        Object result = m.invoke(js, arg);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void downloadReportsProgressAndErrors() throws Exception {
        openGame();
        // isInstall answers 2 for a package that is not installed.
        assertEquals(2, party("isInstall", "com.example.mini"));
        party("download", fileUrl("/app-mini.apk"));
        // Finished progress carries state 1, with done and total both at the file's 307200 bytes.
        // Once the package is installed, the page hears state 4 with 1 and 1.
        waitUntil("the finished progress",
                () -> "javascript:onProgress('com.example.mini',1,307200,307200)".equals(lastUrl()));
        // The installer opens by itself; the installed package is state 4.
        waitUntil("the installer", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        installed("com.example.mini");
        waitUntil("the install", () -> "javascript:onProgress('com.example.mini',4,1,1)".equals(lastUrl()));

        // A URL the server lacks fails. The toast appears, and the last progress call carries
        // state 9 for the same package.
        party("download", fileUrl("/missing.apk"));
        waitUntil("the error toast", () -> "下载地址不正确，请联系客服".equals(toast()));
        assertEquals("javascript:onProgress('com.example.mini',9,1,1)", lastUrl());
    }

    @Test
    public void leavingPausesAndFileChooserAnswers() throws Exception {
        String url = downloading("com.example.slow", "/slow.apk");
        // Back while a download runs pauses it in AppLoader, shows the pause toast and finishes
        // the page.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("已暂停任务下载", toast());
        assertEquals(AppLoader.STATE_PAUSED, AppLoader.getTaskState(url));
        assertTrue(game.isFinishing());

        // The outer array lets the lambda store the callback's value, since captured locals must
        // stay effectively final.
        Uri[][] chosen = new Uri[1][];
        // With null chooser params the page builds its own chooser intent and starts it for a
        // result. The picked data Uri comes back through the callback as its first entry.
        shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), uris -> chosen[0] = uris, null);
        Intent chooser = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/1");
        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, chosen[0][0]);
    }

    @Test
    public void otherSitesOpenOutsideAndHttpScriptsStayOut() throws Exception {
        openGame();
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Pages on the same server load in place, so the call returns false. Another host is
        // handed to an outside activity with the URL as its data, and mixed content is refused.
        assertFalse(client.shouldOverrideUrlLoading(web(), fileUrl("/level2.html")));
        assertTrue("another site loads in the game page", client.shouldOverrideUrlLoading(web(), "https://other.example/a"));
        assertEquals("https://other.example/a", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web().getSettings().getMixedContentMode());
    }

    @Test
    public void destroyedPageHearsNoMoreOfItsDownload() throws Exception {
        String url = downloading("com.example.turn", "/slow-turn.apk");
        controller.destroy();
        // The URL is read right after destroy. If the download going on to pause, finish or fail
        // changed it, the destroyed page was still being called.
        String last = lastUrl();
        waitUntil("the download", () -> AppLoader.getTaskState(url) != AppLoader.STATE_DOWNLOADING);
        assertEquals("the destroyed page was called", last, lastUrl());
    }

    /** Opens the game page and starts a download of a package that is not installed. */
    private String downloading(String pkg, String path) throws Exception {
        openGame();
        party("isInstall", pkg);
        String url = fileUrl(path);
        party("download", url);
        waitUntil("downloading", () -> AppLoader.getTaskState(url) == AppLoader.STATE_DOWNLOADING);
        return url;
    }
}
