package com.callator.youyizhuan.config;

public class FeatureFlags {
    /**
     * Flags are fixed in code: one and logging off, two and the APK channel on.
     */
    public static boolean isFeatureOneEnabled(){
        return false;
    }

    public static boolean isFeatureTwoEnabled(){
        return true;
    }

    public static boolean isLogEnabled(){
        return false;
    }

    public static boolean isApkChannelEnabled(){
        return true;
    }
}
