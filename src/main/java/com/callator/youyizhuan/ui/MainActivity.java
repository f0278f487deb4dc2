/*
 * Hosts the web page the app runs in and ties it to native services. A listener added to
 * EventDispatcher in initData and removed in onDestroy routes numbered events to login, web-core,
 * restart and reload handlers. A main-thread Handler times the removal of the welcome picture.
 * LoginManager and the bridge call back into onLoggedIn, onLoaded and sendLoginResult. Each
 * onResume replays a waiting login, lets XianwanLoginManager handle its pending result and counts
 * reward videos.
 */
package com.callator.youyizhuan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.callator.youyizhuan.ad.AdSdkInitializer;
import com.callator.youyizhuan.ad.KsRewardVideoManager;
import com.callator.youyizhuan.ad.ToutiaoRewardAdManager;
import com.callator.youyizhuan.ad.XianwanLoginManager;
import com.callator.youyizhuan.base.ActivityStack;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.data.model.tagProtocol;
import com.callator.youyizhuan.protocol.ProtocolDialog;
import com.callator.youyizhuan.rewardvideo.RewardVideoManager;
import com.callator.youyizhuan.ui.dialog.DialogController;
import com.callator.youyizhuan.ui.dialog.DialogListener;
import com.callator.youyizhuan.util.ActivityNavigator;
import com.callator.youyizhuan.util.AppInitializer;
import com.callator.youyizhuan.util.AppUtils;
import com.callator.youyizhuan.util.EmulatorDetector;
import com.callator.youyizhuan.util.LoginManager;
import com.callator.youyizhuan.util.WeixinLogin;
import com.callator.youyizhuan.util.WelcomePageUtil;
import com.callator.yyz.R;

import lib.common.core.event.EventDispatcher;
import lib.common.core.event.EventListener;
import app.log.Logger;
import app.util.DeviceInfo;
import app.util.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页兼主页面。
 * Start order: the welcome picture covers the page; the consent dialog (skipped once agreed);
 * after consent Umeng and the ad SDKs start, the emulator warning shows where it applies and the
 * automatic login runs. The login answer's Url is loaded into the page and its welcome config is
 * kept for the next launch. The welcome picture goes once the page reports it has loaded and the
 * picture's stay time is over.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    private LottieAnimationView welcomeView;
    private Handler handler;

    /**
     * Set by onLoaded and cleared whenever a new page url is loaded; sendOpenService waits for it.
     */
    private boolean pageLoaded;
    /**
     * Game package from the float window's customer-service button, passed to the page once it
     * has loaded.
     */
    private String openService;

    /**
     * Registered for the activity's lifetime. arg1 and arg2 carry flags as 1 or 0: for example,
     * event 15 with arg1 1 and arg2 0 restarts, clearing the cache but keeping the token.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(int what, int arg1, int arg2, Object obj) {
            switch (what) {
                case 4:
                    // 微信授权结果
                    WeixinLogin.getInstance().onAuthResponse(MainActivity.this, arg1, arg2,
                            obj == null ? "" : obj.toString());
                    break;
                case 14:
                    onX5Ready(arg1 == 1);
                    break;
                case 15:
                    restartApp(arg1 == 1, arg2 == 1);
                    break;
                case 16:
                    // 签到弹窗页关闭后刷新页面
                    if (viewWeb != null) {
                        viewWeb.reloadPage();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * onLoaded posts it with a delay, and openWelcomeJump and onDestroy cancel it. Using a single
     * instance lets removeCallbacks find it.
     */
    private final Runnable hideWelcome = new Runnable() {
        @Override
        public void run() {
            if (welcomeView != null) {
                welcomeView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void initData(Bundle bundle) {
        // Created before anything can post hideWelcome, since onLoaded and openWelcomeJump use it
        // without a null check.
        handler = new Handler(Looper.getMainLooper());
        EventDispatcher.getInstance().addListener(eventListener);
        openService = getIntent().getStringExtra("openService");

        // LoginManager sends screenWidth x screenHeight as the screen resolution.
        int[] screen = DeviceInfo.getScreenPixels(this);
        AppState.screenWidth = screen[0];
        AppState.screenHeight = screen[1];
    }

    @Override
    public void initViews() {
        setContentView(R.layout.activity_main);
        viewWeb = findViewById(R.id.viewWeb);
        welcomeView = findViewById(R.id.welcomeView);
        // Shown before the consent dialog opens, so it covers the page while consent and login
        // run.
        WelcomePageUtil.showWelcome(welcomeView);
        welcomeView.setOnClickListener(v -> openWelcomeJump());

        // Answers false when consent was given on an earlier launch: that is consent too.
        new ProtocolDialog(this).showIfNeeded(buildProtocol(), new ProtocolDialog.Callback() {
            @Override
            public void onResult(boolean agree) {
                onConsented();
            }
        });
    }

    @Override
    public boolean isTransparentStatusBar() {
        return true;
    }

    @Override
    public void finishActivity() {
        finish();
    }

    private tagProtocol buildProtocol() {
        tagProtocol protocol = new tagProtocol();
        // The two links fill the string resource's placeholders in this order: agreement first,
        // then privacy.
        protocol.message = getString(R.string.protocol_content,
                AppText.baseUrl + "/h5/agreement.html", AppText.baseUrl + "/h5/privacy.html");
        protocol.btn = new tagProtocol.BtnData();
        protocol.btn.left = new tagProtocol.BtnItem();
        // Type 1: refusing closes the app.
        protocol.btn.left.type = 1;
        protocol.btn.left.tips = getString(R.string.protocol_disagree_tips);
        protocol.btn.right = new tagProtocol.BtnItem();
        return protocol;
    }

    private void onConsented() {
        AppInitializer.initUmeng();
        AdSdkInitializer.initGdt(getApplication());
        AdSdkInitializer.initTT(getApplication());
        AdSdkInitializer.initKs(getApplication());

        // The warning does not block: login starts right after it is shown, and confirming only
        // closes it.
        if (EmulatorDetector.isEmulator(this)) {
            final DialogController dialog = new DialogController(this);
            dialog.createDialog(1, new DialogListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                }
            });
            dialog.showSimulatorWarning();
            dialog.show();
        }

        LoginManager.getInstance().startLogin(this);
    }

    /**
     * Called by LoginManager once a login answer has been stored in AppState.loginInfo.
     */
    @Override
    public void onLoggedIn() {
        // A null loginInfo means there is nothing to load, and nothing is saved.
        tagLoginInfor loginInfo = AppState.loginInfo;
        if (loginInfo == null) {
            return;
        }
        // Saved before loading, so the next launch's welcome picture follows this login's config
        // even if the page fails.
        WelcomePageUtil.saveWelcomeConfig(loginInfo.WelcomePicConfig);
        loadPage(loginInfo.Url);
    }

    private void loadPage(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "login answer has no page url");
            return;
        }
        Logger.d(TAG, "load page:" + url);
        // Cleared so that an openService arriving during the new load waits for onLoaded instead
        // of going to the old page.
        pageLoaded = false;
        viewWeb.loadUrl(url);
        // Waits in the bridge until the page is there; the page's answer calls onLoaded.
        viewWeb.callWeb("wapIsLoadFinish", "");
    }

    /**
     * YYApplication reports whether X5 started (event 14); kept under PreferenceKeys.x5InitKey.
     */
    private void onX5Ready(boolean x5Core) {
        Logger.d(TAG, "x5 ready, x5 core:" + x5Core);
        PrefsUtil.getInstance().putBoolean(PreferenceKeys.x5InitKey, x5Core);
    }

    /**
     * Called by the bridge when the page reports it has loaded (natWebLoadFinish, or its answer to
     * wapIsLoadFinish). The welcome picture stays for what is left of its stay time.
     */
    public void onLoaded() {
        Logger.d(TAG, "page loaded");
        // Removing first means repeated load reports leave a single pending hide, timed from the
        // latest report.
        handler.removeCallbacks(hideWelcome);
        // For example, with 1200 ms of stay time left, the picture hides 1200 ms from now. A delay
        // of 0 or less hides it on the next pass of the main loop.
        handler.postDelayed(hideWelcome, WelcomePageUtil.getRemainingStayTime());
        pageLoaded = true;
        // A service request that was waiting for the page is sent now.
        sendOpenService();
    }

    /**
     * Told by LoginManager how a WeChat (type 1) or phone (type 2) login ended: result 1 when the
     * server answered, 0 on an error. The page hears it through the callback its natUserLogin call
     * left with WeixinLogin: result 0 for success, -4 for a failed login.
     */
    public void sendLoginResult(int type, int result) {
        Logger.d(TAG, "login result, type:" + type + ",result:" + result);
        // Only result 1 counts as success; any other value reports -4 with a failure message.
        if (result == 1) {
            WeixinLogin.getInstance().sendResult(0, 1, "");
        } else {
            WeixinLogin.getInstance().sendResult(-4, 0, "登录失败");
        }
    }

    private void openWelcomeJump() {
        tagLoginInfor.WelcomeJump jump = WelcomePageUtil.getWelcomeJump();
        // Without a kept jump url, a tap does nothing and the picture stays.
        if (jump == null || TextUtils.isEmpty(jump.JumpUrl)) {
            return;
        }
        // The pending hide is cancelled and the picture removed right away, so the page is showing
        // when the user comes back.
        handler.removeCallbacks(hideWelcome);
        welcomeView.setVisibility(View.GONE);
        Bundle bundle = new Bundle();
        bundle.putString("url", jump.JumpUrl);
        bundle.putInt("showNav", 1);
        bundle.putInt("backAction", 1);
        bundle.putString("webTitle", "auto");
        ActivityNavigator.startActivity(this, WebActivity.class, bundle);
    }

    private void sendOpenService() {
        // Returns early unless a package is waiting and the page has loaded. The value is kept, so
        // onLoaded can send it later.
        if (TextUtils.isEmpty(openService) || !pageLoaded) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("package", openService);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared before the call, so each package is sent once even if onLoaded runs again.
        openService = null;
        viewWeb.callWeb("wapOpenService", json.toString(), null);
    }

    /**
     * natRestartApp: optionally clears the web cache and the saved login token, then closes every
     * page and starts this one again from the beginning.
     */
    private void restartApp(boolean clearCache, boolean clearToken) {
        Logger.d(TAG, "restart app, clearCache:" + clearCache + ",clearToken:" + clearToken);
        if (clearCache && viewWeb != null) {
            viewWeb.clearWebData();
        }
        if (clearToken) {
            // An empty token is stored instead of removing the key, so readers that pass a default
            // get "" back.
            PrefsUtil.getInstance().putString(PreferenceKeys.tokenKey, "");
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is needed to start from the application context, and CLEAR_TASK makes the new
        // instance the only page in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityStack.finishAll();
        getApplicationContext().startActivity(intent);
    }

    /**
     * Each reward-video manager flags a video it has shown once; every one read here is counted
     * as a watched video for AppUtils.reportWatchTimes.
     */
    private void countWatchedVideos() {
        int watched = 0;
        // The three checks are separate ifs, so every manager is asked even when an earlier one
        // reports a video.
        if (RewardVideoManager.getInstance().consumeShowPending()) {
            watched++;
        }
        if (ToutiaoRewardAdManager.getInstance().consumeRewardPending()) {
            watched++;
        }
        if (KsRewardVideoManager.getInstance().consumeAdShown()) {
            watched++;
        }
        // For example, a stored count of 5 with two managers reporting gives 7.
        if (watched > 0) {
            int times = PrefsUtil.getInstance().getInt(PreferenceKeys.videoTimeKey, 0);
            PrefsUtil.getInstance().putInt(PreferenceKeys.videoTimeKey, times + watched);
            // The new total is reported only once a login exists; before that it is only stored.
            if (AppState.loginInfo != null) {
                AppUtils.reportWatchTimes();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one the activity
        // started with.
        setIntent(intent);
        String service = intent.getStringExtra("openService");
        if (!TextUtils.isEmpty(service)) {
            openService = service;
            sendOpenService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Back from the browser LoginManager opened on code 10030: send the kept login again.
        if (retryLoginOnResume) {
            // Reset before retrying, so a second resume during the retry does not send the request
            // twice.
            retryLoginOnResume = false;
            LoginManager.getInstance().retryPendingRequest();
        }

        XianwanLoginManager.getInstance().handlePendingResult();

        countWatchedVideos();
    }

    @Override
    public void onBackPressed() {
        // Back closes the loading overlay first, then walks back through web history, and finishes
        // the page only when neither applies.
        if (isLoadingShowing()) {
            hideLoading();
        } else if (viewWeb != null && viewWeb.canGoBack()) {
            viewWeb.goBack();
        } else {
            finishActivity();
        }
    }

    @Override
    protected void onDestroy() {
        EventDispatcher.getInstance().removeListener(eventListener);
        if (handler != null) {
            // Passing null drops every pending callback, including a delayed hideWelcome, so none
            // runs after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
