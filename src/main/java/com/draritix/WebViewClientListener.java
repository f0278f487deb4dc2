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


    void doUpdateVisitedHistory(WebView webView, String s, boolean b);


    /**
     * The boolean result is the listener's decision; WebViewClientAdapter answers false.
     */
    boolean shouldOverrideUrlLoading(WebView webView, String s);

    void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent);

    void onResourceResponseReceived(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse);

    void onPageStarted(WebView webView, String s, Bitmap bitmap);

    void onFormResubmission(WebView webView, Message message, Message message1);

    /**
     * The only callback here that gets a status code and no WebView.
     */
    void onErrorCode(String s,int statusCode);

    boolean onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest);

    boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent);

    void onPageFinished(WebView webView, String s);

    /**
     * The three intercept methods return a response object; the adapter returns null from each.
     */
    WebResourceResponse shouldInterceptUrl(WebView webView, String s);

    void onScaleChanged(WebView webView, float v, float v1);

    /**
     * Gets the SslErrorHandler together with the error; the adapter returns false without using
     * the handler.
     */
    boolean onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError);

    WebResourceResponse shouldInterceptRequestWithExtras(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle);

    void onReceivedError(WebView webView, int i, String s, String s1);

    /**
     * Same name as WebChromeClientListener.onCreateWindow but different parameters, so a class
     * implementing both gets two overloads.
     */
    boolean onCreateWindow(WebView webView, Message message, Message message1);

    WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest);

    /**
     * HttpAuthHandler is fully qualified because it is not imported.
     */
    boolean onReceivedHttpAuthRequest(WebView webView, com.tencent.smtt.export.external.interfaces.HttpAuthHandler httpAuthHandler, String s, String s1);

    void onDownloadStart(WebView webView, String s, String s1, String s2);

    void onPageCommitVisible(WebView webView, String s);
}
