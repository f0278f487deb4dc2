/*
 * Names the preference keys used for saved settings; the fields are not final, so code can
 * reassign them. getPermissionKey records that the phone-permission guide was confirmed.
 */
package com.callator.youyizhuan.config;

public class PreferenceKeys {
    public static String tokenKey = "token";
    public static String emulatorTipKey = "emulatorTip";
    public static String appListMd5Key = "appListMD5";
    public static String x5InitKey = "x5init";

    public static String getPermissionKey="getPermission";
    public static String getPermissionCpaKey="getPermission_cpa";

    public static String welcomeConfigKey="WelcomeCofig";
    public static String videoTimeKey="videoTime";
    public static String serverTimeKey="serverTime";
}
