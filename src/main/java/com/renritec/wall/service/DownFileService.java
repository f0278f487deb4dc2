/*
 * Downloads an APK for a package on the worker thread of an IntentService. startActionFoo packs a
 * package name and URL into an intent, and onHandleIntent checks them before calling handleDown.
 * handleDown prepares the download directory, starts the downloader, and checks any existing
 * FileDownloader record for the same URL and path before it creates and starts a task. Download
 * events go to the shared static listener, keyed by the task's tag, which holds the package name.
 * The first matching intent handled in the process also calls Utils.delete once.
 */
package com.renritec.wall.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.renritec.wall.helper.JhlAdSdk;
import com.renritec.wall.utils.AppUtils;
import com.renritec.wall.utils.LogUtil;
import com.renritec.wall.utils.ToastUtil;
import com.renritec.wall.utils.Utils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DownFileService extends IntentService {

    public static final int DOWN_PROGRESS = 1;
    public static final int DOWN_COMPLETED = 100;
    public static final int DOWN_INVALID = 0;
    public static final int DOWN_ERROR = -3;
    public static final int DOWN_WARNING = -2;
    public static final int DOWN_PAUSE = -1;
    /**
     * Only intents carrying this action are handled; onHandleIntent ignores any other action.
     */
    private static final String ACTION_DOWN_THIRD = "com.xianwan.action.DOWNLOAD";

    private static final String PACKAGE_NAME = "package_name";
    private static final String DOWNLOAD_LINK = "download_name";
    private static final String TAG = "DownFileService";

    NotificationManager manager;
    NotificationCompat.Builder builder;
    private String downPath;
    /**
     * Static, so every service instance reports to the same listener; each callback checks it for
     * null before calling it.
     */
    public static DownFileService.onDownloadListener listener;
    /**
     * Last whole percent recorded; it is reset to 0 before each new task and again when a task
     * goes pending.
     */
    int oldProgress = 0;
    //apk文件能保留的天数
    private static final int APK_CAN_USE_DAY = 1;
    /**
     * Static, so it lasts for the whole process and makes the Utils.delete call in onHandleIntent
     * run only once.
     */
    private static boolean isChecked = false;
    /**
     * Holds the most recently started task, replaced on every call to handleDown that gets past
     * the status checks.
     */
    private BaseDownloadTask task;

    /**
     * Callers get the package name as a string, taken from the task tag set in handleDown.
     */
    public interface onDownloadListener {
        void onFailed(String packageName, Throwable e);

        void progress(String packageName, int progress);

        void onPaused(String packageName);

        void completed(BaseDownloadTask task);
    }

    /**
     * Runs on the service's worker thread, so it may block; an early return only happens when the
     * same download is already in progress.
     */
    private void handleDown(String packageName, String downloadUrl) {
        manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //获取下载目录
        downPath = AppUtils.getAppPath(getApplicationContext());
        File file = new File(downPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        //初始化下载库
        JhlAdSdk.initDownloader(getApplicationContext());

        //构造下载实例
        BaseDownloadTask baseDownloadTask;

        // Sets the download root to the same directory as the explicit path below, which was
        // created just above if missing.
        FileDownloadUtils.setDefaultSaveRootPath(downPath);

        String fileName = FileDownloadUtils.generateFileName(downloadUrl);
        String filePath = downPath + File.separator + fileName + ".apk";
        // The id depends on both URL and path, so a repeated request for the same URL finds the
        // same download record.
        int id = FileDownloadUtils.generateId(downloadUrl, filePath);
        //开始判断是否下载
        if (FileDownloader.getImpl().isServiceConnected()) {
            byte status = FileDownloader.getImpl().getStatus(id, filePath);
            // A completed record is cleared only when its file is at least APK_CAN_USE_DAY old;
            // either way execution falls through to create and start a task.
            if (status == FileDownloadStatus.completed) {
                File apkFile = new File(filePath);
                if (apkFile.exists() && apkFile.isFile()) {
                    long time = apkFile.lastModified();
                    LogUtil.i(TAG, "File lastModified:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(time));
                    int daysOld = Utils.daysBetween(time, System.currentTimeMillis());
                    if (daysOld >= APK_CAN_USE_DAY) {
                        //需要进行删除
                        LogUtil.i(TAG, "apk文件下载时间超过一天 进行删除操作");
                        FileDownloader.getImpl().clear(id, filePath);
                    }
                }
            } else if (status == FileDownloadStatus.warn) {
                //清理下载记录,再次执行下载操作
                LogUtil.i(TAG, "Download is warning " + downloadUrl);
                // Pauses before clearing, so the record is not rewritten while its task is
                // stopping.
                FileDownloader.getImpl().pause(id);
                FileDownloader.getImpl().clear(id, filePath);
            } else if (status == FileDownloadStatus.progress) {
                // Returning here keeps the running task and its listener, so a repeated request
                // does not start a second download of the same file.
                LogUtil.i(TAG, "Download is  progress " + downloadUrl);
                //下载进行中,防止重新下载
                return;
            }
        }
        //重置progress
        oldProgress = 0;
        //构造新实例
        baseDownloadTask = FileDownloader.getImpl().create(downloadUrl);
        baseDownloadTask.setPath(filePath);
        baseDownloadTask.setTag(packageName);
        // Up to 200 progress callbacks, at least 400 ms apart, and up to 2 automatic retries on
        // failure.
        baseDownloadTask.setCallbackProgressTimes(200);
        baseDownloadTask.setCallbackProgressMinInterval(400);
        baseDownloadTask.setAutoRetryTimes(2);
        baseDownloadTask.setListener(new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogUtil.i(TAG, "pending: " + task.getUrl() + "\n" + " soFarBytes->" + soFarBytes + "\n totalBytes" + totalBytes);
                oldProgress = 0;

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogUtil.i(TAG, "progress: ->" + "soFarBytes->" + soFarBytes + " totalBytes->" + totalBytes);
                int progress = 0;
                if (task != null) {
                    // Whole percent, e.g. 512 of 2048 bytes gives 25; an unknown total (0 or
                    // less) stays at 0.
                    if (totalBytes > 0) {
                        progress = (int) (soFarBytes * 100.0 / totalBytes);
                    }
                    // oldProgress only moves when the percent rises by at least 1, but the
                    // listener gets the value on every callback.
                    if (progress - oldProgress >= 1) {
                        oldProgress = progress;
                    }
                    if (listener != null) {
                        listener.progress(task.getTag().toString(), progress);
                    }
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // 下载完毕，通知监听器
                LogUtil.i(TAG, "completed: ");
                if (task != null && listener != null) {
                    listener.completed(task);
                }

            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogUtil.i(TAG, "paused: " + task.getUrl() + "\n" + " soFarBytes->" + soFarBytes + "\n totalBytes" + totalBytes);
                if (listener != null) {
                    listener.onPaused(task.getTag().toString());
                }


            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (task != null) {
                    LogUtil.e(TAG, "error: " + task.getUrl() + "\n Throwable->" + e);
                    // Removes the partial file at the task's target path before telling the
                    // listener, so a later request starts from an empty file.
                    String filePath = task.getTargetFilePath();
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    if (listener != null) {
                        listener.onFailed(task.getTag().toString(), e);
                    }
                }


            }

            @Override
            protected void warn(BaseDownloadTask task) {
                LogUtil.i(TAG, "warn: " + task.getUrl());

            }
        });
        // Keeps a reference to the task that is about to start.
        task = baseDownloadTask;
        //开始下载文件
        baseDownloadTask.start();
    }

    /**
     * Builds an explicit intent; IntentService queues each intent and handles them one at a time
     * on its worker thread.
     */
    public static void startActionFoo(Context context, String packageName, String downloadUrl) {
        Intent intent = new Intent(context, DownFileService.class);
        intent.setAction(ACTION_DOWN_THIRD);
        intent.putExtra(PACKAGE_NAME, packageName);
        intent.putExtra(DOWNLOAD_LINK, downloadUrl);
        context.startService(intent);
    }


    public DownFileService() {
        // The name given here becomes the name of the service's worker thread.
        super("DownLoadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_DOWN_THIRD.equals(intent.getAction())) {
            final String packageName = intent.getStringExtra(PACKAGE_NAME);
            final String downLink = intent.getStringExtra(DOWNLOAD_LINK);
            // A missing or empty package name or link only shows an error toast; no download is
            // attempted.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(downLink)) {
                ToastUtil.showToast(getApplicationContext(), "下载地址出错");
            } else {
                //开始下载操作
                handleDown(packageName, downLink);
            }
            // Runs after the first matching intent, whether or not its extras were valid.
            if (!isChecked) {
                isChecked = true;
                Utils.delete(getApplicationContext());
            }
        }
    }
}
