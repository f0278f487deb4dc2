/*
 * Loads and shows one reward video through KsAdSDK and reports the outcome as a JSON string to a
 * ResponseCallback. loadRewardVideo parses tip texts and a gold amount from serverData, resets the
 * per-play flags and requests an ad. The load listener then hands the list to showRewardVideo,
 * whose interaction listener sets the flags as playback proceeds. All of this state lives in a
 * single shared instance, so a new load replaces the callback and flags of the previous one.
 * Failures before playback reply with status 0 and an error code, and closing the ad page replies
 * with status 1 and the collected flags.
 */
package com.callator.youyizhuan.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.callator.youyizhuan.base.YYApplication;
import com.draritix.ResponseCallback;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.yyz.R;
import app.log.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KsRewardVideoManager {
    private static KsRewardVideoManager instance;

    private ResponseCallback callback;
    //页面已关闭
    private boolean pageDismissed;

    //视频开始播放时置为true，被读取后置为false
    private boolean showPending;

    //是否已经展示广告事件
    private boolean adShown;

    //是否已经曝光
    private boolean adExposed;

    //是否已经播放完成
    private boolean videoCompleted;

    //是否已经达到奖励条件
    private boolean rewardVerified;

    //是否广告已经点击
    private boolean adClicked;

    //返回给js的应答数据
    private String errorCode,errorMessage,serverJson;
    //激励提示语，从服务端数据中解析
    private String adTipsStart,adTipsEnd,goldAmount;

    private KsRewardVideoManager(){}

    public static KsRewardVideoManager getInstance() {
        if (instance == null) {
            synchronized (KsRewardVideoManager.class) {
                if (instance == null) {
                    instance = new KsRewardVideoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Installs the new callback and sets every per-play flag to false; serverJson, the tip fields
     * and the error fields are left as they are. loadRewardVideo calls this after parsing and
     * before requesting, so the listeners of this play start from clean flags.
     */
    private void resetState(ResponseCallback responseCallback){
        callback=responseCallback;

        showPending=false;
        adClicked=false;
        adShown=false;
        adExposed=false;
        rewardVerified=false;
        videoCompleted=false;
        pageDismissed=false;
    }

    private void showRewardVideo(Activity context, List<KsRewardVideoAd> ksRewardVideoAds) {
        // Only the first ad in the list is used; a null or empty list does nothing and sends no
        // reply.
        if (ksRewardVideoAds != null && ksRewardVideoAds.size() > 0) {
            KsRewardVideoAd ksRewardVideoAd=ksRewardVideoAds.get(0);

            // An ad that is missing or reports itself not enabled ends the request with status 0
            // and code k_100.
            if (ksRewardVideoAd==null || !ksRewardVideoAd.isAdEnable()){
                errorCode="k_100";
                errorMessage="视频广告请求失败，请求稍后重试";
                notifyResult(0);
                return;
            }

            // The start tip is skipped once the page has been dismissed.
            if (!TextUtils.isEmpty(adTipsStart) && !pageDismissed) {
                ToastManager.getInstance().showToast(adTipsStart, Toast.LENGTH_LONG);
            }
            ksRewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdClicked() {
                    adClicked=true;
                    Logger.d("AD_ks","ks:onADClick");
                    //激励视频广告被点击
                }
                @Override
                public void onPageDismiss() {
                    Logger.d("AD_ks","ks:onADClose");
                    pageDismissed=true;
                    // Closing the page is the only path that replies with status 1. It carries the
                    // flags gathered so far, so a full watch with a verified reward sends adShow
                    // 1, adReward 1 and adComplete 1.
                    notifyResult(1);
                    //激励视频广告页面关闭
                }
                @Override
                public void onVideoPlayError(int code, int extra) {
                    // A play error before playback started replies with status 0 and a code such
                    // as k_ plus the SDK code. After playback has started, no reply is sent here,
                    // and the later page close reports status 1 instead.
                    errorCode="k_"+code;
                    errorMessage="播放失败";

                    Logger.d("AD_ks","ks:onError,"+code+"_"+extra+","+errorMessage);
                    if (!adShown) notifyResult(0);
                    //激励视频广告页面出错
                }
                @Override
                public void onVideoPlayEnd() {
                    videoCompleted=true;
                    if (!TextUtils.isEmpty(adTipsEnd)) {
                        ToastManager.getInstance().showToast(adTipsEnd, Toast.LENGTH_LONG);
                    }

                    Logger.d("AD_ks","ks:onVideoComplete");
                    //激励视频播放完成
                }
                @Override
                public void onVideoPlayStart() {
                    adShown=true;
                    Logger.d("AD_ks","ks:onADShow");
                    // Lets consumeAdShown return true exactly once for this play.
                    showPending=true;
                    //激励视频开始播放
                }
                @Override
                public void onVideoSkipToEnd(long playDuration) {
                    //跳过视频
                }
                @Override
                public void onRewardVerify() {
                    rewardVerified=true;
                    Logger.d("AD_ks","ks:onReward");
                    //激励视频奖励达成
                }
                @Override
                public void onExtraRewardVerify(int extraRewardType) {
                    //额外奖励
                }
                @Override
                public void onRewardVerify(Map<String,Object> map) {
                    //激励视频奖励达成 回调2
                }
                @Override
                public void onRewardStepVerify(int taskType,int currentTaskStatus) {
                    //激励步骤回调
                }
            });

            // Float.valueOf parses the gold string, so "0.00" shows no toast and "1.5" shows the
            // formatted reward toast.
            if (!TextUtils.isEmpty(goldAmount) && Float.valueOf(goldAmount)>0 && !pageDismissed){
                String msg=String.format(YYApplication.getInstance().getResources().getString(R.string.new_person_reward),goldAmount);
                ToastManager.getInstance().showVideoToast(msg,1);
            }

            // The listener is attached before this call, so events from playback reach the flags.
            ksRewardVideoAd.showRewardVideoAd(context, null);
        }
    }

    /**
     * status 1 sends the five event flags as 0/1, for example
     * {"status":1,"data":{"adShow":1,"adExpose":0,"adClick":0,"adReward":1,"adComplete":1}}. Any
     * other value sends code and msg instead. The request's serverData is echoed back in both
     * cases, unless it is not JSON.
     */
    private void notifyResult(int status){
        // Without a callback the result is dropped.
        if (callback!=null){
            JSONObject jo = new JSONObject();
            try {
                jo.put("status",status);

                JSONObject dataJo = new JSONObject();
                if (status==1){
                    dataJo.put("adShow",adShown?1:0);
                    dataJo.put("adExpose",adExposed?1:0);
                    dataJo.put("adClick",adClicked?1:0);
                    dataJo.put("adReward",rewardVerified?1:0);
                    dataJo.put("adComplete",videoCompleted?1:0);
                }else{
                    dataJo.put("code",errorCode);
                    dataJo.put("msg",errorMessage);
                }

                // opt returns null when the key is missing, and putting null removes the mapping,
                // so the reply then has no serverData field.
                if (!TextUtils.isEmpty(serverJson)){
                    try {
                        JSONObject json = new JSONObject(serverJson);
                        dataJo.put("serverData",json.opt("serverData"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                jo.put("data",dataJo);

                Logger.d("AD_ks","video data:"+jo.toString());
                callback.onResponse(jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read-once check: it returns true the first time after onVideoPlayStart, and false after that
     * until the next start.
     */
    public boolean consumeAdShown(){
        if (showPending){
            showPending=false;
            return true;
        }else{
            return false;
        }
    }

    /**
     * serverData must be a JSON object holding a "serverData" object. If that key is missing,
     * getJSONObject throws and the tips and gold of an earlier call are cleared.
     */
    public void loadRewardVideo(Activity activity, ResponseCallback cb, String serverData){
        serverJson=serverData;
        // An empty serverData skips parsing, so the tips and gold from the previous call stay in
        // place.
        if (!TextUtils.isEmpty(serverJson)){
            try {
                JSONObject json = new JSONObject(serverJson);
                JSONObject serverDataObj=json.getJSONObject("serverData");

                if (serverDataObj!=null){
                    // The start tip is read from the key ad_tips_star; gold defaults to 0.00,
                    // which suppresses the gold toast.
                    adTipsStart=serverDataObj.optString("ad_tips_star","");
                    adTipsEnd=serverDataObj.optString("ad_tips_end","");
                    goldAmount=serverDataObj.optString("gold","0.00");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                adTipsStart="";
                adTipsEnd="";
                goldAmount="0.00";
            }
        }

        resetState(cb);

        Logger.d("AD_ks","show ks VideoAD");
        KsScene ksScene = new KsScene.Builder(23134000007L)
                .build();

        // Loading is asynchronous; the video is shown from onRewardVideoAdLoad, once the resources
        // are cached, and not from onRewardVideoResult.
        KsAdSDK.getLoadManager().loadRewardVideoAd(ksScene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                Logger.d("AD_ks","ks:onError,code:"+code+"  msg:"+msg);
                //显示错误提示
                errorCode="k_"+code;

                // An empty SDK message is replaced with a fixed retry text; the code becomes k_
                // plus the SDK code, for example 40003 gives k_40003.
                if (TextUtils.isEmpty(msg)) {
                    errorMessage = "视频广告请求失败，请求稍后重试";
                }else{
                    errorMessage = msg;
                }

                // Guarded by adShown, so an error arriving after playback began sends no reply
                // here, and the page-close result stands.
                if (!adShown) notifyResult(0);
            }

            @Override
            public void onRewardVideoResult(@Nullable List<KsRewardVideoAd> list) {
                Logger.d("AD_ks","ks:onRewardVideoResult");
                //激励视频加载成功回调
            }

            @Override
            public void onRewardVideoAdLoad(@Nullable List<KsRewardVideoAd> list) {
                Logger.d("AD_ks","ks:onRewardVideoAdLoad");
                //激励视频广告资源缓存回调
                KsRewardVideoManager.this.showRewardVideo(activity,list);
            }
        });
    }
}
