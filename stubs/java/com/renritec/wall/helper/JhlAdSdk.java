/*
 * Stand-in for the JHL ad wall SDK, which is not available here: init keeps the zone id and data
 * tag (an empty zone id fails); initDownloader sets up the FileDownloader library that the
 * project's DownFileService downloads with.
 */
package com.renritec.wall.helper;

import android.content.Context;
import android.text.TextUtils;

import com.liulishuo.filedownloader.FileDownloader;

public class JhlAdSdk {
    static Context appContext;
    static String zoneId;
    static String dataTag;

    public static void init(Context context, String zoneID, String tag) {
        if (TextUtils.isEmpty(zoneID)) {
            throw new IllegalArgumentException("appId为空，初始化失败");
        }
        appContext = context.getApplicationContext();
        zoneId = zoneID;
        dataTag = tag;
    }

    public static void initDownloader(Context context) {
        FileDownloader.setup(context.getApplicationContext());
    }
}
