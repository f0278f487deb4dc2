/*
 * Initializes three ad SDKs (GDTAdSdk, TTAdSdk, KsAdSDK) and picks each app ID from the exact
 * package name that YYApplication reports. The package checks compare the whole name, so at most
 * one of the three variants matches. For an unknown package the GDT and TT IDs stay empty, and
 * those initializers return without touching their SDK. Each initializer configures its SDK, then
 * starts it and only logs the start result, so callers get no signal of failure.
 * YYApplication.getInstance() must be available before any method here runs.
 */
package com.callator.youyizhuan.ad;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.callator.youyizhuan.base.YYApplication;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsInitCallback;
import com.kwad.sdk.api.SdkConfig;
import com.qq.e.comm.managers.GDTAdSdk;
import app.log.Logger;

public class AdSdkInitializer {
    /**
     * Only the app ID changes between packages; every other setting is fixed, including
     * TextureView playback and single-process support.
     */
    private static TTAdConfig buildTTConfig(Context application, String ttAppId){
        return new TTAdConfig.Builder()
                .appId(ttAppId)
                .appName("游易赚")
                .useTextureView(true) //使用TextureView控件播放视频
                .directDownloadNetworkType(4)
                .useMediation(false)
                .supportMultiProcess(false) //是否支持多进程，true支持
                .build();
    }

    public static void initGdt(Context application) {
        String gdtAppId="";

        // Each branch is an exact package comparison; a package that matches none keeps the empty
        // ID, and the early return below skips GDT entirely.
        if (isYouyizhuanPackage()) {
            gdtAppId="YOUR_GDT_APP_ID_1";
        }else if (isYyzPackage()) {
            gdtAppId="YOUR_GDT_APP_ID_2";
        }else if (isPlayPackage()) {
            gdtAppId="YOUR_GDT_APP_ID_3";
        }

        if (TextUtils.isEmpty(gdtAppId)){
            return ;
        }

        // initWithoutStart registers the ID and start must follow it; the start outcome arrives
        // only through the listener, which just logs it.
        GDTAdSdk.initWithoutStart(application, gdtAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                Logger.d("GDTAD","start: onStartSuccess ");
            }

            @Override
            public void onStartFailed(Exception e) {
                Logger.d("GDTAD","start: onStartFailed "+e.getMessage());
            }
        });

    }

    public static void initTT(Context application) {
        String ttAppId="";
        // The checks run in a different order from initGdt, but each is an exact match, so the
        // order never changes which ID is picked.
        if (isYyzPackage()) {
            ttAppId="YOUR_TT_APP_ID_1";
        }else if (isPlayPackage()) {
            ttAppId="YOUR_TT_APP_ID_2";
        }else if (isYouyizhuanPackage()) {
            ttAppId="YOUR_TT_APP_ID_3";
        }

        if (TextUtils.isEmpty(ttAppId)){
            return ;
        }

        // Any exception from init or start is printed and swallowed, so the app keeps running
        // without this SDK.
        try{
            TTAdSdk.init(application, buildTTConfig(application,ttAppId));

            //调用TTAdSdk.start，并等待回调结果
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    // Logs whether the SDK reports itself ready at the moment start succeeds.
                    Logger.d("TTAD","start: success: " + TTAdSdk.isSdkReady());
                }

                @Override
                public void fail(int code, String msg) {
                    Logger.d("TTAD","start: fail:  code = " + code +" msg = "+msg);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public  static void initKs(Context application) {
        // Mode 4 matches every package that starts with "com.callator", including all three variants
        // below.
        if (AdSdkInitializer.isCallatorPackage(4)) {
            KsAdSDK.init(application, new SdkConfig.Builder()
                    .appId("YOUR_KS_APP_ID")
                    .appName("游易赚")
                    .showNotification(true)
                    .debug(true)
                    .setStartCallback(new KsInitCallback() {
                        @Override
                        public void onSuccess() {
                            Logger.d("AD_ks", "kuaishou init success");
                        }

                        @Override
                        public void onFail(int errorCode, String msg) {
                            Logger.d("AD_ks", "kuaishou init fail code:" + errorCode + " msg:" + msg);
                        }
                    })
                    .build());

            KsAdSDK.start();
        }
    }

    public static boolean isPlayPackage() {
        return YYApplication.getInstance().getPackageName().equals("com.callator.yyz.play");
    }

    public static boolean isYouyizhuanPackage() {
        return YYApplication.getInstance().getPackageName().equals("com.callator.youyizhuan");
    }

    public static boolean isYyzPackage() {
        return YYApplication.getInstance().getPackageName().equals("com.callator.yyz");
    }

    /**
     * Only mode 4 is handled, as a prefix test, and every other mode returns false; for example
     * com.callator.yyz.play passes, while com.example.app does not.
     */
    public static boolean isCallatorPackage(int mode) {
        if (mode==4){
            return YYApplication.getInstance().getPackageName().startsWith("com.callator");
        }
        return false;
    }
}
