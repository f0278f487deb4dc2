/*
 * Connects a bridged web page to native app features. The page calls named handlers with a JSON
 * string and usually gets a JSON string back through a ResponseCallback, while callWeb sends calls
 * the other way. The object is built around one TbsBridgeWebView, then bindActivity must supply
 * the host activity and page view before any handler runs, because every handler reads those
 * fields when it is invoked. Most handlers parse input with parseJsonObject, check required
 * fields, and then either hand off to a helper singleton or answer with a result or state code;
 * bad input shows a toast and usually sends no answer. Two exchanges span time: a calendar
 * permission request parks its callback until replyCalendarPermission runs, and a type-5 dialog is
 * held so that only one shows at a time.
 */
package com.callator.youyizhuan.ui.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.fc.tjlib.apploader.AppLoader;
import com.draritix.BridgeHandler;
import com.draritix.ResponseCallback;
import com.draritix.TbsBridgeWebView;
import com.callator.youyizhuan.ad.AdSdkInitializer;
import com.callator.youyizhuan.ad.DyAdHelper;
import com.callator.youyizhuan.ad.JhlAdHelper;
import com.callator.youyizhuan.ad.KsRewardVideoManager;
import com.callator.youyizhuan.ad.ToutiaoRewardAdManager;
import com.callator.youyizhuan.ad.XWAdPageLauncher;
import com.callator.youyizhuan.ad.XianwanLoginManager;
import com.callator.youyizhuan.rewardvideo.RewardVideoManager;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.data.model.tagCalendarData;
import com.callator.youyizhuan.data.model.tagJsDialog;
import com.callator.youyizhuan.data.model.tagTaskInfo;
import com.callator.youyizhuan.ui.DeviceInfoReporter;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.WebActivity;
import com.callator.youyizhuan.ui.dialog.DialogController;
import com.callator.youyizhuan.ui.dialog.DialogListener;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.youyizhuan.util.ActivityNavigator;
import com.callator.youyizhuan.util.AppUpdateManager;
import com.callator.youyizhuan.util.AppUtils;
import com.callator.youyizhuan.util.CalendarHelper;
import com.callator.youyizhuan.util.WeixinLogin;
import com.callator.youyizhuan.video.yl.DialogWebActivity;
import com.callator.youyizhuan.xyx.H5ActivityOpt;

import lib.core.common.app.NetworkUtil;
import lib.core.common.app.PackageUtil;
import lib.common.core.util.StringUtil;
import lib.common.core.event.EventDispatcher;
import app.log.Logger;
import lib.core.common.permission.PermissionHelper;
import app.common.base.util.DateUtils;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView JS Bridge 处理器
 * 注册所有 JS 调用的 native 方法，并处理响应
 */
public class WebJsBridgeHandler {

    /**
     * Every registered handler and callWeb go through this view; it is set only in the
     * constructor.
     */
    private TbsBridgeWebView bridgeWebView;
    /**
     * Host screen that handlers start activities from and call back into; it is null until
     * bindActivity, so a handler that dereferences it before then would throw.
     */
    private BaseActivity activity;
    /**
     * Page view used by natWebReload, natClearWebCache and natCheckTaskState; it is also set only
     * by bindActivity.
     */
    private ViewWeb viewWeb;

    /**
     * 等待权限请求结果的回调
     */
    private ResponseCallback pendingCallback;
    /**
     * Kind of permission last requested by the page: 4 for calendar, 1 for usage access, 2 for
     * overlay, 3 for phone state. It is only written in this class, and it keeps its previous
     * value when a type 1 or 2 request fails to open its settings screen.
     */
    public int pendingPermissionType;

    /**
     * 类型 5 对话框的引用
     */
    private DialogController dialog;

    /**
     * Only wires the view; bindActivity and registerNativeHandlers must follow before the page
     * makes any calls.
     */
    WebJsBridgeHandler(TbsBridgeWebView bridgeWebView) {
        this.bridgeWebView = bridgeWebView;
    }

    /**
     * 安全地解析 JSONObject，失败时显示错误提示
     */
    private JSONObject parseJsonObject(String data) {
        // Returns a parsed object only for non-empty, valid JSON; empty input and a parse error
        // both fall through to the toast. A null result therefore always means the user has
        // already seen the error, and callers simply return, usually without answering the page.
        try {
            if (!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showDataError();
        return null;
    }

    /**
     * 显示数据错误提示
     */
    private void showDataError() {
        // Shared by all handlers for malformed or incomplete input; it only shows a toast, so each
        // caller decides separately whether to answer the page.
        ToastManager.getInstance().showToast("交互数据错误", Toast.LENGTH_SHORT);
    }

    /**
     * 显示 JS 对话框
     */
    private void showDialog(JSONObject json, final ResponseCallback callback) {
        // Maps the page's dialog description onto a DialogController, wires its buttons to answer
        // with click_btn_index 0 or 1, and shows it. Any exception during setup, such as a missing
        // button object or a colour that Color.parseColor rejects, is caught below; the dialog is
        // then never shown and no answer is sent.
        try {
            final tagJsDialog jsDialog = JsonUtil.fromJson(json, tagJsDialog.class);
            // A null result from JsonUtil shows nothing and answers nothing.
            if (jsDialog != null) {
                final DialogController dlg = new DialogController(activity);
                final int dialogType = jsDialog.type;
                // Type 5 is kept one at a time: while the stored type-5 dialog is still showing, a
                // new type-5 request returns without showing or answering. Other types are never
                // tracked and can stack.
                if (dialogType == 5) {
                    if (this.dialog != null && this.dialog.isShowing()) {
                        return;
                    }
                    this.dialog = dlg;
                }
                dlg.createDialog(dialogType, new DialogListener() {
                    @Override
                    public void onConfirm() {
                        // Dismisses before answering, so the page's callback runs with the dialog
                        // already gone.
                        dlg.dismiss();
                        callback.onResponse("{\"click_btn_index\":0}");
                    }

                    @Override
                    public void onLeft() {
                        // The left button is treated as the confirm button, so both report index
                        // 0.
                        onConfirm();
                    }

                    @Override
                    public void onBack() {
                        // Back closes the dialog only when back_enable is 1, and it never answers
                        // the page, so a dialog closed this way leaves the page's callback
                        // unanswered.
                        if (jsDialog.back_enable == 1) {
                            dlg.dismiss();
                        }
                    }

                    @Override
                    public void onRight() {
                        dlg.dismiss();
                        callback.onResponse("{\"click_btn_index\":1}");
                    }
                });
                // Cancelable follows back_enable, matching onBack; a tap outside never closes the
                // dialog, whatever the setting.
                if (jsDialog.back_enable == 1) {
                    dlg.setCancelable(true);
                } else {
                    dlg.setCancelable(false);
                }
                dlg.setCanceledOnTouchOutside(false);
                if (jsDialog.style_title != null) {
                    if (jsDialog.style_title.is_html) {
                        dlg.setTitleHtml(jsDialog.style_title.text);
                    } else {
                        dlg.setTitleText(jsDialog.style_title.text);
                    }
                    // Only -1 left-aligns the title; any other value centres it. Content gravity
                    // below follows the same rule.
                    if (jsDialog.style_title.gravity == -1) {
                        dlg.setTitleGravity(Gravity.LEFT);
                    } else {
                        dlg.setTitleGravity(Gravity.CENTER);
                    }
                } else {
                    // A missing style block leaves an empty title; a missing content block is
                    // handled the same way below.
                    dlg.setTitleText("");
                }
                if (jsDialog.style_content != null) {
                    if (jsDialog.style_content.is_html) {
                        dlg.setContentHtml(jsDialog.style_content.text);
                    } else {
                        dlg.setContentText(jsDialog.style_content.text);
                    }
                    if (jsDialog.style_content.gravity == -1) {
                        dlg.setContentGravity(Gravity.LEFT);
                    } else {
                        dlg.setContentGravity(Gravity.CENTER);
                    }
                } else {
                    dlg.setContentText("");
                }
                // Types 1 and 5 use the single btn_one, and type 2 uses btn_left and btn_right;
                // any other type gets no button text from here. A text_color is applied only when
                // it is non-empty.
                switch (dialogType) {
                    case 1:
                    case 5:
                        dlg.setConfirmText(jsDialog.btn_one.text);
                        if (!TextUtils.isEmpty(jsDialog.btn_one.text_color)) {
                            dlg.setConfirmTextColor(Color.parseColor(jsDialog.btn_one.text_color));
                            break;
                        }
                        break;
                    case 2:
                        dlg.setLeftText(jsDialog.btn_left.text);
                        if (!TextUtils.isEmpty(jsDialog.btn_left.text_color)) {
                            dlg.setLeftTextColor(Color.parseColor(jsDialog.btn_left.text_color));
                        }
                        dlg.setRightText(jsDialog.btn_right.text);
                        if (!TextUtils.isEmpty(jsDialog.btn_right.text_color)) {
                            dlg.setRightTextColor(Color.parseColor(jsDialog.btn_right.text_color));
                            break;
                        }
                        break;
                }
                dlg.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 日历权限请求结果回复
     */
    public void replyCalendarPermission() {
        // Answers the request parked by natReqCalendarPermission, always tagged type 4: result 1
        // only when both write and read calendar access are granted, otherwise 0. Clearing the
        // callback makes a second call a no-op, and with no pending request nothing happens.
        if (this.pendingCallback != null) {
            if (PermissionHelper.hasPermission(this.activity, Manifest.permission.WRITE_CALENDAR) &&
                    PermissionHelper.hasPermission(this.activity, Manifest.permission.READ_CALENDAR)) {
                this.pendingCallback.onResponse("{\"type\":4,\"result\":1}");
            } else {
                this.pendingCallback.onResponse("{\"type\":4,\"result\":0}");
            }
            this.pendingCallback = null;
        }
    }

    /**
     * 调用 Web 端注册的 JS 方法
     */
    void callWeb(final String action, String data) {
        // Calls a handler that the page registered; null data and empty data both go out as "".
        // The page's reply is ignored except for wapIsLoadFinish, whose reply tells a MainActivity
        // host that loading is done, the same signal natWebLoadFinish gives.
        if (this.bridgeWebView != null) {
            Logger.d("tag", "callWeb-->handlerName:" + action + ",jsonData:" + data);
            this.bridgeWebView.callHandler(action, TextUtils.isEmpty(data) ? "" : data, new ResponseCallback() {
                @Override
                public void onResponse(String responseData) {
                    if (action.equals("wapIsLoadFinish") && (WebJsBridgeHandler.this.activity instanceof MainActivity)) {
                        ((MainActivity) WebJsBridgeHandler.this.activity).onLoaded();
                    }
                }
            });
        }
    }

    /**
     * Must run before the page can call any handler, since handlers read activity and viewWeb at
     * call time, not at registration.
     */
    public void bindActivity(BaseActivity activity, ViewWeb viewWeb) {
        this.activity = activity;
        this.viewWeb = viewWeb;
    }

    /**
     * 注册所有 JS native 方法
     */
    public void registerNativeHandlers() {
        // ===== 核心交互 =====

        this.bridgeWebView.registerHandler("natFunSupportCheck", new BridgeHandler() {
            // Lets the page probe for a native handler by name before calling it, answering "1" or
            // "0"; empty data gives "0". The video handlers further down are registered only under
            // AdSdkInitializer checks, so the answer for those names depends on what those checks
            // report.
            @Override
            public void handle(String data, ResponseCallback callback) {
                if (!TextUtils.isEmpty(data)) {
                    callback.onResponse(WebJsBridgeHandler.this.bridgeWebView.hasHandler(data) ? "1" : "0");
                } else {
                    callback.onResponse("0");
                }
            }
        });

        this.bridgeWebView.registerHandler("natWebLoadFinish", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Only a MainActivity host reacts; in any other screen the call is ignored and no
                // answer is sent.
                if (WebJsBridgeHandler.this.activity instanceof MainActivity) {
                    ((MainActivity) WebJsBridgeHandler.this.activity).onLoaded();
                }
            }
        });

        this.bridgeWebView.registerHandler("natWechatAuthInfo", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // The callback is handed to WeixinLogin, which answers the page itself; this
                // handler sends nothing.
                WeixinLogin.getInstance().loginForUserInfo(WebJsBridgeHandler.this.activity, callback);
            }
        });

        this.bridgeWebView.registerHandler("natUserLogin", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // type defaults to 1 when absent. Type 2 also needs both phone_number and
                    // verify_code; a missing value, or any other type, shows the data-error toast
                    // and sends no answer.
                    int loginType = json.optInt("type", 1);
                    if (loginType == 1) {
                        WeixinLogin.getInstance().loginWithWeixin(WebJsBridgeHandler.this.activity, callback);
                    } else if (loginType == 2) {
                        String phone = json.optString("phone_number", "");
                        String code = json.optString("verify_code", "");
                        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(code)) {
                            WeixinLogin.getInstance().loginWithPhone(WebJsBridgeHandler.this.activity, callback, phone, code);
                        } else {
                            WebJsBridgeHandler.this.showDataError();
                        }
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natSetStatusbarColor", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String color = json.optString("color", "");
                    if (!TextUtils.isEmpty(color)) {
                        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; an empty
                        // colour is turned away before it gets here. No answer is sent either way.
                        WebJsBridgeHandler.this.activity.applyStatusBarColor(Color.parseColor(color));
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natAppExit", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Closes the host screen without answering; natAtyExit below does exactly the
                // same.
                WebJsBridgeHandler.this.activity.finishActivity();
            }
        });

        this.bridgeWebView.registerHandler("natAppUpdate", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String apkUrl = json.optString("apk_url", "");
                    // Only type 1 is passed to checkUpdate as true; any other value, including the
                    // default 0, passes false. A missing apk_url shows the toast instead.
                    int updateType = json.optInt("type", 0);
                    if (!TextUtils.isEmpty(apkUrl)) {
                        AppUpdateManager.getInstance().checkUpdate(WebJsBridgeHandler.this.activity, apkUrl, updateType == 1);
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natWechatBind", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // As with natWechatAuthInfo, the callback goes to WeixinLogin, here through
                // loginForCode, which is responsible for the answer.
                WeixinLogin.getInstance().loginForCode(WebJsBridgeHandler.this.activity, callback);
            }
        });

        this.bridgeWebView.registerHandler("natOpenWechat", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Answers result 1 after launching package com.tencent.mm, and 0 when that package
                // is not installed.
                if (PackageUtil.isAppInstalled("com.tencent.mm")) {
                    PackageUtil.launchApp(WebJsBridgeHandler.this.activity, "com.tencent.mm");
                    callback.onResponse("{\"result\":1}");
                } else {
                    callback.onResponse("{\"result\":0}");
                }
            }
        });

        this.bridgeWebView.registerHandler("natOpenWechatScan", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                if (PackageUtil.isAppInstalled("com.tencent.mm")) {
                    try {
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // entry. The exception that then follows, like a failing startActivity, is
                        // caught and reported as result -1.
                        Intent intent = WebJsBridgeHandler.this.activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                        WebJsBridgeHandler.this.activity.startActivity(intent);
                        callback.onResponse("{\"result\":1}");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResponse("{\"result\":-1}");
                    }
                } else {
                    callback.onResponse("{\"result\":0}");
                }
            }
        });

        this.bridgeWebView.registerHandler("natOpenQQ", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // The installed check uses com.tencent.mobileqq, but the url opens through a
                    // generic ACTION_VIEW intent, so whichever app handles the url's scheme
                    // receives it. The answer is 1 on start, -1 if starting throws and 0 if the
                    // package is absent; an empty url shows the toast and sends nothing.
                    if (PackageUtil.isAppInstalled("com.tencent.mobileqq")) {
                        try {
                            String url = json.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                Intent intentView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                WebJsBridgeHandler.this.activity.startActivity(intentView);
                                callback.onResponse("{\"result\":1}");
                            } else {
                                WebJsBridgeHandler.this.showDataError();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse("{\"result\":-1}");
                        }
                    } else {
                        callback.onResponse("{\"result\":0}");
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natShare", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // The whole parsed object and the callback go to the host's share method,
                    // which decides the answer.
                    WebJsBridgeHandler.this.activity.share(json, callback);
                }
            }
        });

        // ===== 下载与任务 =====
        this.bridgeWebView.registerHandler("natSetDownloadFlag", new BridgeHandler() {
            // Stores whether downloads may use non-Wi-Fi networks. State 1, the default, saves
            // nonWifiDown true and turns AppLoader's Wi-Fi-only mode off; any other value, e.g. 0,
            // saves false and turns it on. No answer is sent.
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    int state = json.optInt("state", 1);
                    PrefsUtil.getInstance().putBoolean("nonWifiDown", state == 1);
                    AppLoader.setWifiOnly(state != 1);
                }
            }
        });

        this.bridgeWebView.registerHandler("natGetDownloadFlag", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Reads the same flag back with a default of true, so a device that never stored
                // it reports state 1, matching the setter's default.
                String response = "{\"state\":" + (PrefsUtil.getInstance().getBoolean("nonWifiDown", true) ? 1 : 0) + "}";
                Logger.d("tag", " natGetDownloadFlag():" + response);
                callback.onResponse(response);
            }
        });

        this.bridgeWebView.registerHandler("natSetDelApkFlag", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // Saves deleteApk true for state 1, the default, and false for anything else;
                    // natGetDelApkFlag reads it back with a default of true.
                    int state = json.optInt("state", 1);
                    PrefsUtil.getInstance().putBoolean("deleteApk", state == 1);
                }
            }
        });

        this.bridgeWebView.registerHandler("natGetDelApkFlag", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                callback.onResponse("{\"state\":" + (PrefsUtil.getInstance().getBoolean("deleteApk", true) ? 1 : 0) + "}");
            }
        });

        this.bridgeWebView.registerHandler("natStartFloatService", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Needs login info in AppState; without it the user is told to log in again and
                // the page gets no answer. natCheckTaskState below applies the same guard.
                if (AppState.loginInfo == null) {
                    ToastManager.getInstance().showToast("数据丢失，请重新登录", Toast.LENGTH_SHORT);
                    return;
                }
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String id = json.optString("id", "");
                    String pkg = json.optString("package", "");
                    String name = json.optString("name", "");
                    String picUrl = json.optString("icon", "");
                    int showService = json.optInt("showService", 0);
                    // Missing fields reach startFloatService as empty strings, with showService as
                    // 0; nothing is validated here and no answer is sent.
                    TaskManager.getInstance().startFloatService(WebJsBridgeHandler.this.activity, id, pkg, name, picUrl, showService);
                }
            }
        });

        this.bridgeWebView.registerHandler("natMeiQiaMsg", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Only the exact string "1" stores true; anything else, including empty data,
                // stores false. The data is read as a bare string, not as JSON.
                if (!TextUtils.isEmpty(data) && data.equals("1")) {
                    PrefsUtil.getInstance().putBoolean("MeiQiaMsg", true);
                } else {
                    PrefsUtil.getInstance().putBoolean("MeiQiaMsg", false);
                }
            }
        });

        this.bridgeWebView.registerHandler("natGetCacheapkSize", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // The size is the sum that AppUtils.getDirSizeKb reports for the download
                // directory and its cache subfolder; with no download directory the page receives
                // size 0.
                String cachePath = AppLoader.getDownloadDir();
                long fileSize = 0;
                if (!TextUtils.isEmpty(cachePath)) {
                    fileSize = AppUtils.getDirSizeKb(cachePath) + AppUtils.getDirSizeKb(cachePath + "/cache");
                }
                callback.onResponse("{\"size\":" + fileSize + "}");
            }
        });

        this.bridgeWebView.registerHandler("natDeleteCacheapk", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // result is 1 when clearAppCache reports success, otherwise 0.
                callback.onResponse("{\"result\":" + (AppUtils.clearAppCache() ? 1 : 0) + "}");
            }
        });

        this.bridgeWebView.registerHandler("natCheckTaskState", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                if (AppState.loginInfo == null) {
                    ToastManager.getInstance().showToast("数据丢失，请重新登录", Toast.LENGTH_SHORT);
                    return;
                }
                // Data goes straight to JsonUtil instead of parseJsonObject, so the toast comes
                // from the check below: id, url and pkg must all be non-empty. This callback is
                // never answered here; checkTaskState receives the host and viewWeb instead.
                tagTaskInfo taskInfo = JsonUtil.fromJson(data, tagTaskInfo.class);
                if (taskInfo != null && !TextUtils.isEmpty(taskInfo.id) &&
                        !TextUtils.isEmpty(taskInfo.url) && !TextUtils.isEmpty(taskInfo.pkg)) {
                    TaskManager.getInstance().checkTaskState(WebJsBridgeHandler.this.activity, WebJsBridgeHandler.this.viewWeb, taskInfo);
                } else {
                    WebJsBridgeHandler.this.showDataError();
                }
            }
        });

        this.bridgeWebView.registerHandler("natGetTaskState", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String id = json.optString("id", "");
                    String url = json.optString("url", "");
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)) {
                        // state is whatever TaskManager.getTaskState returns for the id and url
                        // pair, written into the reply unquoted.
                        callback.onResponse("{\"state\":" + TaskManager.getInstance().getTaskState(id, url) + "}");
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natTaskOperate", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String id = json.optString("id", "");
                    String url = json.optString("url", "");
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)) {
                        // operateTask here and stopTask below take the same id and url pair;
                        // neither handler answers the page.
                        TaskManager.getInstance().operateTask(id, url);
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natTaskStop", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String id = json.optString("id", "");
                    String url = json.optString("url", "");
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)) {
                        TaskManager.getInstance().stopTask(id, url);
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        // ===== 权限管理 =====
        this.bridgeWebView.registerHandler("natCheckPermission", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Each type answers state 1 or 0: type 1 checks usage-stats access, type 2 drawing
                // over other apps, type 3 the phone-state permission and type 4 the write-calendar
                // permission. Below API 21, type 1 always reports 1, and below API 23 type 2
                // always reports 1, because the code skips the check on those versions. Unknown
                // types show the toast and send no answer.
                int sdkVersion = Build.VERSION.SDK_INT;
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    int permType = json.optInt("type", 0);
                    if (permType == 1) {
                        callback.onResponse("{\"state\":" + (sdkVersion >= Build.VERSION_CODES.LOLLIPOP ? (StringUtil.hasUsageStatsPermission(WebJsBridgeHandler.this.activity.getApplicationContext()) ? 1 : 0) : 1) + "}");
                    } else if (permType == 2) {
                        callback.onResponse("{\"state\":" + (sdkVersion < Build.VERSION_CODES.M ? 1 : Settings.canDrawOverlays(WebJsBridgeHandler.this.activity) ? 1 : 0) + "}");
                    } else if (permType == 3) {
                        callback.onResponse("{\"state\":" + (PermissionHelper.hasPermission(WebJsBridgeHandler.this.activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) ? 1 : 0) + "}");
                    } else if (permType == 4) {
                        // Only WRITE_CALENDAR is checked here; replyCalendarPermission also checks
                        // read access.
                        callback.onResponse("{\"state\":" + (PermissionHelper.hasPermission(WebJsBridgeHandler.this.activity.getApplicationContext(), Manifest.permission.WRITE_CALENDAR) ? 1 : 0) + "}");
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natReqCalendarPermission", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Parks the callback for replyCalendarPermission, which must be called once the
                // request completes; the page hears nothing until then. A second request before
                // that replaces the stored callback, leaving the first one unanswered.
                WebJsBridgeHandler.this.pendingPermissionType = 4;
                WebJsBridgeHandler.this.pendingCallback = callback;
                PermissionHelper.requestCalendarPermission(WebJsBridgeHandler.this.activity.getApplicationContext());
            }
        });

        this.bridgeWebView.registerHandler("natReqPermission", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Starts a grant flow but never answers the page; the outcome can be read back
                // afterwards through natCheckPermission.
                int sdkVersion = Build.VERSION.SDK_INT;
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    int permType = json.optInt("type", 0);
                    if (permType == 1) {
                        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                WebJsBridgeHandler.this.activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                // pendingPermissionType is recorded only after the settings screen
                                // has opened; if startActivity throws, the toast shows and the
                                // previous type stays. Below API 21 nothing happens at all.
                                WebJsBridgeHandler.this.pendingPermissionType = 1;
                            } catch (Exception e) {
                                ToastManager.getInstance().showToast("跳转授权页面失败", Toast.LENGTH_SHORT);
                            }
                        }
                    } else if (permType == 2) {
                        if (sdkVersion >= Build.VERSION_CODES.M) {
                            try {
                                // The overlay settings page is opened for this app through a
                                // package: uri; below API 23 nothing happens.
                                WebJsBridgeHandler.this.activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + WebJsBridgeHandler.this.activity.getPackageName())));
                                WebJsBridgeHandler.this.pendingPermissionType = 2;
                            } catch (Exception e) {
                                ToastManager.getInstance().showToast("跳转授权页面失败", Toast.LENGTH_SHORT);
                            }
                        }
                    } else if (permType == 3) {
                        // Type 3 is recorded before any check, even when the permission is already
                        // held or the API is below 23; in those cases no prompt appears. When the
                        // system says a rationale should be shown, a guide is shown instead of the
                        // system prompt.
                        WebJsBridgeHandler.this.pendingPermissionType = 3;
                        if (!PermissionHelper.hasPermission(WebJsBridgeHandler.this.activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) && sdkVersion >= Build.VERSION_CODES.M) {
                            if (WebJsBridgeHandler.this.activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                PermissionHelper.showPermissionGuide(WebJsBridgeHandler.this.activity.getApplicationContext());
                            } else {
                                PermissionHelper.requestPermissions(WebJsBridgeHandler.this.activity, new String[]{Manifest.permission.READ_PHONE_STATE}, null);
                            }
                        }
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        // ===== 应用交互 =====
        this.bridgeWebView.registerHandler("natAppIsInstalled", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // Answers state 1 or 0 for the named package; an empty name shows the toast
                    // and sends nothing.
                    String packageName = json.optString("package", "");
                    if (!TextUtils.isEmpty(packageName)) {
                        if (PackageUtil.isAppInstalled(packageName)) {
                            callback.onResponse("{\"state\":1}");
                        } else {
                            callback.onResponse("{\"state\":0}");
                        }
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natOpenApp", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String packageName = json.optString("package", "");
                    if (!TextUtils.isEmpty(packageName)) {
                        if (PackageUtil.isAppInstalled(packageName)) {
                            // Launches the package and answers 1 only when it is installed;
                            // otherwise answers 0.
                            PackageUtil.launchApp(WebJsBridgeHandler.this.activity, packageName);
                            callback.onResponse("{\"result\":1}");
                        } else {
                            callback.onResponse("{\"result\":0}");
                        }
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natUninstallApp", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String packageName = json.optString("package", "");
                    if (!TextUtils.isEmpty(packageName)) {
                        // Uninstalling is handed to PackageUtil; the page is not answered in
                        // either case.
                        PackageUtil.uninstall(WebJsBridgeHandler.this.activity, packageName);
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        // ===== 媒体相关 =====
        this.bridgeWebView.registerHandler("natSaveWebPic", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // An empty pic answers result -1 and also shows the toast, unlike most
                    // handlers, which stay silent on bad input. A valid url goes with the callback
                    // to saveWebPic.
                    String imageUrl = json.optString("pic", "");
                    if (!TextUtils.isEmpty(imageUrl)) {
                        WebJsBridgeHandler.this.activity.saveWebPic(imageUrl, callback);
                    } else {
                        callback.onResponse("{\"result\":-1}");
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        // ===== 工具方法 =====
        this.bridgeWebView.registerHandler("natToPermissionSet", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Opens settings through PermissionHelper and answers result 1 at once, without
                // knowing what the user does there.
                PermissionHelper.openSettings(WebJsBridgeHandler.this.activity, false);
                callback.onResponse("{\"result\":1}");
            }
        });

        this.bridgeWebView.registerHandler("natGetDeviceInfo", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Every put sits in one try block. If one value throws, for example a channel
                // shorter than four characters or missing package info, the keys put before it
                // stay and the rest are absent, and the object is still logged and sent.
                JSONObject json = new JSONObject();
                try {
                    json.put("manufacturer", DeviceInfo.getManufacturer());
                    json.put("model", Build.MODEL);
                    json.put("pkg", WebJsBridgeHandler.this.activity.getPackageName());
                    json.put("appVersion", PackageUtil.getPackageInfo(WebJsBridgeHandler.this.activity.getPackageName()).versionName);
                    // channel drops its first four characters: a value of "abcd1234" is sent as
                    // "1234".
                    json.put("channel", AppState.channel.substring(4));
                    // sysVerInt is sent as a string, e.g. "29", not as a number.
                    json.put("sysVerInt", "" + Build.VERSION.SDK_INT);
                    json.put("brand", DeviceInfo.getBrand());
                    json.put("modelName", DeviceInfo.getHardwareId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.logMessage(json.toString());
                callback.onResponse(json.toString());
            }
        });

        this.bridgeWebView.registerHandler("natOpenBrowser", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String url = json.optString("url", "");
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Any app able to handle the url receives it; result 0 means that
                            // starting an activity threw.
                            Intent intentView = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            WebJsBridgeHandler.this.activity.startActivity(intentView);
                            callback.onResponse("{\"result\":1}");
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse("{\"result\":0}");
                        }
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natOpenNewWeb", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String url = json.optString("url", "");
                    int showNav = json.optInt("showNav", 1);
                    int backAction = json.optInt("backAction", 1);
                    // webTitle becomes "auto" only when the key is absent; a webTitle that is
                    // present but empty is passed as "". showNav and backAction default to 1.
                    String webTitle = json.has("webTitle") ? json.optString("webTitle", "") : "auto";
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putInt("showNav", showNav);
                            bundle.putInt("backAction", backAction);
                            bundle.putString("webTitle", webTitle);
                            // result 1 means the start call returned without throwing.
                            ActivityNavigator.startActivity(WebJsBridgeHandler.this.activity, WebActivity.class, bundle);
                            callback.onResponse("{\"result\":1}");
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse("{\"result\":0}");
                        }
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natGetAppsTime", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // Answers a JSON array of task_id and time entries, which stays empty unless
                    // the stored gameRecordTime falls on today's date.
                    JSONArray jsonArray = new JSONArray();
                    String taskId = json.optString("task_id", "");
                    long recordTime = PrefsUtil.getInstance().getLong("gameRecordTime", 0);
                    // now is in seconds, so the day comparison matches only when gameRecordTime is
                    // stored in seconds as well; a zero or missing record answers an empty array.
                    long now = System.currentTimeMillis() / 1000;
                    if (recordTime > 0 && DateUtils.format(recordTime, "yyyy-MM-dd").equals(DateUtils.format(now, "yyyy-MM-dd"))) {
                        if (!TextUtils.isEmpty(taskId)) {
                            // With a task_id, only that task's counter is reported. The stored
                            // count is halved with integer division, so 7 becomes 3.
                            int gameTime = PrefsUtil.getInstance().getInt("gameId_" + taskId, 0);
                            try {
                                // task_id is spliced into the JSON text unquoted; if the resulting
                                // text fails to parse, the exception is logged and that entry is
                                // left out.
                                jsonArray.put(new JSONObject("{\"task_id\":" + taskId + ",\"time\":" + (gameTime / 2) + "}"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Without a task_id, every id in gameIDS is reported: "12&34" yields
                            // entries for 12 and 34, each read from its own gameId_ counter, and a
                            // missing counter gives time 0.
                            String gameIds = PrefsUtil.getInstance().getString("gameIDS", "");
                            if (!TextUtils.isEmpty(gameIds)) {
                                String[] gameIdArray = gameIds.split("&");
                                if (gameIdArray.length > 0) {
                                    for (String gameId : gameIdArray) {
                                        int gameTime = PrefsUtil.getInstance().getInt("gameId_" + gameId, 0);
                                        try {
                                            jsonArray.put(new JSONObject("{\"task_id\":" + gameId + ",\"time\":" + (gameTime / 2) + "}"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    callback.onResponse(jsonArray.toString());
                }
            }
        });

        this.bridgeWebView.registerHandler("natSaveToPrefer", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String key = json.optString("key");
                    String value = json.optString("value", "");
                    if (!TextUtils.isEmpty(key)) {
                        // Page-written keys are stored with a web_ prefix, which keeps them apart
                        // from unprefixed native keys such as nonWifiDown or deleteApk. An empty
                        // key is ignored, and no answer is sent in either case.
                        PrefsUtil.getInstance().putString("web_" + key, value);
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natGetFromPrefer", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String key = json.optString("key");
                    if (!TextUtils.isEmpty(key)) {
                        String value = PrefsUtil.getInstance().getString("web_" + key, "");
                        // quote escapes the stored string so the reply stays valid JSON; a key
                        // that was never saved answers an empty string.
                        callback.onResponse("{\"value\":" + JSONObject.quote(value) + "}");
                    } else {
                        callback.onResponse("{\"value\":\"\"}");
                    }
                }
            }
        });


        this.bridgeWebView.registerHandler("natGetNetworkType", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // The type is the ordinal of NetworkUtil's enum value, so reordering that enum
                // changes the numbers the page sees.
                callback.onResponse("{\"type\":" + NetworkUtil.getNetworkType().ordinal() + "}");
            }
        });

        this.bridgeWebView.registerHandler("natShowToast", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String message = json.optString("msg", "");
                    // duration goes straight to the toast; the default 0 equals
                    // Toast.LENGTH_SHORT.
                    int duration = json.optInt("duration", 0);
                    if (!TextUtils.isEmpty(message)) {
                        ToastManager.getInstance().showToast(message, duration);
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natShowDialog", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // Parse failures show the toast here; everything else, including whether an
                    // answer is ever sent, is decided by showDialog.
                    WebJsBridgeHandler.this.showDialog(json, callback);
                }
            }
        });

        this.bridgeWebView.registerHandler("natCopyText", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String message = json.optString("msg", "");
                    // The answer is copyText's return value, written unquoted after result; an
                    // absent msg copies an empty string.
                    callback.onResponse("{\"result\":" + StringUtil.copyText(WebJsBridgeHandler.this.activity, message) + "}");
                }
            }
        });

        this.bridgeWebView.registerHandler("natGetClipboardText", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // The clipboard text is answered as a plain string, not JSON; when it is empty,
                // the page's data is not even parsed.
                String resultStr = StringUtil.getClipboardText(WebJsBridgeHandler.this.activity.getApplicationContext());
                if (!TextUtils.isEmpty(resultStr)) {
                    JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                    if (json != null) {
                        JSONArray jsonArray = json.optJSONArray("filters");
                        // With a non-empty filters array, the text passes only if it contains at
                        // least one filter: filters ["code"] lets "my code 12" through and blanks
                        // "hello". An empty-string filter matches any text. Without filters, or
                        // when the data is empty or invalid (which also shows the toast), the text
                        // is answered unchanged.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            boolean allow = false;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (resultStr.contains(jsonArray.optString(i))) {
                                    allow = true;
                                    break;
                                }
                            }
                            if (!allow) {
                                resultStr = "";
                            }
                        }
                    }
                }
                callback.onResponse(resultStr);
            }
        });

        this.bridgeWebView.registerHandler("natDelToken", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Clears the stored token by writing an empty string; nothing is answered.
                PrefsUtil.getInstance().putString(PreferenceKeys.tokenKey, "");
            }
        });

        this.bridgeWebView.registerHandler("natRestartApp", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // Both flags default to false and are sent as 1 or 0 in event 15; whatever
                    // handles that event decides what happens next. No answer is sent.
                    int clearCache = json.optBoolean("clear_webview_cache", false) ? 1 : 0;
                    int clearToken = json.optBoolean("clear_user_token", false) ? 1 : 0;
                    EventDispatcher.getInstance().sendEvent(15, clearCache, clearToken, null);
                }
            }
        });

        this.bridgeWebView.registerHandler("natAtyExit", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Same as natAppExit: closes the host screen without answering.
                WebJsBridgeHandler.this.activity.finishActivity();
            }
        });

        ///js调用app的方法，App侧注册onIsX5方法
        this.bridgeWebView.registerHandler("onIsX5", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                Logger.log("tag", "js onIsX5()");
                if (WebJsBridgeHandler.this.bridgeWebView != null) {
                    // Answers "1" when the view exposes an X5 extension object, and "0" when it
                    // returns null or the view is gone.
                    if (WebJsBridgeHandler.this.bridgeWebView.getX5WebViewExtension() == null) {
                        callback.onResponse("0");
                    } else {
                        callback.onResponse("1");
                    }
                } else {
                    callback.onResponse("0");
                }
            }
        });

        //js调用app的方法，App侧注册onShowLoading方法
        this.bridgeWebView.registerHandler("natShowLoading", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                Logger.log("tag", "js onShowLoading()");
                // The defaults hold when data is empty or not valid JSON, because the parse
                // exception is only logged: loading then shows with interceptPage on and
                // interceptBack off. Only the value 1 turns either flag on.
                int interceptPage = 1;
                int interceptBack = 0;
                try {
                    JSONObject json = new JSONObject(data);
                    interceptPage = json.optInt("interceptPage", 1);
                    interceptBack = json.optInt("interceptBack", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                WebJsBridgeHandler.this.activity.updateLoading(interceptPage == 1, interceptBack == 1);
            }
        });

        //js调用app的方法，App侧注册onHideLoading方法
        this.bridgeWebView.registerHandler("natHideLoading", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                Logger.log("tag", "js onHideLoading()");
                // Hides the host's loading view; no answer is sent.
                WebJsBridgeHandler.this.activity.hideLoading();
            }
        });

        this.bridgeWebView.registerHandler("natWebReload", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                Logger.log("tag", "js natWebReload()");
                // Relies on the viewWeb set by bindActivity; no answer is sent.
                WebJsBridgeHandler.this.viewWeb.reloadPage();
            }
        });

        this.bridgeWebView.registerHandler("natAddCalendar", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Empty data answers result 0 at once. Otherwise parsing and insertion go to
                // CalendarHelper with the callback, and any exception on the way also answers
                // result 0.
                if (TextUtils.isEmpty(data)) {
                    callback.onResponse("{\"result\":0}");
                } else {
                    try {
                        tagCalendarData calendarData = JsonUtil.fromJson(data, tagCalendarData.class);
                        CalendarHelper.requestInsertEvents(WebJsBridgeHandler.this.activity, calendarData, callback);
                    } catch (Exception e) {
                        callback.onResponse("{\"result\":0}");
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natCheckCalendar", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                if (TextUtils.isEmpty(data)) {
                    callback.onResponse("{\"result\":0}");
                } else {
                    try {
                        tagCalendarData calendarData = JsonUtil.fromJson(data, tagCalendarData.class);
                        // natCheckCalendar2 below runs exactly the same code as this handler under
                        // a second name.
                        CalendarHelper.requestCheckEvents(WebJsBridgeHandler.this.activity, calendarData, callback);
                    } catch (Exception e) {
                        callback.onResponse("{\"result\":0}");
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natCheckCalendar2", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                if (TextUtils.isEmpty(data)) {
                    callback.onResponse("{\"result\":0}");
                } else {
                    try {
                        tagCalendarData calendarData = JsonUtil.fromJson(data, tagCalendarData.class);
                        CalendarHelper.requestCheckEvents(WebJsBridgeHandler.this.activity, calendarData, callback);
                    } catch (Exception e) {
                        callback.onResponse("{\"result\":0}");
                    }
                }
            }
        });

        // ===== 广点通视频 =====

        if (AdSdkInitializer.isYouyizhuanPackage() || AdSdkInitializer.isYyzPackage() || AdSdkInitializer.isPlayPackage()) {
            // The GDT and TouTiao video handlers are registered only when AdSdkInitializer reports
            // one of the three listed package checks. In other packages these names are
            // unregistered, and natFunSupportCheck reports 0 for them.
            this.bridgeWebView.registerHandler("natShowGDTVideo", new BridgeHandler() {
                @Override
                public void handle(String data, ResponseCallback callback) {
                    // Data and callback pass unchanged to the manager, which answers the page.
                    RewardVideoManager.getInstance().showVideo(WebJsBridgeHandler.this.activity, callback, data);
                }
            });
        }

        // ===== 头条视频 =====

        if (AdSdkInitializer.isYouyizhuanPackage() || AdSdkInitializer.isYyzPackage() || AdSdkInitializer.isPlayPackage()) {
            this.bridgeWebView.registerHandler("natShowTouTiaoVideo", new BridgeHandler() {
                @Override
                public void handle(String data, ResponseCallback callback) {
                    // Same pass-through as natShowGDTVideo, with ToutiaoRewardAdManager answering
                    // the page.
                    ToutiaoRewardAdManager.getInstance().showRewardVideo(WebJsBridgeHandler.this.activity, callback, data);
                }
            });
        }

        // ===== 其他 =====

        this.bridgeWebView.registerHandler("natExitJumpSign", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Acts only inside a DialogWebActivity: it closes that screen first and then sends
                // event 16 with zero arguments. In any other host the call does nothing.
                if (WebJsBridgeHandler.this.activity instanceof DialogWebActivity) {
                    WebJsBridgeHandler.this.activity.finishActivity();
                    EventDispatcher.getInstance().sendEvent(16, 0, 0, null);
                }
            }
        });

        this.bridgeWebView.registerHandler("natOpenXYXH5", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String url = json.optString("url", "");
                    String statusBarColor = json.optString("color", "");
                    // Follows the same pattern as natOpenNewWeb: a url is required, color is
                    // passed as given, and result 1 or 0 reports whether the start call threw.
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putString("color", statusBarColor);
                            ActivityNavigator.startActivity(WebJsBridgeHandler.this.activity, H5ActivityOpt.class, bundle);
                            callback.onResponse("{\"result\":1}");
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse("{\"result\":0}");
                        }
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });


        this.bridgeWebView.registerHandler("natUserCompleteTask", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
            }
        });



        // ===== 鸿蒙系统判断 =====
        this.bridgeWebView.registerHandler("natIsHMOS", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // result is 1 when DeviceInfo reports an OHOS environment, otherwise 0.
                callback.onResponse("{\"result\":" + (DeviceInfo.isOhosEnvironment() ? 1 : 0) + "}");
            }
        });

        // ===== XSSDK 方法 =====
        this.bridgeWebView.registerHandler("natOpenXSSDK", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String mtId = json.optString("mt_id", "");
                    String mtKey = json.optString("mt_key", "");
                    // Both mt_id and mt_key are required; once they are present,
                    // XianwanLoginManager owns the callback.
                    if (!TextUtils.isEmpty(mtId) && !TextUtils.isEmpty(mtKey)) {
                        XianwanLoginManager.getInstance().start(WebJsBridgeHandler.this.activity, mtId, mtKey, callback);
                    } else {
                        WebJsBridgeHandler.this.showDataError();
                    }
                }
            }
        });

        this.bridgeWebView.registerHandler("natReqDeviceId", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // DeviceInfoReporter receives the callback and answers the page itself.
                DeviceInfoReporter.getInstance().start(WebJsBridgeHandler.this.activity, callback);
            }
        });

        // ===== XW SDK 方法 =====
        this.bridgeWebView.registerHandler("natOpenXWSDK", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    // No field is required here; empty strings are passed as they are, and the
                    // title colours default to "#ffffff" and "#FF5200". No answer is sent, and
                    // natOpenJHLSDK below reads the same fields with the same defaults.
                    String appId = json.optString("appId", "");
                    String appSecret = json.optString("appSecret", "");
                    String advertId = json.optString("advertId", "");
                    String title = json.optString("title", "");
                    String titleColor = json.optString("titleColor", "#ffffff");
                    String titleBgColor = json.optString("titleBgColor", "#FF5200");
                    XWAdPageLauncher.getInstance().openAdPage(appId, appSecret, advertId, title, titleColor, titleBgColor);
                }
            }
        });

        // ===== DY SDK 方法 =====
        this.bridgeWebView.registerHandler("natOpenDYSDK", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String appId = json.optString("appId", "");
                    String appSecret = json.optString("appSecret", "");
                    String advertId = json.optString("advertId", "");
                    String title = json.optString("title", "");
                    // Reads the same four fields as natOpenXWSDK, without colours, and also passes
                    // the host activity; no answer is sent.
                    DyAdHelper.getInstance().jumpToAd(WebJsBridgeHandler.this.activity, appId, appSecret, advertId, title);
                }
            }
        });

        // ===== JHL SDK 方法 =====
        this.bridgeWebView.registerHandler("natOpenJHLSDK", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                JSONObject json = WebJsBridgeHandler.this.parseJsonObject(data);
                if (json != null) {
                    String appId = json.optString("appId", "");
                    String appSecret = json.optString("appSecret", "");
                    String advertId = json.optString("advertId", "");
                    String title = json.optString("title", "");
                    String titleColor = json.optString("titleColor", "#ffffff");
                    String titleBgColor = json.optString("titleBgColor", "#FF5200");
                    // Unlike DyAdHelper, JhlAdHelper gets no activity, only the six strings.
                    JhlAdHelper.getInstance().jumpToAd(appId, appSecret, advertId, title, titleColor, titleBgColor);
                }
            }
        });

        // ===== KS 视频方法（能力开启时才注册）=====
        if (AdSdkInitializer.isCallatorPackage(4)) {
            // Registered only when AdSdkInitializer.isCallatorPackage(4) is true; otherwise the
            // page cannot call this name.
            this.bridgeWebView.registerHandler("natShowKSVideo", new BridgeHandler() {
                @Override
                public void handle(String data, ResponseCallback callback) {
                    // Data and callback go unchanged to KsRewardVideoManager, which answers the
                    // page.
                    KsRewardVideoManager.getInstance().loadRewardVideo(WebJsBridgeHandler.this.activity, callback, data);
                }
            });
        }

        this.bridgeWebView.registerHandler("natClearWebCache", new BridgeHandler() {
            @Override
            public void handle(String data, ResponseCallback callback) {
                // Delegates to viewWeb, so it depends on bindActivity having run; nothing is
                // answered.
                WebJsBridgeHandler.this.viewWeb.clearWebData();
            }
        });
    }
}
