/*
 * Robolectric tests that drive the web screens through Robolectric's ShadowWebView. Each test
 * builds WebActivity or WebNativeActivity from intent extras, or starts MainActivity through the
 * base class. It then acts as the page by calling the WebChromeClient, WebViewClient or JavaScript
 * interface the activity registered. It checks views, shadow counters and whether the activity is
 * finishing. pickFileThrough is shared by two tests: it opens the page's file chooser and answers
 * the picker the activity started with a result delivered to that activity.
 */
package com.callator.youyizhuan.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.WebActivity;
import com.callator.youyizhuan.ui.WebNativeActivity;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/**
 * The web screens: WebActivity's title bar and back, WebNativeActivity with its links, load
 * error page and exit call, and the activities handing results and resumes to the page view.
 */
public class WebScreensTest extends PageTestBase {

    /**
     * Builds a WebActivity and takes it through setup() with the given showNav, backAction and
     * webTitle extras. The url is a fixed loopback page; ShadowWebView only records loadUrl, so
     * nothing is fetched.
     */
    private static ActivityController<WebActivity> web(int showNav, int backAction, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "http://127.0.0.1/w.html").putExtra("showNav", showNav)
                .putExtra("backAction", backAction).putExtra("webTitle", title);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    /** The page asks for a video file; the picker's answer comes back through the activity. */
    private static void pickFileThrough(Activity activity, WebView view) {
        // The lambda can only assign into an effectively final holder, so the answer goes into
        // picked[0], which stays null until the activity calls the callback.
        final Uri[][] picked = new Uri[1][];
        // createIntent answers null, so the test passes only if the activity builds and starts a
        // picker of its own for result.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, value -> picked[0] = value,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"video/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        Uri video = Uri.parse("content://media/external/video/1");
        // The result is matched to the intent the activity started for result and carries
        // RESULT_OK with the video URI as data. The assertions require that the activity hands
        // exactly that URI on as the callback's first element.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(video));
        idle();
        assertNotNull("no answer for the page's file chooser", picked[0]);
        assertEquals(video, picked[0][0]);
    }

    @Test
    public void webActivityFollowsItsExtrasAndHandsOnResults() {
        // Both showNav and backAction are 1. With the title "auto", the test expects the bar text
        // to follow the title the page reports.
        ActivityController<WebActivity> controller = web(1, 1, "auto");
        WebActivity activity = controller.get();
        WebView view = sys(tbs(activity));
        ShadowWebView shadow = shadowOf(view);
        // startsWith leaves room for anything the activity appends to the url.
        assertTrue(shadow.getLastLoadedUrl().startsWith("http://127.0.0.1/w.html"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webTitleBar).getVisibility());
        shadow.getWebChromeClient().onReceivedTitle(view, "任务页");
        assertEquals("任务页", text(activity.getWindow().getDecorView(), R.id.webTitle));

        // With history available, back would otherwise go back in the page instead of finishing
        // the activity.
        shadow.setCanGoBack(true);
        // Back first closes a loading the page made cancelable, then goes back in the page.
        call(tbs(activity), "natShowLoading", "{\"interceptBack\":1}");
        activity.onBackPressed();
        assertFalse(activity.isLoadingShowing());
        // Zero goBack calls prove the first back press was taken by the loading and not passed to
        // the WebView.
        assertEquals(0, shadow.getGoBackInvocations());
        // The title bar's back button reaches goBack, and the activity stays open.
        activity.findViewById(R.id.webBack).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Pausing and resuming the controller must reach the WebView's own onPause and onResume.
        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        controller.resume();
        assertTrue(shadow.wasOnResumeCalled());
        pickFileThrough(activity, view);
        // natAtyExit takes an empty argument and must finish the activity.
        call(tbs(activity), "natAtyExit", "");
        assertTrue(activity.isFinishing());

        // showNav 0 hides the title bar, and backAction 2 finishes on back even though the page
        // could still go back.
        WebActivity bare = web(0, 2, "标题").get();
        assertEquals(View.GONE, bare.findViewById(R.id.webTitleBar).getVisibility());
        shadowOf(sys(tbs(bare))).setCanGoBack(true);
        bare.onBackPressed();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void mainActivityHandsResultsAndResumesToThePage() {
        MainActivity activity = startMain();
        WebView view = sys(tbs(activity));
        // The activity is already resumed after startMain, so the WebView must have seen onResume
        // without any explicit lifecycle step here.
        assertTrue(shadowOf(view).wasOnResumeCalled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        pickFileThrough(activity, view);

        // A failed load shows the error page over the page; retry loads again.
        View noNetwork = activity.findViewById(R.id.noNetwork);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error and then the finished load are reported
        // in that order, and the error view is checked only after both.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1/h5/index.html");
        client.onPageFinished(view, "http://127.0.0.1/h5/index.html");
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        // Retry must hide the error view and reload exactly once.
        noNetwork.findViewById(R.id.noNetworkRetry).performClick();
        assertEquals(View.GONE, noNetwork.getVisibility());
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void nativeScreenOpensLinksShowsLoadErrorsAndExits() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebNativeActivity.class)
                .putExtra("url", "http://127.0.0.1/agreement.html");
        WebNativeActivity activity = Robolectric.buildActivity(WebNativeActivity.class, intent).setup().get();
        WebView view = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(view);
        assertTrue(shadow.getLastLoadedUrl().startsWith("http://127.0.0.1/agreement.html"));
        WebViewClient client = shadow.getWebViewClient();

        // A non-http link must be taken over (true) and opened as an ACTION_VIEW intent with the
        // same data string.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/scan"));
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("weixin://dl/scan", opened.getDataString());
        // The intent: link carries a selector (the SEL part) and a component naming this app's
        // main screen. The started intent must come out with no selector.
        client.shouldOverrideUrlLoading(view, "intent://x#Intent;scheme=yyz;SEL;component=com.callator.youyizhuan/.ui.MainActivity;end");
        assertNull("the link's selector stays", shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity().getSelector());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        View noNetwork = activity.findViewById(R.id.noNetwork);
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://127.0.0.1/agreement.html");
        client.onPageFinished(view, "http://127.0.0.1/agreement.html");
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        // While the error view shows, the WebView is made INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.getVisibility());
        noNetwork.findViewById(R.id.noNetworkRetry).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(View.GONE, noNetwork.getVisibility());

        // The page's yyznative.exit().
        Object yyznative = shadow.getJavascriptInterface("yyznative");
        Method exit = yyznative.getClass().getMethod("exit");
        exit.setAccessible(true);
        exit.invoke(yyznative);
        // idle() runs before the check, so a finish that the interface posts instead of calling
        // directly is still seen.
        idle();
        assertTrue(activity.isFinishing());
    }
}
