/*
 * Supplies a no-op implementation of every WebViewClientListener callback: void ones are empty,
 * boolean ones return false and the three interception methods return null. Extending it lets a
 * listener override only the page events it handles. No fields are held.
 */
package com.draritix;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.tencent.smtt.export.external.interfaces.ClientCertRequest;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

public class WebViewClientAdapter implements WebViewClientListener {
    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {

    }

    /**
     * False is WebViewClient's signal that the WebView should load the URL itself rather than the
     * app taking over.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {

    }

    @Override
    public void onResourceResponseReceived(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {

    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {

    }

    @Override
    public void onFormResubmission(WebView webView, Message dontResend, Message resend) {

    }

    /**
     * onErrorCode receives only the URL and status code; the default ignores both.
     */
    @Override
    public void onErrorCode(String url, int statusCode) {

    }

    @Override
    public boolean onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        return false;
    }

    /**
     * False leaves the key event for the WebView to process.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        return false;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {

    }

    /**
     * Null from each interception method means no substitute response, so the resource loads
     * normally under WebViewClient's contract.
     */
    @Override
    public WebResourceResponse shouldInterceptUrl(WebView webView, String url) {
        return null;
    }

    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale) {

    }

    @Override
    public boolean onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequestWithExtras(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle) {
        return null;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

    }

    /**
     * Returns false, reporting no new window created; neither Message is sent.
     */
    @Override
    public boolean onCreateWindow(WebView webView, Message message, Message message1) {
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        return null;
    }

    /**
     * Returns false and leaves httpAuthHandler unused, so credentials are never supplied here.
     */
    @Override
    public boolean onReceivedHttpAuthRequest(WebView webView, com.tencent.smtt.export.external.interfaces.HttpAuthHandler httpAuthHandler, String host, String realm) {
        return false;
    }

    /**
     * The default ignores download requests.
     */
    @Override
    public void onDownloadStart(WebView webView, String url, String userAgent, String contentDisposition) {

    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {

    }

}
