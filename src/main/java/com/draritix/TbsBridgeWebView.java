/*
 * Extends the X5 WebView with a two-way message bridge. After each page load it injects
 * BRIDGE_SCRIPT, and the page then reaches native code through onPageMessage on this object. Page
 * requests are handled on the main thread by the handler registered under their name, or by
 * defaultHandler, and each request gets a responder that answers with its callbackId as
 * responseId. Native calls keep their callback in responseCallbacks until the page answers. Until
 * pageReady is set, by onPageFinished or by the first page message, outgoing calls wait in
 * startupMessages; onPageStarted clears pageReady for every new page.
 */
package com.draritix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.export.external.interfaces.ClientCertRequest;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * X5 WebView with a JS bridge: the page calls native handlers by name and native code calls the
 * page's handlers, each side answering the other by callback id.
 * <p>
 * Page to native: the injected script calls {@link #onPageMessage(String)} (exposed to the page as
 * {@code window.TbsBridgeNative}) with {@code {handlerName, data, callbackId}} or
 * {@code {responseId, responseData}}. Native to page: every message goes through
 * {@link #sendToPage(String)}, which runs {@code WebViewJavascriptBridge._handleMessageFromNative}.
 * The page side is {@code window.WebViewJavascriptBridge} ({@code callHandler(name, data, cb)},
 * {@code registerHandler(name, fn)}); the document gets a {@code WebViewJavascriptBridgeReady}
 * event once it is there.
 */
public class TbsBridgeWebView extends WebView {

    private static final String TAG = "TbsBridgeWebView";
    private static final String NATIVE_NAME = "TbsBridgeNative";

    /**
     * Returns at once if the bridge already exists, so injecting it again after a second
     * onPageFinished keeps the page's registered handlers and pending callbacks. toText turns
     * undefined or null into "" and objects into JSON, so native code always receives a string.
     * Page callback ids look like cb_1_<time>. An incoming request whose handler is not registered
     * is dropped without any answer.
     */
    private static final String BRIDGE_SCRIPT = "(function() {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var handlers = {};"
            + "var callbacks = {};"
            + "var uniqueId = 1;"
            + "function toText(data) {"
            + "  if (data === undefined || data === null) { return ''; }"
            + "  return typeof data === 'string' ? data : JSON.stringify(data);"
            + "}"
            + "function send(message) { window." + NATIVE_NAME + ".onPageMessage(JSON.stringify(message)); }"
            + "window.WebViewJavascriptBridge = {"
            + "  registerHandler: function(name, handler) { handlers[name] = handler; },"
            + "  callHandler: function(name, data, responseCallback) {"
            + "    if (typeof data === 'function') { responseCallback = data; data = null; }"
            + "    var message = {handlerName: name, data: toText(data)};"
            + "    if (responseCallback) {"
            + "      var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();"
            + "      callbacks[callbackId] = responseCallback;"
            + "      message.callbackId = callbackId;"
            + "    }"
            + "    send(message);"
            + "  },"
            + "  _handleMessageFromNative: function(json) {"
            + "    var message = JSON.parse(json);"
            + "    if (message.responseId) {"
            + "      var callback = callbacks[message.responseId];"
            + "      delete callbacks[message.responseId];"
            + "      if (callback) { callback(message.responseData); }"
            + "      return;"
            + "    }"
            + "    var handler = handlers[message.handlerName];"
            + "    if (!handler) { return; }"
            + "    var responseId = message.callbackId;"
            + "    handler(message.data, function(responseData) {"
            + "      if (responseId) { send({responseId: responseId, responseData: toText(responseData)}); }"
            + "    });"
            + "  }"
            + "};"
            + "var event = document.createEvent('Events');"
            + "event.initEvent('WebViewJavascriptBridgeReady');"
            + "event.bridge = window.WebViewJavascriptBridge;"
            + "document.dispatchEvent(event);"
            + "})();";

    /**
     * Handlers the page can call by name; registering a name again replaces the earlier handler.
     */
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    /**
     * Native callbacks waiting for the page, keyed by the java_cb_ id sent with the call. Each is
     * removed when its answer arrives. One whose page handler never answers stays here.
     */
    private final Map<String, ResponseCallback> responseCallbacks = new HashMap<>();
    private final BridgeHandler defaultHandler = new DefaultBridgeHandler();
    /**
     * Messages for the page made before its script is there; sent once it is.
     */
    private final List<String> startupMessages = new ArrayList<>();
    /**
     * Carries page messages and outgoing scripts onto the main thread, so both maps are only
     * touched there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both listeners start as adapters and the setters never store null, so the clients forward
     * without null checks.
     */
    private WebViewClientListener clientListener = new WebViewClientAdapter();
    private WebChromeClientListener chromeListener = new WebChromeClientAdapter();
    /**
     * True once the current page has the bridge script; calls made while it is false are queued
     * rather than sent to a page that cannot receive them.
     */
    private boolean pageReady;
    /**
     * Counter for native callback ids; with the uptime added, an id stays unique even after many
     * calls in the same millisecond.
     */
    private long uniqueId;

    public TbsBridgeWebView(Context context) {
        super(context);
        init();
    }

    public TbsBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TbsBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Exposes this object to the page under NATIVE_NAME; the script's send() calls
        // onPageMessage on it.
        addJavascriptInterface(this, NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient());
        setWebChromeClient(new BridgeWebChromeClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        // A null handler is ignored, so an existing handler under that name stays registered.
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    public boolean hasHandler(String handlerName) {
        // True only for names registered on this view; a name that would fall to defaultHandler
        // gives false.
        return messageHandlers.containsKey(handlerName);
    }

    /**
     * Calls the page's handler; callback (may be null) gets the page's answer.
     */
    public void callHandler(String handlerName, String data, ResponseCallback callback) {
        // Builds the same {handlerName, data, callbackId} shape the page script sends. Null data
        // goes out as "", and callbackId is left out when there is no callback, so the page does
        // not answer.
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data == null ? "" : data);
            if (callback != null) {
                String callbackId = "java_cb_" + (++uniqueId) + "_" + SystemClock.uptimeMillis();
                responseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Before the page is ready the message is queued and sent by markPageReady, in call order.
        if (pageReady) {
            sendToPage(message.toString());
        } else {
            startupMessages.add(message.toString());
        }
    }

    public void setWebChromeClientListener(WebChromeClientListener listener) {
        // Null brings back the no-op adapter rather than clearing the listener.
        chromeListener = listener != null ? listener : new WebChromeClientAdapter();
    }

    public void setBridgeWebViewClientListener(WebViewClientListener listener) {
        clientListener = listener != null ? listener : new WebViewClientAdapter();
    }

    /**
     * The page's entry into the bridge: a request {handlerName, data, callbackId} or an answer
     * {responseId, responseData}. The page calls it off the main thread; it is handled on it.
     */
    @JavascriptInterface
    public void onPageMessage(final String messageJson) {
        // Posting to the main thread keeps handler lookups, responseCallbacks and handler code on
        // the thread that also runs the WebView callbacks.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handlePageMessage(messageJson);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageMessage(messageJson);
                }
            });
        }
    }

    /**
     * Every message for the page goes out here.
     */
    protected void sendToPage(String messageJson) {
        // JSONObject.quote makes the message a JavaScript string literal that the page parses
        // back. The leading check makes the script a no-op on a page where the bridge is not (yet)
        // defined.
        final String script = "window.WebViewJavascriptBridge && "
                + "window.WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(messageJson) + ");";
        // evaluateJavascript is run on the main thread, so calls from any other thread are posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    private void handlePageMessage(String messageJson) {
        // The page could only have sent this through the script, so it is there.
        markPageReady();
        JSONObject message;
        try {
            message = new JSONObject(messageJson);
        } catch (Exception e) {
            Logger.e(TAG, "bad message from page: " + messageJson);
            return;
        }
        // A message with a responseId is an answer to one of this view's calls. Its callback is
        // removed before it runs, so a repeated answer is ignored, and an answer with an unknown
        // id is dropped.
        String responseId = message.optString("responseId", "");
        if (!TextUtils.isEmpty(responseId)) {
            ResponseCallback callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.onResponse(textOf(message, "responseData"));
            }
            return;
        }
        String handlerName = message.optString("handlerName", "");
        final String callbackId = message.optString("callbackId", "");
        // Answers the page only when the request carried a callbackId; otherwise the handler's
        // answer is discarded. A null answer is sent as "".
        ResponseCallback responder = new ResponseCallback() {
            @Override
            public void onResponse(String responseData) {
                if (TextUtils.isEmpty(callbackId)) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", responseData == null ? "" : responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendToPage(response.toString());
            }
        };
        // An unregistered name falls to defaultHandler, which still receives the responder and so
        // can answer the page.
        BridgeHandler handler = messageHandlers.get(handlerName);
        if (handler == null) {
            Logger.d(TAG, "no handler for " + handlerName + ", default handler answers");
            handler = defaultHandler;
        }
        handler.handle(textOf(message, "data"), responder);
    }

    private static String textOf(JSONObject message, String key) {
        Object value = message.opt(key);
        // A missing key or JSON null gives "", and any other value its text. For example {"data":
        // 5} yields "5" and an object yields its JSON.
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    private void markPageReady() {
        // Only the first call per page flushes the queue; onPageStarted clears the flag for the
        // next page.
        if (pageReady) {
            return;
        }
        pageReady = true;
        // The queue is emptied before sending, so each message goes out exactly once.
        List<String> pending = new ArrayList<>(startupMessages);
        startupMessages.clear();
        for (String message : pending) {
            sendToPage(message);
        }
    }

    private class BridgeWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            clientListener.doUpdateVisitedHistory(webView, url, isReload);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return clientListener.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
            clientListener.onUnhandledKeyEvent(webView, keyEvent);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Calls made while the new page loads are queued, because the old page's bridge is
            // gone once navigation starts.
            pageReady = false;
            clientListener.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
            clientListener.onFormResubmission(webView, dontResend, resend);
        }

        @Override
        public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
            // The listener returns true when it has dealt with the request; otherwise the
            // WebView's default handling runs. SSL and HTTP auth below follow the same rule.
            if (!clientListener.onReceivedClientCertRequest(webView, clientCertRequest)) {
                super.onReceivedClientCertRequest(webView, clientCertRequest);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
            return clientListener.shouldOverrideKeyEvent(webView, keyEvent);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // The script is injected before the queue is flushed, so the queued messages find the
            // bridge. The listener hears of the finished page only after both.
            webView.evaluateJavascript(BRIDGE_SCRIPT, null);
            markPageReady();
            clientListener.onPageFinished(webView, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return clientListener.shouldInterceptUrl(webView, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            return clientListener.shouldInterceptRequest(webView, webResourceRequest);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle) {
            return clientListener.shouldInterceptRequestWithExtras(webView, webResourceRequest, bundle);
        }

        @Override
        public void onScaleChanged(WebView webView, float oldScale, float newScale) {
            clientListener.onScaleChanged(webView, oldScale, newScale);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            if (!clientListener.onReceivedSslError(webView, sslErrorHandler, sslError)) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            clientListener.onReceivedError(webView, errorCode, description, failingUrl);
        }

        /**
         * An HTTP error status of the page itself (not of its sub-resources) goes to onErrorCode.
         */
        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
            // Sub-resource errors and callbacks without a response are not reported, and a missing
            // URL is passed as "".
            if (request != null && request.isForMainFrame() && response != null) {
                Uri url = request.getUrl();
                clientListener.onErrorCode(url == null ? "" : url.toString(), response.getStatusCode());
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
            if (!clientListener.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm)) {
                super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
            }
        }

        @Override
        public void onPageCommitVisible(WebView webView, String url) {
            clientListener.onPageCommitVisible(webView, url);
        }
    }

    private class BridgeWebChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView webView) {
            chromeListener.onCloseWindow(webView);
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            return chromeListener.onJsAlert(webView, url, message, result);
        }

        @Override
        public void onRequestFocus(WebView webView) {
            chromeListener.onRequestFocus(webView);
        }

        @Override
        public void onReceivedIcon(WebView webView, Bitmap bitmap) {
            chromeListener.onReceivedIcon(webView, bitmap);
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
            return chromeListener.onJsConfirm(webView, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
            return chromeListener.onJsPrompt(webView, url, message, defaultValue, result);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap poster = chromeListener.getDefaultVideoPoster();
            // A null from the listener falls back to the WebView's own poster; the progress view
            // below does the same.
            return poster != null ? poster : super.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            View view = chromeListener.getVideoLoadingProgressView();
            return view != null ? view : super.getVideoLoadingProgressView();
        }

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return chromeListener.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            return chromeListener.onShowFileChooser(webView, valueCallback, fileChooserParams);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            chromeListener.openFileChooser(uploadMsg, acceptType, capture);
        }

        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            chromeListener.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            chromeListener.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            chromeListener.onProgressChanged(webView, newProgress);
        }

        @Override
        public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result) {
            return chromeListener.onJsBeforeUnload(webView, url, message, result);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            chromeListener.onReceivedTitle(webView, title);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return chromeListener.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            chromeListener.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
            chromeListener.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onHideCustomView() {
            chromeListener.onHideCustomView();
        }

        @Override
        public boolean onJsTimeout() {
            return chromeListener.onJsTimeout();
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {
            chromeListener.onShowCustomView(view, requestedOrientation, callback);
        }

        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
            chromeListener.onShowCustomView(view, callback);
        }
    }
}
