/*
 * Stand-in for the GDT (Tencent Ads) SDK, which is not available here: a reward video for a
 * placement id. loadAD answers onError before GDTAdSdk has started in this application or for an
 * empty id, else onADLoad and onVideoCached; showAD
 * runs show, expose, complete, reward and close. Every callback is posted on the main thread.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
    /** Error code of a load without a placement id. */
    public static final int ERROR_NO_POS_ID = 6000;
    /** Error code of a load before the SDK has started. */
    public static final int ERROR_NOT_STARTED = 6001;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded;
    private boolean shown;

    /**
     * volumeOn is ignored here, while in GDT it sets whether the video plays with sound.
     */
    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        if (!GDTAdSdk.isStartedIn(context)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new AdError(ERROR_NOT_STARTED, "SDK未初始化"));
                }
            });
            return;
        }
        if (TextUtils.isEmpty(posId)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new AdError(ERROR_NO_POS_ID, "广告位ID为空"));
                }
            });
            return;
        }
        loaded = true;
        shown = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADLoad();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoCached();
            }
        });
    }

    /** A loaded ad is valid until it has been shown. */
    public boolean isValid() {
        return loaded && !shown;
    }

    public void showAD(Activity activity) {
        if (!isValid()) {
            return;
        }
        // The activity is ignored and no video page opens: the callbacks below fire one after
        // another, where GDT plays the video full screen between show and close.
        shown = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADShow();
                listener.onADExpose();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoComplete();
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> reward = new HashMap<>();
                reward.put("posId", posId);
                listener.onReward(reward);
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADClose();
            }
        });
    }
}
