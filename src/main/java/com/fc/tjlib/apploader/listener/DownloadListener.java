/*
 * Callback contract for downloads added as AppInfo objects. It mirrors TaskListener, with an
 * AppInfo in place of the request and a FailReason in place of TaskError.
 */
package com.fc.tjlib.apploader.listener;

import com.fc.tjlib.apploader.model.AppInfo;

/**
 * Events of tasks added as an AppInfo, called on the main thread.
 */
public interface DownloadListener {
    void onWait(AppInfo appInfo);

    void onStart(AppInfo appInfo);

    void onPause(AppInfo appInfo);

    void onResume(AppInfo appInfo);

    /** Paused by the loader itself: Wi-Fi only was switched on while off Wi-Fi. */
    void onStop(AppInfo appInfo);

    void onDownloaded(AppInfo appInfo);

    void onInstallStart(AppInfo appInfo);

    void onInstalled(AppInfo appInfo);

    void onUninstalled(AppInfo appInfo);

    /** The installer could not be opened. */
    void onError(AppInfo appInfo, String errorMsg);

    void onCancel(AppInfo appInfo);

    void onDelete(AppInfo appInfo);

    /**
     * The argument order is total, then current, which is the reverse of
     * TaskListener.onTaskProgress; check the order when adapting one listener to the other.
     */
    void onProgress(AppInfo appInfo, long total, long current);

    void onFailed(AppInfo appInfo, FailReason reason);

    /** Not called by AppLoader. */
    void onOpen(AppInfo appInfo);

    /** Not called by AppLoader. */
    void onUpdate(AppInfo appInfo);
}
