package com.callator.youyizhuan.config;

public class FeatureFlags {
    /**
     * Flags are fixed in code: one and three off, two and four on.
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
