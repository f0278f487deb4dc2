/*
 * Loads and plays a TTAdSdk rewarded video for a JS bridge caller and reports the outcome as JSON
 * through a ResponseCallback. showRewardVideo parses tips and gold from params, resets the
 * per-show flags, picks an ad code ID by app package and starts a load. The SDK listeners set the
 * shown, clicked, completed and rewarded flags as events arrive. reportStatus sends status 1 with
 * those flags when the ad closes, status 0 with an error when loading or playback fails before the
 * ad showed, and -1 when no package matches. The singleton keeps all of this across calls, so a
 * new show replaces the previous callback and flags.
 */
package com.callator.youyizhuan.ad;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.fc.tjlib.base.AppContextHolder;
import com.draritix.ResponseCallback;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.yyz.R;

import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ToutiaoRewardAdManager {

    private static ToutiaoRewardAdManager instance;
    private TTAdNative adNative;
    private ResponseCallback jsCallback;
    /**
     * Cleared by reset and checked just before the ad is shown; while it is true a cached ad is
     * not played.
     */
    private boolean suppressShow;
    /**
     * Set when the ad shows and cleared by consumeRewardPending, so each shown ad yields one true.
     */
    private boolean rewardPending;

    private boolean shown;
    private boolean exposed;
    private boolean clicked;
    private boolean rewarded;
    private boolean completed;
    private boolean closed;
    /**
     * reset leaves these as they are, so status-1 reports never send them, and the next failure
     * overwrites them.
     */
    private String errorCode;
    private String errorMessage;
    /**
     * Raw params of the latest showRewardVideo call, echoed back in every report.
     */
    private String serverData;
    private String tipsStart;
    private String tipsEnd;
    private String gold;

    private ToutiaoRewardAdManager() {
    }

    public static ToutiaoRewardAdManager getInstance() {
        if (instance == null) {
            synchronized (ToutiaoRewardAdManager.class) {
                if (instance == null) {
                    instance = new ToutiaoRewardAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the callback and the event flags are reset; the error fields, tips and gold survive
     * from earlier calls.
     */
    private void reset(ResponseCallback callback) {
        this.jsCallback = callback;
        this.rewardPending = false;
        this.suppressShow = false;
        this.clicked = false;
        this.shown = false;
        this.exposed = false;
        this.rewarded = false;
        this.completed = false;
        this.closed = false;
    }

    /**
     * Status 1 sends the five event flags as 0 or 1. Any other status sends the last error code
     * and message. Both echo the nested serverData from params, unless params is not JSON. A JSON
     * error in the report itself means no report is sent.
     */
    private void reportStatus(int state) {
        if (jsCallback != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("status", state);

                JSONObject data = new JSONObject();
                if (state == 1) {
                    data.put("adShow", shown ? 1 : 0);
                    data.put("adExpose", exposed ? 1 : 0);
                    data.put("adClick", clicked ? 1 : 0);
                    data.put("adReward", rewarded ? 1 : 0);
                    data.put("adComplete", completed ? 1 : 0);
                } else {
                    data.put("code", errorCode);
                    data.put("msg", errorMessage);
                }
                if (!TextUtils.isEmpty(serverData)) {
                    try {
                        JSONObject serverJson = new JSONObject(serverData);
                        data.put("serverData", serverJson.opt("serverData"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                result.put("data", data);
                Logger.d("TTAD", "video data:" + result.toString());
                jsCallback.onResponse(result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true at most once per shown ad, then false until onAdShow fires again.
     */
    public boolean consumeRewardPending() {
        if (rewardPending) {
            rewardPending = false;
            return true;
        }
        return false;
    }

    public void showRewardVideo(Activity activity, ResponseCallback callback, String params) {
        // params is JSON holding a serverData object with ad_tips_star, ad_tips_end and gold,
        // where gold defaults to "0.00". A missing object or bad JSON is caught and clears the
        // tips and gold of an earlier call.
        this.serverData = params;
        // An empty params skips parsing, so tips and gold from an earlier call still apply.
        if (!TextUtils.isEmpty(serverData)) {
            try {
                JSONObject json = new JSONObject(serverData);
                JSONObject serverDataObj = json.getJSONObject("serverData");
                if (serverDataObj != null) {
                    tipsStart = serverDataObj.optString("ad_tips_star", "");
                    tipsEnd = serverDataObj.optString("ad_tips_end", "");
                    gold = serverDataObj.optString("gold", "0.00");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                tipsStart = "";
                tipsEnd = "";
                gold = "0.00";
            }
        }
        // reset runs after parsing and before the load, so every report below goes to this call's
        // callback.
        reset(callback);
        Logger.d("TTAD", "show toutiao VideoAD");
        // A new loader is made for each call, bound to the given activity.
        adNative = TTAdSdk.getAdManager().createAdNative(activity);

        String codeId = "";
        // The ad code ID depends on the running package; an unrecognised package reports status -1
        // and loads nothing.
        if (AdSdkInitializer.isYyzPackage()) {
            codeId = "REWARD_CODE_ID_YYZ";
        } else if (AdSdkInitializer.isPlayPackage()) {
            codeId = "REWARD_CODE_ID_PLAY";
        } else if (AdSdkInitializer.isYouyizhuanPackage()) {
            codeId = "REWARD_CODE_ID_YOUYIZHUAN";
        } else {
            this.reportStatus(-1);
            return;
        }

        AdSlot slot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setMediaExtra("yyz_extra")
                .setOrientation(1)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        adNative.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // SDK codes get a T_ prefix, so code 40001 becomes "T_40001", and an empty message
                // is replaced by a fixed fallback text. The failure is reported only if the ad has
                // not shown yet; once it has shown, onAdClose reports instead.
                Logger.d("TTAD", "toutiao:onError,code:" + code + "  msg:" + message);
                errorCode = "T_" + code;
                if (TextUtils.isEmpty(message)) {
                    errorMessage = "视频广告请求失败，请求稍后重试";
                } else {
                    errorMessage = message;
                }
                if (!shown) {
                    reportStatus(0);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                Logger.d("TTAD", "toutiao:onRewardVideoAdLoad");
            }

            @Override
            public void onRewardVideoCached() {
                Logger.d("TTAD", "toutiao:onRewardVideoCached");
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
                Logger.d("TTAD", "toutiao:onRewardVideoCached(TTRewardVideoAd)");
                ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Logger.d("TTAD", "toutiao:onAdShow");
                        // Showing and exposure are recorded together, and the reward becomes
                        // pending for consumeRewardPending.
                        shown = true;
                        rewardPending = true;
                        exposed = true;
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Logger.d("TTAD", "toutiao:onAdVideoBarClick");
                        clicked = true;
                    }

                    @Override
                    public void onAdClose() {
                        Logger.d("TTAD", "toutiao:onAdClose");
                        closed = true;
                        // Sends status 1 carrying whichever event flags were set during playback.
                        reportStatus(1);
                        // The loader holds the activity it was made with; it is let go.
                        adNative = null;
                    }

                    @Override
                    public void onVideoComplete() {
                        Logger.d("TTAD", "toutiao:onVideoComplete");
                        completed = true;

                        // The end tip, if any, appears as a long toast when the video completes.
                        if(!TextUtils.isEmpty(tipsEnd)){
                            ToastManager.getInstance().showToast(tipsEnd, Toast.LENGTH_LONG);
                        }

                    }

                    @Override
                    public void onVideoError() {
                        Logger.d("TTAD", "toutiao:onVideoError");
                        // Playback failures use the fixed code T_9004 and, like load errors, are
                        // reported only before the ad has shown.
                        errorCode = "T_9004";
                        errorMessage = "视频广告播放失败，请求稍后重试";
                        if (!shown) {
                            reportStatus(0);
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        Logger.d("TTAD", "toutiao:onRewardVerify");
                        // OR-ing keeps rewarded true once any verify or arrival callback reports
                        // success; a later false does not undo it.
                        rewarded |= rewardVerify;
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                        Logger.d("TTAD", "toutiao:onRewardArrived :" + (isRewardValid ? "true" : "false"));
                        Logger.d("TTAD", "toutiao:onRewardArrived");
                        rewarded |= isRewardValid;
                    }

                    @Override
                    public void onSkippedVideo() {
                        Logger.d("TTAD", "toutiao:onSkippedVideo");
                    }
                });

                // The gold toast needs gold to be a number above zero, so "0.50" shows it and the
                // default "0.00" does not. Both start toasts are skipped if the ad has already
                // closed.
                if (!TextUtils.isEmpty(gold) && Float.valueOf(gold) > 0 && !closed) {
                    String msg = String.format(AppContextHolder.getContext().getResources().getString(R.string.new_person_reward), gold);
                    ToastManager.getInstance().showVideoToast(msg, 1);
                }
                if (!TextUtils.isEmpty(tipsStart) && !closed) {
                    ToastManager.getInstance().showToast(tipsStart, Toast.LENGTH_LONG);
                }

                if (!suppressShow) {
                    ttRewardVideoAd.showRewardVideoAd(activity);
                }
            }
        });
    }
}
