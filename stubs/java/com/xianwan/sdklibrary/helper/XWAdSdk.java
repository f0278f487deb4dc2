/*
 * Stand-in for the Xianwan ad wall SDK, which is not available here: init keeps the app id and key
 * (an empty app id fails) and the context the wall page opens from.
 */
package com.xianwan.sdklibrary.helper;

import android.content.Context;
import android.text.TextUtils;

public class XWAdSdk {
    static Context appContext;
    static String appId;
    static String appKey;

    public static void init(Context context, String id, String key) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("appId为空，初始化失败");
        }
        appContext = context.getApplicationContext();
        appId = id;
        appKey = key;
    }
}
