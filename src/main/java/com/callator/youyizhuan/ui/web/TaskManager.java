/*
 * Tracks download tasks asked about by a web page, drives them through AppLoader and pushes each
 * state change back to the page. checkTaskState records a task and the ViewWeb to answer, and
 * registers this object as AppLoader's listener; operateTask and stopTask act on the user's
 * buttons, and AppLoader's callbacks come back here and call report. The tasks map, the last
 * activity and the last viewWeb are shared by every page through the single instance, so only the
 * page that checked most recently is told. A task's reported state comes from getTaskState, where
 * an installed package overrides AppLoader's state.
 */
package com.callator.youyizhuan.ui.web;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.callback.TaskError;
import com.fc.tjlib.apploader.callback.TaskListener;
import com.fc.tjlib.apploader.entity.DownloadRequest;
import com.fc.tjlib.apploader.task.DownloadTask;
import com.fc.tjlib.base.AppContextHolder;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.data.model.tagTaskInfo;
import com.callator.youyizhuan.floatassistant.FloatService;
import com.callator.youyizhuan.ui.toast.ToastManager;
import com.callator.youyizhuan.util.AppUtils;

import lib.core.common.app.PackageUtil;
import app.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载任务管理：页面的下载任务（natCheckTaskState / natGetTaskState / natTaskOperate /
 * natTaskStop）交给 AppLoader，并把任务状态告诉页面（wapTaskState）。
 * States are AppLoader's: 0 not downloaded, 1 waiting, 2 downloading, 3 paused, 4 downloaded,
 * 5 failed, 6 installed; a task whose package is on the phone counts as installed. A finished
 * APK is checked against the task's file_md5 list when it has one, and is installed at once when
 * install_auto is 1. The page hears {"id","url","state","progress","total"} plus "error" for a
 * failure, through the ViewWeb of the last natCheckTaskState.
 */
public class TaskManager implements TaskListener {

    private static final String TAG = "TaskManager";

    /**
     * One instance serves all pages and is created on the first getInstance call.
     */
    private static TaskManager instance;

    /**
     * Tasks the page has asked about, by download URL.
     */
    private final Map<String, tagTaskInfo> tasks = new HashMap<>();
    /**
     * Both are replaced on every checkTaskState, so reports go to the latest page only.
     */
    private BaseActivity activity;
    private ViewWeb viewWeb;
    /**
     * Set once the listener is added, so later calls do not register it again.
     */
    private boolean listening;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the game assistant for the task's game; the service reads these extras.
     */
    public void startFloatService(BaseActivity activity, String id, String pkg, String name, String picUrl, int showService) {
        Intent intent = new Intent(activity, FloatService.class);
        intent.putExtra("pkg", pkg);
        intent.putExtra("token", AppState.loginInfo.LoginToken);
        intent.putExtra("appId", id);
        intent.putExtra("appName", name);
        intent.putExtra("icon", picUrl);
        intent.putExtra("kf", showService);
        // From Android O on, a service started from here must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
    }

    /**
     * Keeps the task and the page to tell, takes up what an earlier run left on disk, and tells
     * the page the task's state.
     */
    public void checkTaskState(BaseActivity activity, ViewWeb viewWeb, tagTaskInfo taskInfo) {
        this.activity = activity;
        this.viewWeb = viewWeb;
        tasks.put(taskInfo.url, taskInfo);
        listen();
        // A task AppLoader already holds in some state, such as paused or downloaded, is added and
        // loaded again so it can be acted on; an idle task is left alone so nothing starts before
        // the user asks.
        if (AppLoader.getTaskState(taskInfo.url) != AppLoader.STATE_IDLE) {
            addToLoader(taskInfo);
        }
        // The page is told the current state at once, with progress and total as 0.
        report(taskInfo.url, 0, 0, null);
    }

    public int getTaskState(String id, String url) {
        tagTaskInfo taskInfo = tasks.get(url);
        // An installed package overrides AppLoader's state: a task AppLoader holds as downloaded,
        // 4, reports 6 once its package is on the phone. This needs a pkg, so tasks made by taskOf
        // alone never get this check.
        if (taskInfo != null && !TextUtils.isEmpty(taskInfo.pkg) && PackageUtil.isAppInstalled(taskInfo.pkg)) {
            return AppLoader.STATE_INSTALLED;
        }
        return AppLoader.getTaskState(url);
    }

    /**
     * The one button of a task: open the installed game, install the downloaded APK, pause a
     * running download, or start (resume) it.
     */
    public void operateTask(String id, String url) {
        // An unknown URL gets a bare entry here, so its later callbacks still reach the page.
        tagTaskInfo taskInfo = taskOf(id, url);
        int state = getTaskState(id, url);
        Logger.d(TAG, "operateTask id:" + id + ",state:" + state);
        switch (state) {
            case AppLoader.STATE_INSTALLED:
                // The application context is used when no page has checked a task yet.
                PackageUtil.launchApp(activity != null ? activity : AppContextHolder.getContext(), taskInfo.pkg);
                break;
            case AppLoader.STATE_FINISHED:
                // The task is added to AppLoader again before install, so AppLoader holds it when
                // installTask and apkFile look it up.
                addToLoader(taskInfo);
                install(taskInfo);
                break;
            case AppLoader.STATE_WAITING:
            case AppLoader.STATE_DOWNLOADING:
                // A waiting or downloading task is paused; pressing again resumes it through the
                // default branch.
                AppLoader.pauseTask(url);
                break;
            default:
                // States 0, 3 and 5 land here; the listener is registered before startTask so this
                // run's callbacks are heard.
                listen();
                addToLoader(taskInfo);
                if (!TextUtils.isEmpty(taskInfo.toast)) {
                    ToastManager.getInstance().showToast(taskInfo.toast, Toast.LENGTH_SHORT);
                }
                AppLoader.startTask(url);
                break;
        }
    }

    /**
     * Cancels the download and drops its partial file; a finished APK stays.
     */
    public void stopTask(String id, String url) {
        Logger.d(TAG, "stopTask id:" + id);
        AppLoader.cancelTask(url);
        // The page is told right away with whatever state AppLoader now gives.
        report(url, 0, 0, null);
    }

    private tagTaskInfo taskOf(String id, String url) {
        tagTaskInfo taskInfo = tasks.get(url);
        if (taskInfo == null) {
            taskInfo = new tagTaskInfo();
            taskInfo.id = id;
            taskInfo.url = url;
            tasks.put(url, taskInfo);
        }
        return taskInfo;
    }

    private void listen() {
        if (!listening) {
            AppLoader.addListener(this);
            listening = true;
        }
    }

    private void addToLoader(tagTaskInfo taskInfo) {
        DownloadRequest request = new DownloadRequest(taskInfo.url);
        request.setPackageName(taskInfo.pkg);
        AppLoader.addTask(request);
        AppLoader.load(taskInfo.url);
    }

    /**
     * Installs the finished APK, after checking it against file_md5 when the task lists any. A
     * file that matches none is deleted and the task starts over from nothing.
     */
    private void install(tagTaskInfo taskInfo) {
        File file = apkFile(taskInfo.url);
        // With no AppLoader task there is no file to check, and installation is still handed to
        // AppLoader.
        if (file != null && !md5Matches(taskInfo.file_md5, file)) {
            Logger.e(TAG, "apk md5 mismatch:" + file);
            file.delete();
            // Cancelling after the delete returns the task to its starting state, so the next
            // press downloads it again.
            AppLoader.cancelTask(taskInfo.url);
            ToastManager.getInstance().showToast("安装包校验失败，请重新下载", Toast.LENGTH_SHORT);
            return;
        }
        AppLoader.installTask(taskInfo.url);
    }

    private File apkFile(String url) {
        DownloadTask task = AppLoader.getTask(new DownloadRequest(url));
        if (task == null) {
            return null;
        }
        // The APK's path is AppLoader's save folder joined with its file name.
        return new File(task.getFileInfo().getSaveDir(), task.getFileInfo().getFileName());
    }

    private static boolean md5Matches(List<String> md5List, File file) {
        // A task without an md5 list accepts any file.
        if (md5List == null || md5List.isEmpty()) {
            return true;
        }
        String md5 = fileMd5(file);
        for (String item : md5List) {
            // The check ignores case, so upper-case hex in the list still matches; a null md5,
            // from a failed read, matches nothing, so an unreadable file is rejected.
            if (md5 != null && md5.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    private static String fileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is read in 8 KB chunks, so a large APK is never held in memory whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lower-case hex digits, for example 0x0a gives "0a", so the
                // result is 32 characters long.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.e(TAG, "md5 error:" + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the page the task's state; only tasks the page has asked about are told.
     */
    private void report(String url, long progress, long total, String error) {
        tagTaskInfo taskInfo = tasks.get(url);
        // Nothing is sent for tasks the page never asked about, or before any page has checked a
        // task.
        if (taskInfo == null || viewWeb == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("id", taskInfo.id);
            json.put("url", url);
            // The state is worked out afresh on each report, so an installed package shows as 6
            // even when AppLoader says otherwise.
            json.put("state", getTaskState(taskInfo.id, url));
            json.put("progress", progress);
            json.put("total", total);
            if (error != null) {
                json.put("error", error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        viewWeb.callWeb("wapTaskState", json.toString(), null);
    }

    /**
     * What the user is told about a failed download; type 8 (privacy policy not accepted yet)
     * is not shown.
     */
    private static String errorMessage(TaskError error) {
        // Type and code together pick the text: for example type 2 with code 22 gives the
        // storage-full message, while type 3 falls to the default "错误码：3_" plus the code.
        switch (error.getErrorType()) {
            case 1:
                return "下载地址不正确，请联系客服";
            case 2:
                if (error.getErrorCode() == 22) {
                    return "手机存储空间不足";
                }
                return "无读写存储权限";
            case 4:
            case 9:
                if (error.getErrorCode() == 43) {
                    return "当前网络需要验证才能使用";
                }
                return "网络异常，请检查";
            case 8:
                return null;
            default:
                return "错误码：" + error.getErrorType() + "_" + error.getErrorCode();
        }
    }

    // ===== AppLoader 回调（主线程） =====

    @Override
    public void onTaskAdded(DownloadRequest request) {
    }

    @Override
    public void onTaskWaiting(DownloadRequest request) {
        report(request.getUrl(), 0, 0, null);
    }

    @Override
    public void onTaskStarted(DownloadRequest request) {
        report(request.getUrl(), 0, 0, null);
    }

    @Override
    public void onTaskConnected(DownloadRequest request) {
    }

    @Override
    public void onTaskProgress(DownloadRequest request, long progress, long total) {
        // Only progress callbacks carry real numbers; the other reports send 0 for both.
        report(request.getUrl(), progress, total, null);
    }

    @Override
    public void onTaskPaused(DownloadRequest request) {
        report(request.getUrl(), 0, 0, null);
    }

    @Override
    public void onTaskResumed(DownloadRequest request) {
        report(request.getUrl(), 0, 0, null);
    }

    @Override
    public void onTaskStopped(DownloadRequest request) {
        report(request.getUrl(), 0, 0, null);
    }

    @Override
    public void onTaskRetry(DownloadRequest request) {
    }

    @Override
    public void onTaskCompleted(DownloadRequest request, String path) {
        // Completions of tasks no page asked about are ignored, and so are not installed
        // automatically.
        tagTaskInfo taskInfo = tasks.get(request.getUrl());
        if (taskInfo == null) {
            return;
        }
        File file = new File(path);
        // Progress and total are both the file's length, so the page sees the download as
        // complete.
        report(request.getUrl(), file.length(), file.length(), null);
        // Only install_auto 1 installs at once, through install and its md5 check; otherwise the
        // user installs it with operateTask.
        if (taskInfo.install_auto == 1) {
            install(taskInfo);
        }
    }

    @Override
    public void onTaskError(DownloadRequest request, TaskError errorInfo) {
        if (!tasks.containsKey(request.getUrl())) {
            return;
        }
        String error = null;
        if (errorInfo != null) {
            Logger.e(TAG, "task error:" + errorInfo);
            // The page gets "type_code", for example "4_43", even when errorMessage gives no toast
            // text, as it does for type 8.
            error = errorInfo.getErrorType() + "_" + errorInfo.getErrorCode();
            String msg = errorMessage(errorInfo);
            if (msg != null) {
                ToastManager.getInstance().showToast(msg, Toast.LENGTH_LONG);
            }
        }
        report(request.getUrl(), 0, 0, error);
    }

    @Override
    public void onTaskCanceled(DownloadRequest request) {
        report(request.getUrl(), 0, 0, null);
    }

    @Override
    public void onTaskRemoved(DownloadRequest request) {
    }

    @Override
    public void onInstallStarted(DownloadRequest request) {
    }

    @Override
    public void onInstallFailed(DownloadRequest request) {
        // The toast is shown only for tasks a page asked about.
        if (tasks.containsKey(request.getUrl())) {
            ToastManager.getInstance().showToast("安装失败，请重试", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onInstalled(DownloadRequest request) {
        tagTaskInfo taskInfo = tasks.get(request.getUrl());
        if (taskInfo == null) {
            return;
        }
        // After installation the APK's path is handed, with the task's name and package, to
        // AppUtils.deleteApkFile, and the page is told the new state.
        File file = apkFile(request.getUrl());
        if (file != null) {
            AppUtils.deleteApkFile(taskInfo.name, taskInfo.pkg, file.getAbsolutePath());
        }
        report(request.getUrl(), 0, 0, null);
    }
}
