/*
 * Holds screen size, login, channel and device-identifier values as public static fields that any
 * class reads and overwrites directly.
 */
package com.callator.youyizhuan.config;

import com.callator.youyizhuan.data.model.tagLoginInfor;

/**
 * Process-wide mutable state with no synchronization. honorOaid, imei and deviceId start null.
 */
public class AppState {
    /**
     * Screen sizes stay 0 until some code assigns them.
     */
    public static int screenWidth = 0;
    public static tagLoginInfor loginInfo = null;
    public static String umengAppKey = "";
    public static String channel = "";
    public static boolean loggedIn = false;
    public static boolean policyAccepted = true;
    public static int screenHeight = 0;
    public static String honorOaid;

    public static String imei;
    public static String deviceId;
    public static String extraInfo = "";
}
