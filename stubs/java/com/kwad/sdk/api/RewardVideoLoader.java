/*
 * Stand-in for the Kuaishou ad SDK, which is not available here: loads a reward video for a
 * position id. An id of 0 or less answers onError; otherwise the result and the cached ad list
 * come back, and a shown ad runs play start, play end, reward and page dismiss. Every callback is
 * posted on the main thread.
 */
package com.kwad.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RewardVideoLoader implements KsLoadManager {
    /** Error code of a load without a position id. */
    static final int ERROR_NO_POS_ID = 5001;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void loadRewardVideoAd(final KsScene scene, final RewardVideoAdListener listener) {
        if (scene == null || scene.posId <= 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NO_POS_ID, "广告位ID为空");
                }
            });
            return;
        }
        final List<KsRewardVideoAd> ads = Collections.<KsRewardVideoAd>singletonList(new RewardVideo(scene.posId));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoResult(ads);
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(ads);
            }
        });
    }

    private class RewardVideo implements KsRewardVideoAd {
        private final long posId;
        private RewardAdInteractionListener listener;
        private boolean shown;

        RewardVideo(long posId) {
            this.posId = posId;
        }

        @Override
        public boolean isAdEnable() {
            return !shown;
        }

        @Override
        public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
            this.listener = listener;
        }

        @Override
        public void showRewardVideoAd(Activity activity, Object playOptions) {
            // A loaded video plays once.
            if (shown) {
                return;
            }
            // The activity is ignored and no video page opens: the callbacks below fire one after
            // another, where the Kuaishou SDK first plays the video full screen.
            shown = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoPlayStart();
                    }
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoPlayEnd();
                    }
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRewardVerify();
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("posId", posId);
                        listener.onRewardVerify(extra);
                    }
                }
            });
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPageDismiss();
                    }
                }
            });
        }
    }
}
