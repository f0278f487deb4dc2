/*
 * Opens the JhlAdvertPage ad wall for the logged-in user through a page config built from AppState
 * identifiers and the caller's title and colours. A lazily created singleton initialises JhlAdSdk
 * on the first jumpToAd call with that call's appId and appSecret. An empty taskId gives pageType
 * 0 without an advert ID, and any other taskId gives pageType 1 with advertID set to it. Anything
 * thrown, from init, the builder or the jump, is shown as a long toast with its message.
 */
package com.callator.youyizhuan.ad;

import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.tjlib.base.AppContextHolder;
import com.renritec.wall.helper.JhlAdSdk;
import com.renritec.wall.helper.JhlAdvertPage;
import com.renritec.wall.helper.JhlPageConfig;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.toast.ToastManager;

public class JhlAdHelper {

    /**
     * Set before JhlAdSdk.init runs, so later calls keep the first credentials and never init
     * again.
     */
    private boolean initialized;
    private static JhlAdHelper instance;

    private JhlAdHelper() {
    }

    public static JhlAdHelper getInstance() {
        if (instance == null) {
            synchronized (JhlAdHelper.class) {
                if (instance == null) {
                    instance = new JhlAdHelper();
                }
            }
        }
        return instance;
    }

    private void initSdk(String appId, String appSecret) {
        if (!initialized) {
            initialized = true;
            JhlAdSdk.init(AppContextHolder.getContext(),appId,appSecret);
        }
    }

    /**
     * titleColor and barColor are handed to the builder as given; no parsing or checking happens
     * here.
     */
    public void jumpToAd(String appId, String appSecret, String taskId, String title, String titleColor, String barColor) {
        try {
            initSdk(appId, appSecret);

            // Both start as empty strings, so the builder never receives null identifiers from
            // this method.
            String deviceId = "";
            String msaOaid = "";
            // Below API 29 both identifiers stay empty. From 29, deviceId goes in as cnOAID and a
            // non-empty honorOaid as msaOAID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = AppState.deviceId;
                if (!TextUtils.isEmpty(AppState.honorOaid)) {
                    msaOaid = AppState.honorOaid;
                }
            }

            // The two branches build the same config except for pageType and advertID, so a change
            // to a shared field such as the colours must be made in both.
            if (TextUtils.isEmpty(taskId)) {
                JhlAdvertPage.jumpToAD(new JhlPageConfig.Builder(AppState.loginInfo.IDUser)
                        .pageType(0)
                        .msaOAID(msaOaid)
                        .cnOAID(deviceId)
                        .actionBarTitle(title)
                        .actionBarBgColor(barColor)
                        .actionBarTitleColor(titleColor)
                        .build());
            } else {
                JhlAdvertPage.jumpToAD(new JhlPageConfig.Builder(AppState.loginInfo.IDUser)
                        .pageType(1)
                        .msaOAID(msaOaid)
                        .cnOAID(deviceId)
                        .advertID(taskId)
                        .actionBarTitle(title)
                        .actionBarBgColor(barColor)
                        .actionBarTitleColor(titleColor)
                        .build());
            }
        } catch (Throwable e) {
            ToastManager.getInstance().showToast(e.getMessage(), Toast.LENGTH_LONG);
        }
    }

}
