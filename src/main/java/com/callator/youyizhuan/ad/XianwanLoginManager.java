/*
 * Shows a consent dialog and then opens the XSSDK page, reporting the outcome as {"result":n} to a
 * ResponseCallback. start stores the activity, keys and callback and shows PermissionDialog. The
 * dialog callbacks either launch the SDK, reply 0 on cancel, or mark a pending re-check.
 * handlePendingResult must be called afterwards, either to show the dialog again after a confirm
 * or to send result 1 once the SDK page has opened. A launch failure replies -2.
 */
package com.callator.youyizhuan.ad;

import android.os.Build;

import com.draritix.ResponseCallback;
import com.callator.xuanshang.XSSDK;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;

public class XianwanLoginManager {
    private static XianwanLoginManager instance;

    //对话框确认后置为true，下次检查时重新显示对话框
    private boolean loginPending;

    //SDK页面是否已经打开
    private boolean showSucceeded;

    private BaseActivity activity;
    private ResponseCallback callback;
    private String appKey,appSecret;

    private XianwanLoginManager(){}

    public static XianwanLoginManager getInstance() {
        if (instance == null) {
            synchronized (XianwanLoginManager.class) {
                if (instance == null) {
                    instance = new XianwanLoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the reply by string concatenation, so result -2 gives {"result":-2}; nothing is sent
     * when there is no callback.
     */
    private void sendResult(int result){
        if (callback!=null) {
            callback.onResponse("{\"result\":"+result+"}");
        }
    }

    private void launchXianwan() {
        try {
            // XSSDK.init runs on every launch with the current user ID; show then passes the
            // device ID only on Android 10 and later.
            XSSDK.init(appKey,appSecret, AppState.loginInfo.IDUser);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                XSSDK.show(activity, AppState.deviceId);
            }else{
                XSSDK.show(activity, "");
            }

            // Set only when show returns without throwing; the next handlePendingResult turns it
            // into result 1.
            showSucceeded=true;
        }catch (Exception e){
            e.printStackTrace();
            sendResult(-2);
        }
    }

    /**
     * Returns true when it handled something. A pending confirm takes priority and runs the dialog
     * again; otherwise a successful open is reported once. Each flag is cleared as it is consumed,
     * so repeated calls return false.
     */
    public boolean handlePendingResult() {
        if (loginPending){
            loginPending=false;
            showConsentDialog();
            return true;
        }else if (showSucceeded){
            showSucceeded=false;
            sendResult(1);
            return true;
        }else {
            return false;
        }
    }

    private void showConsentDialog() {
        new PermissionDialog(activity).showIfNeeded(new PermissionDialog.Callback() {
            @Override
            public void onSuccess() {
                launchXianwan();
            }

            @Override
            public void onCancel() {
                sendResult(0);
            }

            @Override
            public void onConfirm() {
                // No reply is sent yet; the dialog is shown again on the next handlePendingResult
                // call.
                loginPending=true;
            }
        });
    }

    public void start(BaseActivity ba, String key, String secret,ResponseCallback cb){
        // Clears flags left by an earlier run, so a stale result is not sent to the new callback.
        loginPending=false;
        showSucceeded=false;

        activity=ba;
        callback=cb;
        appKey=key;
        appSecret=secret;

        showConsentDialog();
    }
}
