/*
 * Base activity that sets up the status bar, registers itself in ActivityStack and forwards
 * lifecycle and result events to optional helpers. onCreate calls initData before initViews, so
 * views can be built from state read out of the saved Bundle. The share and image-save helpers are
 * created only on first use, viewWeb only by subclasses, and each lifecycle callback null-checks
 * them. An activity whose isStackExempt returns true is never pushed or removed and is left out of
 * isLastActivity. Every Resources lookup through this activity goes through ScreenAdapter.adapt
 * first.
 */
package com.callator.youyizhuan.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fc.tjlib.base.ScreenAdapter;
import com.draritix.ResponseCallback;

import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.ui.view.LoadingView;
import com.callator.youyizhuan.ui.web.ImageSaver;
import com.callator.youyizhuan.ui.web.ShareHelper;
import com.callator.youyizhuan.ui.web.ViewWeb;

import app.http.HttpClient;
import app.callback.JsonCallback;
import app.http.HttpError;
import app.http.HttpResponse;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseActivity extends Activity implements ActivityHooks {

    /**
     * The page view of an activity that shows one; it gets the activity's results, pauses, resumes
     * and end.
     */
    protected ViewWeb viewWeb;

    /**
     * Alpha is ignored, and a colour counts as light only when red, green and blue are each at
     * least 187. For example 0xFFFFFF is light, but 0xBBBBBA is not because its blue is 186.
     */
    public static boolean isLightColor(int color) {
        int blue = (color & 0xff);
        int green = (color & 0xff00) >> 8;
        int red = (color & 0xff0000) >> 16;
        return !(red < 187 || green < 187 || blue < 187);
    }

    public boolean retryLoginOnResume;
    private LoadingView loadingView;
    private ShareHelper shareHelper;
    private ImageSaver imageSaver;

    /**
     * Does nothing below API 23. It lets the window draw its own status bar background and drops
     * the translucent flag, so a colour set later by applyStatusBarColor shows.
     */
    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public boolean isLastActivity() {
        // True when no other activity is on the stack; an exempt activity is not on it itself.
        return ActivityStack.count() <= (isStackExempt() ? 0 : 1);
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Runs on every call, so each Resources object handed out by this activity has been
        // through ScreenAdapter.adapt with 375.
        ScreenAdapter.adapt(res, 375);
        return res;
    }

    /**
     * Returns the loading view's cancelable state rather than a separate visibility check, and
     * false while loadingView is still null before onCreate.
     */
    public boolean isLoadingShowing() {
        return loadingView != null && loadingView.isCancelable();
    }

    public void share(JSONObject json, ResponseCallback callback) {
        if (shareHelper == null) {
            shareHelper = new ShareHelper(this);
        }
        shareHelper.share(json, callback);
    }

    /**
     * Posts the failed request's url, request, response and toast text to the appErr/log endpoint
     * with the given error code and ignores the reply. httpError must be non-null.
     */
    public void reportError(String url, int errorCode, HttpError httpError) {
        HashMap<String, String> bodyMap = new HashMap<>();
        bodyMap.put("url", url);
        bodyMap.put("request", httpError.getRequest());
        bodyMap.put("response", httpError.getResponse());
        bodyMap.put("toastMsg", httpError.getToastMsg());
        HttpClient.request(AppText.baseUrl + "/appErr/log", errorCode, bodyMap, new JsonCallback() {
            @Override
            public void onResponse(HttpError error, HttpResponse response) {

            }

            @Override
            public void onJson(JSONObject jo) {

            }
        });
    }

    /**
     * Subclasses return true to stay out of ActivityStack. The value is read in onCreate,
     * onDestroy and isLastActivity, so it must stay the same for the activity's whole life.
     */
    public boolean isStackExempt() {
        return false;
    }

    public void onLoggedIn() {

    }

    public void onMessage(boolean visible, String message) {

    }

    public void saveWebPic(String imageUrl, final ResponseCallback callback) {
        if (imageSaver == null) {
            imageSaver = new ImageSaver(this);
        }
        imageSaver.startSave(imageUrl, callback);
    }

    /**
     * Does nothing below API 23. setSystemUiVisibility replaces the whole flag set, so any other
     * system UI flags set earlier on the decor view are cleared.
     */
    public void applyStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(color);

            //修改状态栏字体颜色
            if (isLightColor(color)) {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each helper gets the result only if it already exists, and shareHelper exists only after
        // share has been called.
        if (shareHelper != null) {
            shareHelper.onShareActivityResult(requestCode, resultCode, data);
        }
        if (viewWeb != null) {
            viewWeb.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar is set up only when this returns true. White passes isLightColor, so
        // the status bar icons turn dark.
        if (isTransparentStatusBar()) {
            setTransparentStatusBar();
        }
        initData(savedInstanceState);
        if (isTransparentStatusBar()) {
            applyStatusBarColor(Color.parseColor("#ffffff"));
        }
        initViews();

        //是否需要添加进activity堆栈
        if (!isStackExempt()) {
            ActivityStack.push(this);
        }

        // The loading view is created last, so updateLoading and hideLoading do nothing if called
        // from initData or initViews.
        loadingView = new LoadingView(this);
    }

    @Override
    protected void onDestroy() {
        if (viewWeb != null) {
            viewWeb.destroyWebView();
        }
        super.onDestroy();

        // Exempt activities were never pushed, so they are not removed either.
        if (!isStackExempt()) {
            ActivityStack.remove(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // These run only for helpers already created by share or saveWebPic.
        if (shareHelper != null) {
            shareHelper.checkShareResult();
        }
        if (imageSaver != null) {
            imageSaver.resumeSaveAfterPermission();
        }
        if (viewWeb != null) {
            viewWeb.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewWeb != null) {
            viewWeb.onPause();
        }
    }

    /**
     * Only shows the loading view with the given flags; hideLoading is the way to hide it again.
     */
    public void updateLoading(boolean intercept, boolean cancelable) {
        if (loadingView != null) {
            loadingView.show(intercept, cancelable);
        }
    }
}
