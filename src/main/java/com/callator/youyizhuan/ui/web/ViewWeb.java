/*
 * Hosts an H5 page in a web view that can bridge to JS. init inflates the layout, finds the owning
 * BaseActivity, sets up the web settings and attaches a page client, a chrome client and a
 * download listener. Their callbacks drive the progress bar, the failure overlay, the title view
 * and the file chooser. Errors reported during a load mark ViewNetWorkDisable, and onPageFinished
 * then lets it decide whether to cover the page. Lifecycle and result events reach the web view,
 * the file chooser and the bridge only through the public onResume, onPause, onActivityResult and
 * destroyWebView.
 */
package com.callator.youyizhuan.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;
import com.callator.yyz.R;
import com.draritix.ResponseCallback;
import com.draritix.TbsBridgeWebView;
import com.draritix.WebChromeClientAdapter;
import com.draritix.WebViewClientAdapter;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;

import lib.common.core.util.StringUtil;
import app.log.Logger;

import java.util.Locale;

/**
 * 承载 H5 页面的视图：X5 网页 + JS 桥（WebJsBridgeHandler）+ 文件选择（WebFileChooser）。
 * It must be created with its BaseActivity as context (as inflating it in the activity's layout
 * does); the page's handlers act on that activity.
 */
public class ViewWeb extends FrameLayout {

    private static final String TAG = "ViewWeb";

    private TbsBridgeWebView webView;
    private ProgressBar progressBar;
    private ViewNetWorkDisable noNetworkView;
    private BaseActivity activity;
    private WebJsBridgeHandler jsBridgeHandler;
    private WebFileChooser fileChooser;
    private TextView titleView;
    /**
     * The last URL given to loadUrl, before buildUrl changes it; reloadPage loads it again when
     * the web view never got a URL of its own.
     */
    private String url;

    public ViewWeb(Context context) {
        this(context, null);
    }

    public ViewWeb(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Walks down the ContextWrapper chain until it meets a BaseActivity, and returns null when
     * none wraps the context, for example an application context.
     */
    private static BaseActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        inflate(context, R.layout.view_web, this);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.webProgress);
        noNetworkView = findViewById(R.id.noNetwork);
        // Links the overlay back to this view so that its retry button reloads this page.
        noNetworkView.setWebView(this);
        activity = findActivity(context);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAllowFileAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Pages see an app marker and the platform level in the user agent; on API 30 the string
        // ends with ";yyzhuanApp;sdkInt 30".
        settings.setUserAgentString(settings.getUserAgentString() + ";yyzhuanApp;sdkInt " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With mixed content never allowed, an https page does not load http resources. The
            // setter exists only from Lollipop, hence the check.
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.requestFocus();

        webView.setBridgeWebViewClientListener(new WebViewClientAdapter() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.d(TAG, "shouldOverrideUrlLoading url:" + url);
                // Returning true stops the web view from loading the URL itself; openOutside
                // returns false only for null and http(s) URLs.
                return openOutside(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                Logger.d(TAG, "web onPageStarted url==" + url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.d(TAG, "web onPageFinished url==" + url);
                progressBar.setVisibility(View.GONE);
                // The overlay decides from the flags that onReceivedError, onErrorCode and
                // onReceivedTitle set during this load.
                noNetworkView.updateVisibility(activity, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.e(TAG, "web errorCode:" + errorCode + ",onReceivedError:" + description + ",url:" + failingUrl);
                noNetworkView.setWebLoadError();
            }

            @Override
            public void onErrorCode(String url, int statusCode) {
                Logger.e(TAG, "web http error:" + statusCode + ",url:" + url);
                // Only status 404 gets its own message; every other HTTP error status counts as a
                // general load error.
                if (statusCode == 404) {
                    noNetworkView.setWebLoad404();
                } else {
                    noNetworkView.setWebLoadError();
                }
            }
        });

        webView.setWebChromeClientListener(new WebChromeClientAdapter() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Logger.d(TAG, "web onReceivedTitle==" + title);
                if (TextUtils.isEmpty(title)) {
                    return;
                }
                // A title containing "404" marks a 404 even when no error status came in, for
                // example a page titled "404 Not Found".
                if (title.contains("404")) {
                    noNetworkView.setWebLoad404();
                }
                // Before the page names itself its URL stands in as the title.
                if (titleView != null && !title.startsWith("http") && !title.startsWith("about:")) {
                    titleView.setText(title);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.d(TAG, "web message:" + consoleMessage.message());
                // Returning false leaves the web view's own console handling in place after
                // logging.
                return false;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
                String[] acceptTypes = params != null ? params.getAcceptTypes() : null;
                fileChooser.openFileChooserWithArray(callback, acceptTypes != null ? TextUtils.join(",", acceptTypes) : "");
                return true;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                // The older single-file chooser entry; a null accept type is passed on as an empty
                // string.
                fileChooser.openFileChooser(callback, acceptType != null ? acceptType : "");
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // A download is handed to whichever app views the URL; a failure, such as no
                    // app to handle it, is only logged.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Logger.e(TAG, "onDownloadStart:" + e.getMessage());
                }
            }
        });

        // These are built after the listeners are attached, but nothing can call the listeners
        // before a URL loads, and loadUrl can only run after the constructor returns.
        fileChooser = new WebFileChooser(activity);
        jsBridgeHandler = new WebJsBridgeHandler(webView);
        jsBridgeHandler.bindActivity(activity, this);
        jsBridgeHandler.registerNativeHandlers();
    }

    /**
     * http(s) stays in the page; another scheme (weixin://, intent://, tel: ...) goes to the app
     * that handles it.
     */
    private boolean openOutside(String url) {
        // null and any URL starting with "http" (so http and https) stay in the web view.
        if (url == null || url.startsWith("http")) {
            return false;
        }
        try {
            Intent intent;
            // The lower-cased copy is used only to test the scheme; the URL itself is parsed as
            // given.
            String lowUrl = url.toLowerCase(Locale.getDefault());
            if (lowUrl.startsWith("android-app://") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Adding BROWSABLE and clearing any component named in the URI limit the launch to
                // activities that accept links.
                intent.setComponent(null);
            } else if (lowUrl.startsWith("intent") || lowUrl.startsWith("android-app://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            // A parse failure or a missing handler app is only logged, and true is still returned,
            // so the web view never tries to load such a URL itself.
            Logger.e(TAG, "shouldOverrideUrlLoading()-->" + e.getMessage());
        }
        return true;
    }

    public void loadUrl(String url) {
        Logger.d(TAG, "loadUrl==" + url);
        this.url = url;
        // The loaded URL is built with the current policy-acceptance state, while the field keeps
        // the form the caller gave.
        webView.loadUrl(StringUtil.buildUrl(AppState.policyAccepted, url));
    }

    /**
     * Reloads the page; when no page ever showed (the first load failed), loads the URL again.
     */
    public void reloadPage() {
        progressBar.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(webView.getUrl()) && !TextUtils.isEmpty(url)) {
            loadUrl(url);
        } else {
            webView.reload();
        }
    }

    /**
     * Clears the page cache, history, form data and the pages' web storage.
     */
    public void clearWebData() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        WebStorage.getInstance().deleteAllData();
    }

    /**
     * Calls the page's handler; an answer to wapIsLoadFinish tells MainActivity the page is ready.
     */
    public void callWeb(String handlerName, String data) {
        jsBridgeHandler.callWeb(handlerName, data);
    }

    /**
     * Calls the page's handler; callback gets the page's answer.
     */
    public void callWeb(String handlerName, String data, ResponseCallback callback) {
        Logger.d(TAG, "callWeb-->handlerName:" + handlerName + ",jsonData:" + data);
        // A null or empty payload is sent as an empty string.
        webView.callHandler(handlerName, TextUtils.isEmpty(data) ? "" : data, callback);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Shows the page's title in titleView as the page names it.
     */
    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    /**
     * The colour drawn under the page; transparent lets a page float over the activity behind.
     */
    public void setWebBackgroundColor(int color) {
        webView.setBackgroundColor(color);
    }

    void setWebVisible(int visibility) {
        // The call is skipped when the visibility already matches, so repeated page finishes
        // change nothing.
        if (webView.getVisibility() != visibility) {
            webView.setVisibility(visibility);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        fileChooser.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        webView.onResume();
        // A nonzero pending type is reset on the first resume after it is set, so each pending
        // request is handled at most once.
        if (jsBridgeHandler != null && jsBridgeHandler.pendingPermissionType != 0) {
            // Only the calendar request (type 4) keeps a page callback to answer.
            if (jsBridgeHandler.pendingPermissionType == 4) {
                jsBridgeHandler.replyCalendarPermission();
            }
            jsBridgeHandler.pendingPermissionType = 0;
        }
    }

    public void onPause() {
        webView.onPause();
    }

    public void destroyWebView() {
        try {
            // The web view is taken out of this layout before it is destroyed; any exception is
            // printed and swallowed so teardown carries on.
            removeView(webView);
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
