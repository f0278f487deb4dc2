/*
 * Loads and shows one rewarded video ad at a time through a single shared manager and reports the
 * result as JSON to a ResponseCallback. showVideo reads tips and a gold amount from the serverData
 * JSON, resets the per-ad flags, picks an ad slot id by app package and starts loading. The ad
 * listener sets a flag per event, and once the video is cached and valid, tips are toasted and the
 * ad is shown. On close, status 1 with the event flags is reported; on an error before the show or
 * an invalid ad, status 0 with a code and message.
 */
package com.callator.youyizhuan.rewardvideo;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.callator.youyizhuan.base.YYApplication;
import com.draritix.ResponseCallback;
import com.callator.youyizhuan.ad.AdSdkInitializer;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.yyz.R;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import app.log.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVideoManager {

    private static RewardVideoManager instance;

    private RewardVideoAD rewardVideoAD;
    private boolean videoCached;
    /**
     * Set by onADShow and cleared by reset or by consumeShowPending, which reads it once.
     */
    private boolean showPending;

    /**
     * Callback of the latest showVideo call; each call replaces it.
     */
    private ResponseCallback callback;
    /**
     * Per-ad event flags, cleared by reset and reported as 0 or 1 in the status 1 report.
     */
    private boolean adClicked;
    private boolean adExposed;
    private boolean adRewarded;
    private boolean adShown;
    private boolean adCompleted;
    private boolean adClosed;

    /**
     * Raw serverData string of the last call, parsed again for each report.
     */
    private String serverDataJson;
    /**
     * Taken from serverData: the tip shown when the ad starts, the tip shown on video complete,
     * and the reward amount.
     */
    private String tipsStart, tipsEnd, gold;

    /**
     * Binds the new callback and clears every per-ad flag, so a report reflects only events of the
     * ad about to load. Tips, gold, serverData and the last error code and message are left as
     * they are.
     */
    private void reset(ResponseCallback responseCallback) {
        callback = responseCallback;
        showPending = false;
        videoCached = false;
        adClicked = false;
        adShown = false;
        adExposed = false;
        adRewarded = false;
        adCompleted = false;
        adClosed = false;
    }

    private RewardVideoManager() {
    }

    /**
     * Creates the single instance lazily, locking on the class only while it is still null.
     */
    public static RewardVideoManager getInstance() {
        if (instance == null) {
            synchronized (RewardVideoManager.class) {
                if (instance == null) {
                    instance = new RewardVideoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Last error from onError or the invalid-ad path, sent in status 0 reports.
     */
    private int errorCode;
    private String errorMsg;

    /**
     * Builds {"status":s,"data":{...}}: status 1 carries the five event flags as 0 or 1, any other
     * status the last error code and message. Example: an ad shown, exposed, rewarded and played
     * through with no click gives adShow 1, adExpose 1, adClick 0, adReward 1, adComplete 1.
     * Nothing is sent when no callback is set.
     */
    private void reportStatus(int status) {
        if (callback != null) {
            //得到JSON对象
            JSONObject result = new JSONObject();
            try {
                result.put("status", status);
                JSONObject data = new JSONObject();
                if (status == 1) {
                    data.put("adShow", adShown ? 1 : 0);
                    data.put("adExpose", adExposed ? 1 : 0);
                    data.put("adClick", adClicked ? 1 : 0);
                    data.put("adReward", adRewarded ? 1 : 0);
                    data.put("adComplete", adCompleted ? 1 : 0);
                } else {
                    data.put("code", errorCode);
                    data.put("msg", errorMsg);
                }
                // The raw serverData string is parsed again so that its "serverData" value is
                // echoed back. If that key is absent, opt gives null and put leaves data without a
                // serverData key; a string that is not JSON is not echoed, and the report still goes.
                if (!TextUtils.isEmpty(serverDataJson)) {
                    try {
                        JSONObject serverData = new JSONObject(serverDataJson);
                        data.put("serverData", serverData.opt("serverData"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                result.put("data", data);
                Logger.d("GDTAD", "video data:" + result.toString());
                callback.onResponse(result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true once after an ad has shown, then false until another ad shows.
     */
    public boolean consumeShowPending() {
        if (showPending) {
            showPending = false;
            return true;
        }
        return false;
    }

    /**
     * The activity is kept by the listener and used in onVideoCached to show the ad. Each call
     * builds and loads a new ad and replaces any earlier one.
     */
    public void showVideo(final Activity activity, final ResponseCallback responseCallback, String serverData) {
        this.serverDataJson = serverData;

        // Tips and gold are only updated when serverData parses; an empty serverData keeps the
        // values from an earlier call, and one without a serverData object clears them.
        if (!TextUtils.isEmpty(serverData)) {
            try {
                JSONObject jsonObject = new JSONObject(serverData);
                JSONObject serverDataJsonObject = jsonObject.getJSONObject("serverData");
                if (serverDataJsonObject != null) {
                    tipsStart = serverDataJsonObject.optString("ad_tips_star", "");
                    tipsEnd = serverDataJsonObject.optString("ad_tips_end", "");
                    gold = serverDataJsonObject.optString("gold", "0.00");
                }
            } catch (JSONException e) {
                // A string that is not JSON, or one without a serverData object, also clears the
                // tips and sets gold to 0.00.
                e.printStackTrace();
                tipsStart = "";
                tipsEnd = "";
                gold = "0.00";
            }
        }

        // Reset comes after parsing and before the ad is built, so its listener starts from clean
        // flags.
        reset(responseCallback);

        Logger.d("GDTAD", "show gdt VideoAD");
        // The slot id depends on which package build is running; an unknown package leaves it
        // empty.
        String posID = "";
        if (AdSdkInitializer.isYouyizhuanPackage()) {
            posID = "4130763879475393";
        } else if (AdSdkInitializer.isYyzPackage()) {
            posID = "4100833770999892";
        } else if (AdSdkInitializer.isPlayPackage()) {
            posID = "4140468841640109";
        }

        rewardVideoAD = new RewardVideoAD(activity, posID,
                new RewardVideoADListener() {
                    @Override
                    public void onADClick() {
                        adClicked = true;
                        Logger.d("GDTAD", "gdt:onADClick");
                    }

                    @Override
                    public void onADClose() {
                        Logger.d("GDTAD", "gdt:onADClose");
                        adClosed = true;
                        reportStatus(1);
                        // The closed ad, its listener and the activity it holds are let go.
                        rewardVideoAD = null;
                    }

                    @Override
                    public void onADExpose() {
                        adExposed = true;
                        Logger.d("GDTAD", "gdt:onADExpose");
                    }

                    @Override
                    public void onADLoad() {
                        Logger.d("GDTAD", "gdt:onADLoad");

                    }

                    @Override
                    public void onADShow() {
                        adShown = true;
                        Logger.d("GDTAD", "gdt:onADShow");
                        // Marks a show for consumeShowPending.
                        showPending = true;
                    }

                    @Override
                    public void onError(AdError adError) {
                        if (adError != null) {
                            errorCode = adError.getErrorCode();
                            errorMsg = adError.getErrorMsg();
                            Logger.d("GDTAD", "gdt:onError," + adError.getErrorCode() + "," + adError.getErrorMsg());
                        }

                        // Errors after the ad has shown send no status 0; only the close report
                        // goes out.
                        if (!adShown) {
                            reportStatus(0);
                        }
                    }

                    @Override
                    public void onReward(Map<String, Object> map) {
                        adRewarded = true;
                        Logger.d("GDTAD", "gdt:onReward");
                    }

                    @Override
                    public void onVideoCached() {
                        Logger.d("GDTAD", "gdt:onVideoCached");
                        // Acts only while an ad object exists and videoCached is false; a valid ad
                        // is shown on the activity given to showVideo.
                        if (rewardVideoAD != null && !videoCached) {
                            // Toasts are skipped once the ad has closed; the gold toast also needs
                            // a positive amount, e.g. gold 0.50 shows the formatted reward text
                            // while 0.00 shows nothing.
                            if (rewardVideoAD.isValid()) {
                                // 调用isValid，判断广告数据是否有效
                                if (!TextUtils.isEmpty(gold) && Float.valueOf(gold) > 0 && !adClosed) {
                                    String tips = String.format(YYApplication.getInstance().getResources().getString(R.string.new_person_reward), gold);
                                    ToastManager.getInstance().showVideoToast(tips, 1);
                                }

                                if (!TextUtils.isEmpty(tipsStart) && !adClosed) {
                                    ToastManager.getInstance().showToast(tipsStart, Toast.LENGTH_LONG);
                                }

                                rewardVideoAD.showAD(activity);
                            } else {
                                // Invalid ad: status 0 with code 10000 and a fixed message.
                                errorCode = 10000;
                                errorMsg = "广告失效，请求稍后重试";
                                reportStatus(0);
                                Logger.d("GDTAD", "gdt:onAonVideoCached not VALID");
                            }
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        // Marks completion and shows the end tip when one was given.
                        adCompleted = true;
                        if (!TextUtils.isEmpty(tipsEnd)) {
                            ToastManager.getInstance().showToast(tipsEnd, Toast.LENGTH_LONG);
                        }
                        Logger.d("GDTAD", "gdt:onVideoComplete");
                    }
                }, false);
        // Loading is asynchronous; the listener drives every step after this.
        rewardVideoAD.loadAD();

    }

}
