/*
 * Declares the page-loading, request-interception, error and security callbacks of an X5 WebView
 * as one interface, each receiving the WebView except onErrorCode; WebViewClientAdapter provides
 * empty or default versions of them all.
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

/**
 * WebView客户端监听器
 */

public interface WebViewClientListener {


    void doUpdateVisitedHistory(WebView webView, String url, boolean isReload);


    boolean shouldOverrideUrlLoading(WebView webView, String url);

    void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent);

    void onResourceResponseReceived(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse);

    void onPageStarted(WebView webView, String url, Bitmap favicon);

    void onFormResubmission(WebView webView, Message dontResend, Message resend);

    /**
     * The only callback here without a WebView parameter: it carries just the failing URL and an
     * int status code.
     */
    void onErrorCode(String url,int statusCode);

    boolean onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest);

    boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent);

    void onPageFinished(WebView webView, String url);

    /**
     * Three interception hooks return a WebResourceResponse: this one keyed by URL string,
     * shouldInterceptRequest by WebResourceRequest, and shouldInterceptRequestWithExtras by
     * request plus a Bundle.
     */
    WebResourceResponse shouldInterceptUrl(WebView webView, String url);

    void onScaleChanged(WebView webView, float oldScale, float newScale);

    /**
     * The handler argument is where an implementer proceeds with or cancels the connection.
     */
    boolean onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError);

    WebResourceResponse shouldInterceptRequestWithExtras(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle);

    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);

    /**
     * Unlike the chrome listener's onCreateWindow, this form gets two Message objects and no
     * dialog or gesture flags.
     */
    boolean onCreateWindow(WebView webView, Message message, Message message1);

    WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest);

    boolean onReceivedHttpAuthRequest(WebView webView, com.tencent.smtt.export.external.interfaces.HttpAuthHandler httpAuthHandler, String host, String realm);

    void onDownloadStart(WebView webView, String url, String userAgent, String contentDisposition);

    void onPageCommitVisible(WebView webView, String url);
}
