/*
 * Stand-in for the Pangle (ByteDance) ad SDK, which is not available here: what
 * TTAdSdk.getAdManager() answers; it makes the loader of reward videos.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new RewardVideoLoader(context);
    }
}
