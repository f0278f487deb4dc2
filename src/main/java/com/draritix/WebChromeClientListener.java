package com.draritix;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;

/**
 * WebChromeClient监听器
 */

public interface WebChromeClientListener {
    void onCloseWindow(WebView webView);

    boolean onJsAlert(WebView webView, String s, String s1, JsResult jsResult);

    void onRequestFocus(WebView webView);

    void onReceivedIcon(WebView webView, Bitmap bitmap);

    boolean onJsConfirm(WebView webView, String s, String s1, JsResult jsResult);

    boolean onJsPrompt(WebView webView, String s, String s1, String s2, JsPromptResult jsPromptResult);

    void onRequestedPermissions(ValueCallback<String[]> valueCallback);

    /**
     * Both view getters may be answered with null, as the adapter does.
     */
    Bitmap getDefaultVideoPoster();

    View getVideoLoadingProgressView();

    /**
     * Differs in parameters from WebViewClientListener.onCreateWindow; keep them apart when
     * implementing both.
     */
    boolean onCreateWindow(WebView webView, boolean b, boolean b1, Message message);

    void onHistoryUpdated(WebView webView, String s, boolean b);

    /**
     * Takes a ValueCallback of Uri[]; openFileChooser takes one of a single Uri.
     */
    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void onExceededDatabaseQuota(long l, long l1, WebStorage.QuotaUpdater quotaUpdater);

    void onProgressChanged(WebView webView, int i);

    boolean onJsBeforeUnload(WebView webView, String s, String s1, JsResult jsResult);

    void onReceivedTitle(WebView webView, String s);

    /**
     * Implementations may rename these parameters; the adapter uses s and s1.
     */
    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);

    void onGeolocationPermissionsHidePrompt();

    void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback geolocationPermissionsCallback);

    void onHideCustomView();

    /**
     * Takes no arguments, so it cannot tell which WebView or page timed out.
     */
    boolean onJsTimeout();

    /**
     * Two overloads; every implementer has to supply both.
     */
    void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback);

    /**
     * The two Strings come before the three longs; keep this order when overriding.
     */
    void onAppCacheQuotaExceeded(String spaceLeft, String totalUsedQuota, long quota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater);
}
