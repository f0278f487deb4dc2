package com.callator.youyizhuan.config;

public class AppText {
    /**
     * The API base URL, set at start-up. It starts as an empty string.
     */
    public static String baseUrl="";
}
