/*
 * Stand-in for the GDT (Tencent Ads) SDK, which is not available here: initWithoutStart keeps the
 * app id; start answers on the main thread, onStartFailed when no app id was given, else
 * onStartSuccess. Its state belongs to the application it was started in.
 */
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class GDTAdSdk {
    private static String appId;
    private static Context appContext;
    private static volatile boolean started;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
        appContext = context.getApplicationContext();
        started = false;
    }

    public static void start(final OnStartListener listener) {
        final String id = appId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(id)) {
                    listener.onStartFailed(new IllegalStateException("appId为空，初始化失败"));
                } else {
                    started = true;
                    listener.onStartSuccess();
                }
            }
        });
    }

    /** Whether start succeeded in the application of this context (the stand-in's own check). */
    public static boolean isStartedIn(Context context) {
        return started && appContext == context.getApplicationContext();
    }
}
