/*
 * A layout that wraps a WebView with a loading animation and a no-network view, configured with
 * JavaScript, DOM storage and a user agent tagged with an app marker and the SDK level. Non-http
 * links are turned into intents and sent to other apps, downloads are handed to an external
 * viewer, and load errors, 404 titles and finished pages are forwarded to the no-network view. A
 * JavaScript object named yyznative lets the page close the hosting activity. loadUrl must run
 * before pages load, because it supplies the activity that these callbacks and the bridge use.
 */
package com.callator.youyizhuan.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.yyz.R;
import lib.common.core.util.StringUtil;
import app.log.Logger;

import java.util.Locale;

public class ViewWebNative extends RelativeLayout {
  private WebView webView;
  private LottieAnimationView loadingAnimation;
  private BaseActivity activity;
  private ViewNetWorkDisable noNetworkView;

  public ViewWebNative(Context context) {
    this(context, null);
  }

  public ViewWebNative(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ViewWebNative(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  private void init(Context context) {
    // inflate attaches the layout to this view, so the findViewById lookups that follow find its
    // children.
    inflate(context, R.layout.view_web_native, this);
    webView = findViewById(R.id.webView);
    loadingAnimation = findViewById(R.id.webLoadAni);
    loadingAnimation.setVisibility(GONE);
    noNetworkView = findViewById(R.id.noNetwork);
    // The no-network view gets a back-reference to this wrapper.
    noNetworkView.setNativeWebView(this);
    webView.requestFocus();
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    webView.getSettings().setGeolocationEnabled(true);
    // The app marker and SDK level are appended to the stock user agent, which lets pages tell
    // this host apart from a browser.
    webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()
        + ";yyzhuanApp;sdkInt " + Build.VERSION.SDK_INT);
    Logger.info("UA:" + webView.getSettings().getUserAgentString());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Mixed content is blocked, so an https page cannot load http resources.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.debug("url:" + url);
        if (url.startsWith("http")) {
          return false;
        }
        try {
          Intent intent;
          String lowUrl = url.toLowerCase(Locale.getDefault());
          // android-app URIs are parsed with URI_ANDROID_APP_SCHEME from Android 5.1; earlier
          // versions fall back to intent-scheme parsing.
          if (lowUrl.startsWith("android-app://")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
              intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
            } else {
              intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            }
            // Adding BROWSABLE and clearing the component and selector limit the parsed intent to
            // activities that accept browsable links, instead of any component the URI names.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
          } else if (lowUrl.startsWith("intent")) {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
          } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          }
          // Intents without a scheme are dropped silently. NEW_TASK is needed because starting
          // from the application context has no task of its own.
          if (!TextUtils.isEmpty(intent.getScheme())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplication().startActivity(intent);
          }
        } catch (Exception e) {
          // Parse errors, or no app to handle the intent, are only logged, and the URL is still
          // consumed.
          Logger.info("shouldOverrideUrlLoading()-->" + e.getMessage());
        }
        return true;
      }


      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Hides the spinner shown by reloadPage, then lets the no-network view decide its
        // visibility from the finished URL.
        loadingAnimation.setVisibility(View.GONE);
        Logger.info("web onPageFinished url==" + url);
        noNetworkView.updateVisibility(activity, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logger.info("web onPageStarted url==" + url);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.info("web errorCode：" + errorCode + ",onReceivedError：" + description);
        noNetworkView.setWebLoadError();
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        Logger.warn("tag", "onReceivedHttpError：" + errorResponse.getStatusCode());
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Logger.info("web progress==" + newProgress);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.warn("tag", "web messsage:" + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Logger.info("web onReceivedTitle==" + title);
        // onReceivedHttpError exists only from Android 6, so older versions detect a 404 from the
        // page title instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && title.contains("404")) {
          noNetworkView.setWebLoad404();
        }
      }
    });

    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        // Downloads open the URL in whatever app handles ACTION_VIEW; nothing is saved by this
        // view.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
      }
    });
    addJavascriptBridge();
  }

  private void addJavascriptBridge() {
    // Pages see the bridge as window.yyznative, and only its @JavascriptInterface methods are
    // callable.
    webView.addJavascriptInterface(new NativeJsBridge(), "yyznative");
  }

  public void destroyWebView() {
    try {
      if (webView != null) {
        // Any exception from destroy is only printed.
        webView.destroy();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void loadUrl(BaseActivity baseActivity, String url) {
    Logger.info("loadUrl==" + url);
    activity = baseActivity;
    // The URL is passed through StringUtil.buildUrl together with the policy-accepted flag before
    // loading.
    webView.loadUrl(StringUtil.buildUrl(AppState.policyAccepted, url));
  }

  public void reloadPage() {
    // The spinner shown here stays visible until onPageFinished hides it.
    loadingAnimation.setVisibility(View.VISIBLE);
    webView.reload();
  }

  public void setWebVisible(int visibility) {
    // Skips setVisibility when the WebView already has the requested visibility.
    if (webView != null && webView.getVisibility() != visibility) {
      webView.setVisibility(visibility);
    }
  }

  class NativeJsBridge {
    @JavascriptInterface
    public void exit() {
      // JavaScript bridge methods are called on a WebView background thread, so finishing the
      // activity is posted to the UI thread.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.finishActivity();
        }
      });
    }
  }
}
