/*
 * Downloads and installs a new build of the running app through AppLoader. It shows a progress
 * dialog while the download runs, and a retry or website dialog if it fails. checkUpdate is the
 * single public entry: it stores the activity, app id and force flag in the singleton's fields,
 * then startDownload registers the one inner listener, queues and starts the task, and opens a
 * non-cancelable progress dialog. Progress callbacks feed that dialog. On failure or cancel the
 * listener is removed and the dialog dismissed, and a failure also sends a report request and
 * opens a dialog whose left button calls startDownload again. forceUpdate decides whether the
 * failure dialog can be closed.
 */
package com.callator.youyizhuan.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.listener.FailReason;
import com.fc.tjlib.apploader.model.AppInfo;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.ui.dialog.DialogController;
import com.callator.youyizhuan.ui.dialog.DialogListener;

import java.util.Locale;

/**
 * @Description: app更新管理类
 */
public class AppUpdateManager {
    /**
     * Lazily created single instance whose fields hold the state of the latest checkUpdate call,
     * so a second call replaces the activity, id and flag that callbacks of the first call read.
     */
    private static AppUpdateManager instance;
    private BaseActivity activity;
    private DialogController dialog; // 更新app下载弹窗
    private String appId; // app id
    /**
     * Created once by ensureDownloadListener and then reused, so the object added in startDownload
     * is the same one removed in releaseDialog.
     */
    private UpdateDownloadListener downloadListener; // 监听器
    private boolean forceUpdate; // 是否强制更新

    private AppUpdateManager() {
    }


    /**
     * 单例模式
     *
     * @return app更新管理类
     */
    public static AppUpdateManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (AppUpdateManager.class) {
                if (instance == null) {
                    instance = new AppUpdateManager();
                }
            }
        }
        return instance;
    }


    /**
     * app下载监听器
     */
    private class UpdateDownloadListener implements DownloadListener {

        @Override
        public void onWait(AppInfo appInfo) {

        }

        @Override
        public void onStart(AppInfo appInfo) {

        }

        @Override
        public void onPause(AppInfo appInfo) {

        }

        @Override
        public void onResume(AppInfo appInfo) {

        }

        @Override
        public void onStop(AppInfo appInfo) {

        }

        @Override
        public void onDownloaded(AppInfo appInfo) {

        }

        @Override
        public void onInstallStart(AppInfo appInfo) {

        }

        @Override
        public void onInstalled(AppInfo appInfo) {

        }

        @Override
        public void onUninstalled(AppInfo appInfo) {

        }

        @Override
        public void onError(AppInfo appInfo, String errorMsg) {

        }

        @Override
        public void onCancel(AppInfo appInfo) {
            releaseDialog(); // 关闭加载弹窗
            if (!forceUpdate) {
                // 非强制更新时无需额外处理
            }
        }

        @Override
        public void onDelete(AppInfo appInfo) {

        }

        /**
         * Turns byte counts into a one-decimal percentage string, e.g. current 512 of total 2048
         * gives 512 * 100f / 2048 = 25.0, formatted as "25.0" with the default locale's decimal
         * mark; the float division makes a total of 0 yield "NaN" or "Infinity" instead of
         * throwing.
         */
        @Override
        public void onProgress(AppInfo appInfo, long total, long current) {
            // app下载中，更新进度条
            String progress = String.format(Locale.getDefault(), "%.1f", current * 100f / total);
            updateProgress(progress);
        }

        @Override
        public void onFailed(AppInfo appInfo, FailReason reason) { // app下载失败，上报并弹出更新失败弹窗
            releaseDialog(); // 关闭加载弹窗
            // channel is the app channel from its fifth character on. token stays empty when there is no
            // login info or it has no token.
            String channel = AppState.channel.substring(4);
            String token = "";
            tagLoginInfor loginInfor = AppState.loginInfo;
            if(null!=loginInfor&&!TextUtils.isEmpty(loginInfor.LoginToken)){
                token=AppState.loginInfo.LoginToken;
            }
            // The token and channel go into the query string as plain text with type fixed at 3;
            // the request runs asynchronously and the failure dialog appears without waiting for
            // it.
            String url="https://api.appsite.example/web/getVersionUpgrade?token="+token+"&type=3&channel="+channel;
            AppUtils.requestUrlAsync(url);
            showUpdateDialog(); // 弹出app更新弹窗
        }

        @Override
        public void onOpen(AppInfo appInfo) {

        }

        @Override
        public void onUpdate(AppInfo appInfo) {

        }
    }
    
    /**
     * Unregisters the listener before dismissing, so no further progress reaches a closed dialog;
     * only the progress dialog held in the field is dismissed here.
     */
    private void releaseDialog() {
        AppLoader.removeListener(downloadListener);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void ensureDownloadListener() {
        if (downloadListener == null) {
            downloadListener = new UpdateDownloadListener();
        }
    }

    /**
     * 显示app更新弹窗
     */
    private void showUpdateDialog() {
        // This local dialog shadows the field, so updateProgress and releaseDialog never act on
        // the failure dialog.
        DialogController dialog = new DialogController(activity);
        dialog.createDialog(2, new DialogListener() { // 更新失败弹窗
            @Override
            public void onBack() {
                // On a forced update, back leaves the failure dialog open.
                if (!forceUpdate) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onLeft() {
                super.onLeft();
                dialog.dismiss();
                // Retry builds a new AppInfo and a new progress dialog from the stored id and
                // activity.
                startDownload(); // 重新下载app最新版
            }

            @Override
            public void onRight() {
                super.onRight();
                if (!forceUpdate) {
                    dialog.dismiss();
                }
                // 前往官网更新
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example/"));
                // Opens the website in a browser; with forceUpdate the failure dialog stays open
                // behind it.
                activity.startActivity(intent);
            }

        });
        dialog.showUpdateFailed();
        // Only optional updates make the failure dialog cancelable.
        if (!forceUpdate) {
            dialog.setCancelable(true);
        }
        dialog.show();
    }

    /**
     * 更新app下载进度条
     *
     * @param progress 进度
     */
    private void updateProgress(String progress) {
        if (dialog != null) {
            dialog.setDownloadProgress(progress);
        }
    }

    /**
     * 下载app
     */
    private void startDownload() {
        // Registers the listener before adding and starting the task, and assigns the dialog field
        // before AppLoader.start, so callbacks raised once the download starts find both in place.
        AppInfo appInfo = new AppInfo(appId);
        appInfo.setPackageName(activity.getPackageName());
        appInfo.setAutoInstall(true);
        AppLoader.addListener(downloadListener); // 监听
        AppLoader.addTask(appInfo);
        AppLoader.load(appId);

        // 弹出加载中弹窗
        dialog = new DialogController(activity);
        dialog.createDialog(7, new DialogListener() { // 下载进度弹窗

            @Override
            public void onBack() { // 禁掉返回键
            }
        });
        // Shows 0.0 before the first progress callback arrives.
        updateProgress("0.0");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // 开始下载
        AppLoader.start(appId);
    }

    /**
     * app更新
     *
     * @param baseActivity 当前页面
     * @param appId        app id
     * @param forceUpdate  true为强制更新
     */
    public void checkUpdate(BaseActivity baseActivity, String appId, boolean forceUpdate) {
        // The listener must exist before startDownload registers it, and the fields are set first
        // because the listener and both dialogs read them.
        ensureDownloadListener();

        activity = baseActivity;
        this.appId = appId;
        this.forceUpdate = forceUpdate;

        // 下载APK
        startDownload();
    }

}
