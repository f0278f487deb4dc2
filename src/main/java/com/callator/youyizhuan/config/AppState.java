package com.callator.youyizhuan.config;

import com.callator.youyizhuan.data.model.tagLoginInfor;

/**
 * Process-wide mutable state with no synchronization. channelName, imei and deviceId start null.
 */
public class AppState {
    public static int loginState = 0;
    public static tagLoginInfor loginInfo = null;
    public static String userToken = "";
    public static String userPhone = "";
    public static boolean firstRun = false;
    public static boolean policyAccepted = true;
    public static int versionCode = 0;
    public static String channelName;

    public static String imei;
    public static String deviceId;
    public static String extraInfo = "";
}
