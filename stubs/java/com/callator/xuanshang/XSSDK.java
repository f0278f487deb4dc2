/*
 * Stand-in for the XS (xuanshang) task SDK, which is not available here: init keeps the app key,
 * secret and user (an empty key fails); show opens the stand-ins' plain WallPageActivity with the
 * user and device id.
 */
package com.callator.xuanshang;

import android.app.Activity;
import android.text.TextUtils;

import com.renritec.wall.helper.WallPageActivity;

public class XSSDK {
    private static String appKey;
    private static String userId;

    public static void init(String key, String secret, String user) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("appKey为空，初始化失败");
        }
        appKey = key;
        userId = user;
    }

    public static void show(Activity activity, String deviceId) {
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalStateException("SDK未初始化");
        }
        WallPageActivity.open(activity, "悬赏任务", WallPageActivity.DEFAULT_TITLE_COLOR,
                WallPageActivity.DEFAULT_BAR_COLOR, new String[]{
                        "用户：" + userId,
                        "应用：" + appKey,
                        "设备：" + deviceId
                });
    }
}
