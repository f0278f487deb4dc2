/*
 * Stand-in for the Pangle (ByteDance) ad SDK, which is not available here: init keeps the config,
 * start answers fail when no app id was given and success otherwise, on the main thread. Its state
 * belongs to the application it was started in; loads in another one fail as not started.
 * rewardAccepted is the answer of the app's reward server to the reward check of a shown video.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdSdk {
    /** Error code of a start without an app id. */
    public static final int ERROR_NO_APP_ID = 4000;

    private static TTAdConfig config;
    private static Context appContext;
    private static volatile boolean ready;
    private static final TTAdManager MANAGER = new TTAdManager();
    public static volatile boolean rewardAccepted = true;

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        appContext = context.getApplicationContext();
        ready = false;
    }

    public static void start(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config == null || TextUtils.isEmpty(config.appId)) {
                    ready = false;
                    callback.fail(ERROR_NO_APP_ID, "appId为空，初始化失败");
                } else {
                    ready = true;
                    callback.success();
                }
            }
        });
    }

    public static boolean isSdkReady() {
        return ready;
    }

    static boolean isStartedIn(Context context) {
        return ready && appContext == context.getApplicationContext();
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
