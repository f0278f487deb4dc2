/*
 * Implements every WebChromeClientListener callback with a do-nothing body: void methods are
 * empty, boolean ones return false and the two view-returning ones return null. A subclass can
 * override only the callbacks it cares about and inherit these defaults for the rest. No fields
 * are held.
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

public class WebChromeClientAdapter implements WebChromeClientListener {
    @Override
    public void onCloseWindow(WebView webView) {

    }

    /**
     * Returns false without touching result; under WebChromeClient's contract false means the
     * alert was not handled here.
     */
    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        return false;
    }

    @Override
    public void onRequestFocus(WebView webView) {

    }

    @Override
    public void onReceivedIcon(WebView webView, Bitmap bitmap) {

    }

    /**
     * Same false default as onJsAlert, applied to confirm dialogs.
     */
    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        return false;
    }

    /**
     * Prompt dialogs get the same false default; defaultValue and result are ignored.
     */
    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    @Override
    public void onRequestedPermissions(ValueCallback<String[]> valueCallback) {

    }

    /**
     * Null means no poster bitmap is supplied.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    /**
     * Null supplies no progress view.
     */
    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    /**
     * Returns false, reporting no window created; resultMsg is left unsent here.
     */
    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }

    @Override
    public void onHistoryUpdated(WebView webView, String url, boolean isReload) {

    }

    /**
     * Returns false and never calls valueCallback, which WebChromeClient's contract pairs with a
     * false return.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {

    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {

    }

    @Override
    public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result) {
        return false;
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {

    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

    }

    /**
     * False leaves console messages unconsumed by this listener.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {

    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {

    }

    @Override
    public void onHideCustomView() {

    }

    /**
     * onJsTimeout also returns false.
     */
    @Override
    public boolean onJsTimeout() {
        return false;
    }

    /**
     * The two onShowCustomView overloads differ only by requestedOrientation; both are empty here,
     * as is onHideCustomView.
     */
    @Override
    public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {

    }

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {

    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

    }
}
