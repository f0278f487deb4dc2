/*
 * Stand-in for the QQ connect SDK, which is not available here: no QQ client can be reached, so a
 * share answers onError on the main thread, as the SDK does when QQ is missing, and no activity
 * result is ever QQ's.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
    /** Error code of a share that could not reach a QQ client. */
    public static final int ERROR_NO_QQ = -1;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerNoClient(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answerNoClient(listener);
    }

    /**
     * Always false and never calls the listener, unlike the QQ connect SDK, which passes QQ's
     * result on to it.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private void answerNoClient(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(ERROR_NO_QQ, "没有可用的QQ客户端", "appId=" + appId));
            }
        });
    }
}
