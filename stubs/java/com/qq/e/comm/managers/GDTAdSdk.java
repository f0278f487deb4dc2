/*
 * Stand-in for the GDT (Tencent Ads) SDK, which is not available here: initWithoutStart keeps the
 * app id; start answers on the main thread, onStartFailed when no app id was given, else
 * onStartSuccess.
 */
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class GDTAdSdk {
    private static String appId;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(final OnStartListener listener) {
        final String id = appId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(id)) {
                    listener.onStartFailed(new IllegalStateException("appId为空，初始化失败"));
                } else {
                    listener.onStartSuccess();
                }
            }
        });
    }
}
