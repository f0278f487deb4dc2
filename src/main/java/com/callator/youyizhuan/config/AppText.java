package com.callator.youyizhuan.config;

public class AppText {
    /**
     * Mutable shared default. It starts as an empty string.
     */
    public static String baseUrl="";
}
