/*
 * Declares, as one interface, the browser-chrome callbacks typed with the X5 SDK's WebView,
 * JsResult, ValueCallback and WebStorage classes. WebChromeClientAdapter implements each of them
 * with empty or default bodies, so a listener can extend it instead of writing every method.
 */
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

    /**
     * The four JavaScript dialog callbacks (alert, confirm, prompt, beforeunload) return a boolean
     * and carry a result object tied to that dialog.
     */
    boolean onJsAlert(WebView webView, String url, String message, JsResult result);

    void onRequestFocus(WebView webView);

    void onReceivedIcon(WebView webView, Bitmap bitmap);

    boolean onJsConfirm(WebView webView, String url, String message, JsResult result);

    /**
     * Prompt adds defaultValue and a JsPromptResult, which unlike JsResult can carry the text
     * entered.
     */
    boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result);

    void onRequestedPermissions(ValueCallback<String[]> valueCallback);

    Bitmap getDefaultVideoPoster();

    View getVideoLoadingProgressView();

    boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg);

    void onHistoryUpdated(WebView webView, String url, boolean isReload);

    /**
     * Two file-chooser forms: this one gets a Uri[] callback plus FileChooserParams,
     * openFileChooser a single-Uri callback plus accept type and capture strings.
     */
    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams);

    /**
     * The quota callbacks, this one and onExceededDatabaseQuota, each pass a
     * WebStorage.QuotaUpdater for reporting the new quota.
     */
    void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater);

    void onProgressChanged(WebView webView, int newProgress);

    boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result);

    void onReceivedTitle(WebView webView, String title);

    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);

    void onGeolocationPermissionsHidePrompt();

    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback);

    void onHideCustomView();

    boolean onJsTimeout();

    /**
     * Overload with requestedOrientation; the other omits it.
     */
    void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback);

    void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback);

    void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater);
}
