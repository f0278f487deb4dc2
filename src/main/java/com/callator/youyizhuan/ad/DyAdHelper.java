/*
 * Opens the DyAdApi ad wall for the logged-in user, either the task list or one task's detail
 * page. A lazily created singleton initialises the SDK on the first jumpToAd call. Each call then
 * sets the OAID on API 29 and later, an optional title and the title bar colours before jumping.
 * Anything thrown along the way is shown as a long toast carrying its message instead of
 * propagating.
 */
package com.callator.youyizhuan.ad;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.duoyou.task.openapi.DyAdApi;
import com.fc.tjlib.base.AppContextHolder;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.yyz.R;

public class DyAdHelper {

    /**
     * Set before the SDK init call, so only the first call's appId and appSecret ever reach the
     * SDK.
     */
    private boolean initialized;
    private static DyAdHelper instance;

    private DyAdHelper() {
    }

    public static DyAdHelper getInstance() {
        if (instance == null) {
            synchronized (DyAdHelper.class) {
                if (instance == null) {
                    instance = new DyAdHelper();
                }
            }
        }
        return instance;
    }

    private void initSdk(String appId, String appSecret) {
        if (!initialized) {
            initialized = true;
            DyAdApi.getDyAdApi().init(AppContextHolder.getContext(), appId, appSecret, "youyizhuan", false);
        }
    }

    public void jumpToAd(Activity activity, String appId, String appSecret, String taskId, String title) {
        try {
            initSdk(appId, appSecret);

            String deviceId = "";
            String msaOaid = "";
            // Below API 29 setOAID is not called at all; from 29 AppState.deviceId is passed as
            // the OAID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = AppState.deviceId;
                if (!TextUtils.isEmpty(AppState.honorOaid)) {
                    msaOaid = AppState.honorOaid;
                }
                DyAdApi.getDyAdApi().setOAID(deviceId);
            }

            if (!TextUtils.isEmpty(title)) {
                DyAdApi.getDyAdApi().setTitle(title);
            }
            DyAdApi.getDyAdApi().setTitleBarColor(R.color.dy_titlebar_color, R.color.dy_title_color,false);
            // An empty or null taskId opens the list page with 0 as its third argument; any other
            // value opens that task's detail page.
            if (TextUtils.isEmpty(taskId)) {
                DyAdApi.getDyAdApi().jumpAdList(activity, AppState.loginInfo.IDUser, 0);
            } else {
                DyAdApi.getDyAdApi().jumpAdDetail(activity, AppState.loginInfo.IDUser, taskId);
            }
        } catch (Throwable e) {
            // Catching Throwable also turns a null AppState.loginInfo into a toast rather than a
            // crash.
            ToastManager.getInstance().showToast(e.getMessage(), Toast.LENGTH_LONG);
        }
    }
}
