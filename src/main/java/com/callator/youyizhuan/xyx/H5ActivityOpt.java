/*
 * Hosts a web page in a TbsBridgeWebView, loading the "url" extra and tinting the status bar from
 * the "color" extra. onCreate sets the window flags and the color, then initViews installs the
 * settings, the file-upload chrome client, the partyMethod JavaScript bridge, the navigation
 * client and the download listener before loading the page. Through the bridge the page can check
 * whether a package is installed, launch it, exit, or start a download through AppLoader.
 * DownloadCallback reports progress back by calling the page's onProgress function. packageName,
 * recorded by isInstall, is the package attached to the next download, and currentUrl tracks the
 * single active download.
 */
package com.callator.youyizhuan.xyx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.TaskError;
import com.fc.tjlib.apploader.callback.TaskListener;
import com.fc.tjlib.apploader.entity.DownloadRequest;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.draritix.TbsBridgeWebView;
import com.draritix.WebChromeClientAdapter;
import com.draritix.WebViewClientAdapter;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.youyizhuan.util.AppUtils;
import com.callator.yyz.R;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import lib.core.common.app.PackageUtil;
import app.log.Logger;

import java.io.File;
import java.util.Locale;

public class H5ActivityOpt extends Activity {

  private TbsBridgeWebView webView;
  private FileChooser fileChooser;
  /**
   * The starting page; its host also decides which links stay inside this WebView.
   */
  private String url;
  private String color;

  private void registerJsBridge() {
    // Exposes JsInterface to the page under the name partyMethod; onDestroy removes it under the
    // same name.
    webView.addJavascriptInterface(new JsInterface(), "partyMethod");
  }

  class JsInterface {

    @JavascriptInterface
    public void openApp(String pkg) {
      Logger.d("XYXH5", "xyxsdk js call openApp() pkg:" + pkg);
      PackageUtil.launchApp(H5ActivityOpt.this, pkg);
    }

    @JavascriptInterface
    public void exit() {
      Logger.d("XYXH5", "xyxsdk js call exit");
      // Posted to handler, which initViews creates on the thread running onCreate, so finishing
      // happens there and not on the bridge's calling thread.
      handler.post(
          new Runnable() {
            @Override public void run() {
              pauseAndFinish();
            }
          }
      );
    }

    @JavascriptInterface
    public int isInstall(String pkg) {
      // Stored so that startDownload attaches this package to its request; the page has to call
      // isInstall before download for the request to carry the right package.
      packageName = pkg;
      boolean installed = PackageUtil.isAppInstalled(pkg);
      int result = installed ? 1 : 2;
      Logger.d("XYXH5", "xyxsdk js call isInstall() pkg:" + pkg + ",result:" + result);
      return result;
    }


    @JavascriptInterface
    public void download(String url) {
      Logger.d("XYXH5", "xyxsdk js call download url:" + url);
      // An empty url is ignored inside startDownload.
      startDownload(url);
    }
  }


  public void pauseAndFinish() {
    // The listener is removed first so that no more onProgress calls reach a page that is closing.
    AppLoader.removeListener(downloadCallback);
    // The pause toast appears only when the current task is still downloading; pauseAll then
    // pauses every AppLoader task, not just that one.
    if (!TextUtils.isEmpty(currentUrl) && AppLoader.getTaskState(currentUrl) == AppLoader.STATE_DOWNLOADING) {
      ToastManager.getInstance().showToast("已暂停任务下载", Toast.LENGTH_SHORT);
    }
    AppLoader.pauseAll();
    // Drops any pending posts, such as a second exit request.
    handler.removeCallbacksAndMessages(null);
    finish();
  }


  private void notifyProgress(String pkgName, int status, long total, long progress) {
    // Builds a javascript: URL that calls the page's onProgress. For example, ("com.a", 1, 2048,
    // 512) becomes javascript:onProgress('com.a',1,2048,512). Status 1 comes from progress
    // callbacks, 4 from onInstalled, and 9 from errors and cancels.
    webView.loadUrl(String.format(Locale.getDefault(),
        "javascript:onProgress('%s',%d,%d,%d)", pkgName, status, total, progress));
  }


  /**
   * A single shared listener, added to AppLoader on each download and removed in pauseAndFinish
   * and onDestroy.
   */
  private DownloadCallback downloadCallback;
  /**
   * The url last passed to startDownload, or null before any download.
   */
  private String currentUrl;
  private Handler handler;
  private String packageName;

  private void initViews() {
    handler = new Handler();
    webView = findViewById(R.id.webView);
    //WebSettings
    configureWebSettings();
    setupChromeClient();
    registerJsBridge();
    setupBridgeClient();
    setupDownloadListener();
    downloadCallback = new DownloadCallback();
    // Loaded last so that every client and the bridge are in place before the first page runs.
    webView.loadUrl(url);
  }

  @SuppressLint("SetJavaScriptEnabled") private void configureWebSettings() {
    WebSettings webSettings = webView.getSettings();
    WebView.setWebContentsDebuggingEnabled(true);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDefaultTextEncodingName("UTF-8");
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setSupportZoom(false);
    webSettings.setPluginState(WebSettings.PluginState.ON);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLoadsImagesAutomatically(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Mixed content control exists only from API 21; with NEVER_ALLOW, an HTTPS page cannot load
      // HTTP subresources.
      webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }
  }

  /**
   * Called before setContentView. On API 23 and above, it lets the window draw the status bar
   * background so that applyStatusBarColor takes effect.
   */
  private void configureStatusBarFlags() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Window window = getWindow();

      // clear FLAG_TRANSLUCENT_STATUS flag:
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }


  private void setupChromeClient() {
    webView.setWebChromeClientListener(new WebChromeClientAdapter() {

      @Override public boolean onShowFileChooser(WebView webView,
          final ValueCallback<Uri[]> filePathCallback,
          WebChromeClient.FileChooserParams fileChooserParams) {
        // Each file request builds a new FileChooser that replaces any earlier one; returning true
        // tells the WebView that the callback will be answered.
        fileChooser = new FileChooser(H5ActivityOpt.this, null, filePathCallback);
        fileChooser.openChooser();
        return true;
      }

      @Override public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        // This path supplies a single-Uri callback instead of an array callback.
        fileChooser = new FileChooser(H5ActivityOpt.this, valueCallback, null);
        fileChooser.openChooser();
      }
    });
  }

  private void setupDownloadListener() {
    webView.setDownloadListener(new DownloadListener() {

      @Override public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
          // Downloads the page triggers by navigation are handed to whichever app handles the url.
          // This is separate from the bridge's AppLoader path, and any failure is only printed.
          Intent intent = new Intent();
          intent.setAction(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }


  private void setupBridgeClient() {
    webView.setBridgeWebViewClientListener(new WebViewClientAdapter() {

      @Override public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Logger.d("XYXH5", "shouldOverrideUrlLoading url-->" + url);
        // only the game's own site loads here, next to partyMethod; other links open outside
        if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(H5ActivityOpt.this.url).getHost())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Returning true stops the WebView from loading the link itself, even when no app
          // accepted the intent. A url whose host is null counts as different unless the start
          // url's host is also null.
          return true;
        }
        // Links on the start url's host are left to the default handling and load here.
        return super.shouldOverrideUrlLoading(webView, url);
      }

      @Override public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
      }
    });
  }


  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // fileChooser stays null until the page asks for a file. Every result is forwarded, and
    // FileChooser filters by request code.
    if (fileChooser != null) {
      fileChooser.onChooserResult(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureStatusBarFlags();
    setContentView(R.layout.activity_h5);
    // Color.parseColor throws IllegalArgumentException on an unknown format; that exception, like
    // a null or empty extra, falls back to white.
    color = getIntent().getStringExtra("color");
    try {
      if (TextUtils.isEmpty(color)) {
        applyStatusBarColor(Color.parseColor("#ffffff"));
      } else {
        applyStatusBarColor(Color.parseColor(color));
      }
    } catch (Exception e) {
      applyStatusBarColor(Color.parseColor("#ffffff"));
    }
    // Read before initViews, because initViews loads this url.
    url = getIntent().getStringExtra("url");
    initViews();
  }

  /**
   * Has no effect below API 23. setSystemUiVisibility replaces the whole flag set, so a dark color
   * also clears the light-status-bar flag.
   */
  public void applyStatusBarColor(int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      getWindow().setStatusBarColor(color);
      if (isLightColor(color)) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      } else {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    }
  }

  // light when every RGB channel is at least 187
  public boolean isLightColor(int color) {
    // For example, 0xFFBBCCDD gives blue 221, green 204 and red 187, so the color counts as light.
    // The masks ignore the alpha byte.
    int blue = color & 0xff;
    int green = (color & 0x00ff00) >> 8;
    int red = (color & 0xff0000) >> 16;
    return blue >= 187 && green >= 187 && red >= 187;
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Also done here in case the activity is destroyed without going through pauseAndFinish; any
    // exception thrown by destroy is ignored.
    AppLoader.removeListener(downloadCallback);
    webView.removeJavascriptInterface("partyMethod");
    try {
      webView.destroy();
    } catch (Exception e) {

    }
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first moves through the WebView's history, and only on the first page does it pause
    // downloads and finish; the key is consumed in both cases.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        pauseAndFinish();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }


  private void startDownload(String url) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    AppLoader.addListener(downloadCallback);
    // A different url cancels the previous task, so only one download is kept active; the same url
    // is simply added and started again.
    if (!TextUtils.isEmpty(currentUrl)) {
      if (!url.equals(currentUrl)) {
        AppLoader.cancelTask(currentUrl);
      }
    }
    currentUrl = url;
    DownloadRequest request = new DownloadRequest(url);
    // This is null when the page never called isInstall.
    request.setPackageName(packageName);
    request.setAutoInstall(true);
    AppLoader.addTask(request);
    AppLoader.startTask(url);

  }

  class DownloadCallback implements TaskListener {

    @Override public void onTaskCompleted(DownloadRequest request, String path) {
      if (!TextUtils.isEmpty(path)) {
        // For a non-empty path, the saved file's full path (saveDir, separator, fileName) is
        // passed to AppUtils.deleteApkFile together with the package name.
        DownloadTask task = AppLoader.getTask(request);
        if (task != null) {
          AppUtils.deleteApkFile("", request.getPackageName(),
              task.getFileInfo().getSaveDir() + File.separator + task.getFileInfo().getFileName());
        }
      }
    }

    @Override public void onTaskAdded(DownloadRequest request) {

    }

    @Override public void onTaskWaiting(DownloadRequest request) {

    }

    @Override public void onInstalled(DownloadRequest request) {
      if (request != null) {
        // Reports completion as total 1 and progress 1 with status 4.
        notifyProgress(request.getPackageName(), 4, 1, 1);
      }
    }

    @Override public void onTaskProgress(DownloadRequest request, long progress, long total) {
      if (request != null) {
        notifyProgress(request.getPackageName(), 1, total, progress);
      }
    }

    @Override public void onTaskError(DownloadRequest request, TaskError errorInfo) {
      if (request != null) {
        if (errorInfo != null) {
          Logger.e("errorType:" + errorInfo.getErrorType());
          // Error type 8 produces neither a toast nor a report. Every other type sets
          // isDownloadFailed, so a toast and status 9 always follow.
          if (errorInfo.getErrorType() != 8) {
            boolean isDownloadFailed = false;
            int type = 0;
            String msg = "";
            if (errorInfo.getErrorType() == 1) {
              msg = "下载地址不正确，请联系客服";
              isDownloadFailed = true;
              type = 1;
            } else if (errorInfo.getErrorType() == 9
                || errorInfo.getErrorType() == 4) {
              // Within types 9 and 4, code 43 selects a different message from the other network
              // errors.
              if (errorInfo.getErrorCode() == 43) {
                msg = "当前网络需要验证才能使用";
              } else {
                msg = "网络异常，请检查";
              }
              type = 2;
              isDownloadFailed = true;
            } else if (errorInfo.getErrorType() == 2) {
              if (errorInfo.getErrorCode() == 22) {
                type = 3;
                isDownloadFailed = true;
                msg = "手机存储空间不足";
              } else if (errorInfo.getErrorCode() == 23) {
                msg = "无读写存储权限";
                type = 4;
                isDownloadFailed = true;
              } else {
                // The fallback message ends with the type and code; for example, type 2 with code
                // 30 ends in "2_30".
                msg = "错误码：" + errorInfo.getErrorType() + "_" + errorInfo.getErrorCode();
                type = 6;
                isDownloadFailed = true;
              }
            } else {
              msg = "错误码：" + errorInfo.getErrorType() + "_" + errorInfo.getErrorCode();
              type = 6;
              isDownloadFailed = true;
            }
            ToastManager.getInstance().showToast(msg, Toast.LENGTH_LONG);
            if (isDownloadFailed) {
              notifyProgress(request.getPackageName(), 9, 1, 1);
            }
          }
        }
      }
    }

    @Override public void onInstallFailed(DownloadRequest request) {

    }

    @Override public void onTaskCanceled(DownloadRequest request) {
      // When startDownload cancels an earlier url, the page also sees status 9 for that earlier
      // request's package.
      notifyProgress(request.getPackageName(), 9, 1, 1);

    }

    @Override public void onTaskStarted(DownloadRequest request) {

    }

    @Override public void onTaskConnected(DownloadRequest request) {

    }

    @Override public void onTaskPaused(DownloadRequest request) {

    }

    @Override public void onTaskResumed(DownloadRequest request) {

    }

    @Override public void onTaskStopped(DownloadRequest request) {

    }

    @Override public void onTaskRemoved(DownloadRequest request) {

    }

    @Override public void onTaskRetry(DownloadRequest request) {

    }

    @Override public void onInstallStarted(DownloadRequest request) {

    }
  }
}
