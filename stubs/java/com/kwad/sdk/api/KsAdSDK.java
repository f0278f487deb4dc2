/*
 * Stand-in for the Kuaishou ad SDK, which is not available here: init keeps the config; start
 * answers its callback on the main thread, onFail when no app id was given, else onSuccess.
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class KsAdSDK {
    /** Error code of a start without an app id. */
    public static final int ERROR_NO_APP_ID = 5000;

    private static SdkConfig config;
    private static final KsLoadManager LOAD_MANAGER = new RewardVideoLoader();

    public static void init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
    }

    public static void start() {
        final SdkConfig started = config;
        if (started == null || started.startCallback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(started.appId)) {
                    started.startCallback.onFail(ERROR_NO_APP_ID, "appId为空，初始化失败");
                } else {
                    started.startCallback.onSuccess();
                }
            }
        });
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }
}
