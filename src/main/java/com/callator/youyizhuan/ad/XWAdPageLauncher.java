/*
 * Opens an ad task page through XWADPage for the logged-in user and initializes XWAdSdk lazily on
 * the first call. openAdPage builds an XWADPageConfig from AppState (user ID and device IDs) and
 * from the caller's title and colours. It chooses a list page or a single-ad page by whether an
 * advert ID is given. Any Throwable raised while initializing, building or opening is shown as a
 * long toast rather than thrown.
 */
package com.callator.youyizhuan.ad;

import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.callator.youyizhuan.base.YYApplication;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.xianwan.sdklibrary.helper.XWADPage;
import com.xianwan.sdklibrary.helper.XWADPageConfig;
import com.xianwan.sdklibrary.helper.XWAdSdk;

public class XWAdPageLauncher {
    private static XWAdPageLauncher instance;
    private boolean initialized;

    private XWAdPageLauncher() {
    }

    public static XWAdPageLauncher getInstance() {
        if (instance == null) {
            synchronized (XWAdPageLauncher.class) {
                if (instance == null) {
                    instance = new XWAdPageLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes at most once per instance, so appId and appSecret from later calls are ignored.
     * The flag is set before init, so an init that throws is not attempted again.
     */
    private void initSdk(String appId, String appSecret){
        if (!initialized){
            initialized=true;
            XWAdSdk.init(YYApplication.getInstance(),appId,appSecret);
        }
    }

    public void openAdPage(String appId, String appSecret,String advertId, String actionTitle, String actionTitleColor,String actionBgColor) {
        try {
            initSdk(appId,appSecret);

            String cnOAID = "";
            String msaOAID="";

            // On Android 10 and later, deviceId is sent as cnOAID and honorOaid as msaOAID.
            // Older versions send empty strings for both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                cnOAID=AppState.deviceId;
                if (!TextUtils.isEmpty(AppState.honorOaid)) msaOAID=AppState.honorOaid;
            }

            XWADPageConfig config;
            // A null or empty advertId gives pageType 0 with no advertID; otherwise the config
            // uses pageType 1 with advertID set, and the rest is identical.
            if (TextUtils.isEmpty(advertId)){//未指定广告ID
                config=new XWADPageConfig.Builder(AppState.loginInfo.IDUser)
                        .pageType(0)
                        .msaOAID(msaOAID)
                        .cnOAID(cnOAID)
                        .actionBarTitle(actionTitle)
                        .actionBarBgColor(actionBgColor)
                        .actionBarTitleColor(actionTitleColor)
                        .build();
            }else{
                config=new XWADPageConfig.Builder(AppState.loginInfo.IDUser)
                        .pageType(1)
                        .msaOAID(msaOAID)
                        .cnOAID(cnOAID)
                        .advertID(advertId)
                        .actionBarTitle(actionTitle)
                        .actionBarBgColor(actionBgColor)
                        .actionBarTitleColor(actionTitleColor)
                        .build();
            }

            XWADPage.jumpToAD(config);
        }catch (Throwable e){
            ToastManager.getInstance().showToast(e.getMessage(), Toast.LENGTH_LONG);
        }
    }
}
