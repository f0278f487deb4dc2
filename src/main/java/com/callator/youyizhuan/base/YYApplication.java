/*
 * Application singleton that tracks whether an activity is in the foreground, shows any pending
 * AppState.extraInfo toast on the next resumed activity, and starts the X5 web core through QbSdk.
 * onCreate stores the instance, registers the lifecycle callbacks and runs AppInitializer. Only
 * after that does it start X5, and only if the showProtocol consent flag is stored and this is the
 * main process. The X5 result is kept in tbsState and is also sent as event 14 through
 * EventDispatcher.
 */
package com.callator.youyizhuan.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fc.tjlib.base.ScreenAdapter;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.util.AppInitializer;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.tencent.smtt.sdk.QbSdk;

import lib.common.core.event.EventDispatcher;
import app.log.Logger;
import app.util.PrefsUtil;

import java.util.HashMap;
import java.util.List;

public class YYApplication extends Application {

    /**
     * Set in onCreate; null before the application has been created.
     */
    private static YYApplication instance;

    /**
     * Becomes 1 when any activity resumes and 0 when any activity stops or is destroyed. With
     * several activities the latest event wins.
     */
    private int activityState;
    /**
     * Stays -1 until X5 view init reports back, then becomes 1 on success or 0 on failure.
     */
    private int tbsState = -1;

    /**
     * ProtocolDialog stores the showProtocol flag when the user agrees. In the process where that
     * first happens, nothing in this class starts X5 later, because this check runs only from
     * onCreate.
     */
    private void initX5IfAllowed() {
        boolean hasShown = PrefsUtil.getInstance().getBoolean("showProtocol", false);
        if (!hasShown) {
            return;
        }

        boolean mainProcess = isMainProcess();
        if (mainProcess) {
            initX5Environment();
        }
    }

    public static YYApplication getInstance() {
        return instance;
    }

    private void initX5Environment() {
        //设置tbs的一些配置
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("use_speedy_classloader", true);
        settings.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(settings);
        // 在调用TBS初始化、创建WebView之前进行如下配置
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Logger.info("x5 onCoreInitFinished()");
            }

            @Override
            public void onViewInitFinished(boolean success) {
                Logger.info("x5 onViewInitFinished : " + success);
                // Event 14 carries the same 1 or 0 as tbsState in its second argument, so
                // listeners and getTbsState agree.
                if (success) {
                    EventDispatcher.getInstance().sendEvent(14, 1, 0, null);
                    tbsState = 1;
                } else {
                    EventDispatcher.getInstance().sendEvent(14, 0, 0, null);
                    tbsState = 0;
                }
            }
        });
    }

    /**
     * True only for the entry that matches both this pid and the package name. Other processes of
     * the app report a different process name, so they return false.
     */
    private boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public int getActivityState() {
        return activityState;
    }

    public int getTbsState() {
        return tbsState;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Same adaptation as in BaseActivity, applied to application-level resource lookups.
        ScreenAdapter.adapt(res, 375);
        return res;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("tag", "YYApplication onCreate()");
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d("tag", "YYApplication onActivityResumed()");
                activityState = 1;

                //在任意界面处理extraInfo
                if (!TextUtils.isEmpty(AppState.extraInfo)) {
                    ToastManager.getInstance().showToast(AppState.extraInfo, Toast.LENGTH_SHORT);
                    AppState.extraInfo = null;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("tag", "YYApplication onActivityPaused()");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityState = 0;
                Log.d("tag", "YYApplication onActivityStopped()");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityState = 0;
            }
        });
        AppInitializer.init(this);
        initX5IfAllowed();
    }
}
