/*
 * Stand-in for the Pangle (ByteDance) ad SDK, which is not available here: the ad loader and its
 * reward-video load listener.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {

    void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener);

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }
}
