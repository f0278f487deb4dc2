/*
 * Stand-in for the Pangle (ByteDance) ad SDK, which is not available here: loads a reward video
 * for a code id. A load before TTAdSdk has started in this application or with an empty id answers
 * onError; otherwise the ad is loaded and cached, and once
 * shown it runs show, complete, reward (as TTAdSdk.rewardAccepted says) and close. Every callback is posted on the main thread.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

class RewardVideoLoader implements TTAdNative {
    /** Error code of a load without a code id. */
    static final int ERROR_NO_CODE_ID = 4001;
    /** Error code of a load before the SDK has started. */
    static final int ERROR_NOT_STARTED = 4002;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;

    RewardVideoLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadRewardVideoAd(final AdSlot adSlot, final RewardVideoAdListener listener) {
        if (!TTAdSdk.isStartedIn(context)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NOT_STARTED, "SDK未初始化");
                }
            });
            return;
        }
        if (adSlot == null || TextUtils.isEmpty(adSlot.codeId)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NO_CODE_ID, "广告位ID为空");
                }
            });
            return;
        }
        final RewardVideo ad = new RewardVideo(adSlot);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(ad);
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            }
        });
    }

    private class RewardVideo implements TTRewardVideoAd {
        private final AdSlot adSlot;
        private RewardAdInteractionListener listener;
        private boolean shown;

        RewardVideo(AdSlot adSlot) {
            this.adSlot = adSlot;
        }

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            this.listener = listener;
        }

        /**
         * The activity argument is ignored and nothing is displayed. Show, complete, reward and
         * close are posted at once in that order, whereas the Pangle SDK plays its own full-screen
         * video and fires them as it plays, and can also report skips and bar clicks.
         */
        @Override
        public void showRewardVideoAd(Activity activity) {
            // A loaded video plays once.
            if (shown) {
                return;
            }
            shown = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdShow();
                    }
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoComplete();
                    }
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        boolean accepted = TTAdSdk.rewardAccepted;
                        // The reward amount of 1 and the empty reward name are fixed here, rather
                        // than taken from the placement's reward settings as in the Pangle SDK.
                        listener.onRewardVerify(accepted, accepted ? 1 : 0, "", accepted ? 0 : 40001, accepted ? "" : "奖励校验失败");
                        Bundle extra = new Bundle();
                        extra.putString("media_extra", adSlot.mediaExtra);
                        listener.onRewardArrived(accepted, 0, extra);
                    }
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdClose();
                    }
                }
            });
        }
    }
}
