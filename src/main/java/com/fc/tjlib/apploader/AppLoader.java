/*
 * Keeps one Job per URL in a static map guarded by LOCK and reports every change to listeners
 * through the main-thread Handler. startTask bumps the Job's generation and submits runJob.
 * Pausing, cancelling and the Wi-Fi-only switch bump it again through halt, and the worker checks
 * the generation after each chunk and stops without events once it changed. runJob retries
 * retryable failures; download follows redirects and resumes the partial file; transfer writes the
 * file and renames it into place under LOCK. init must run first: it sets the config, context and
 * pool, and registers the receiver that marks tasks installed or uninstalled.
 */
package com.fc.tjlib.apploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.fc.tjlib.apploader.callback.TaskError;
import com.fc.tjlib.apploader.callback.TaskListener;
import com.fc.tjlib.apploader.config.download.DownloadConfig;
import com.fc.tjlib.apploader.entity.DownloadRequest;
import com.fc.tjlib.apploader.entity.FileInfo;
import com.fc.tjlib.apploader.listener.DownloadListener;
import com.fc.tjlib.apploader.listener.FailReason;
import com.fc.tjlib.apploader.model.AppInfo;
import com.fc.tjlib.apploader.task.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import lib.common.core.util.HashUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.log.Logger;

/**
 * Downloads APKs, one task per URL (an AppInfo's id is its URL), on a pool of as many worker
 * threads as the config's max task count. A partial file is kept in getDownloadDir()/cache and
 * resumed with a Range request; the finished file is moved to getDownloadDir(). Listeners are
 * called on the main thread: DownloadListener for tasks added as an AppInfo, TaskListener for
 * tasks added as a DownloadRequest. Error types and codes are listed in TaskError.
 */
public class AppLoader {
    private static final String TAG = "AppLoader";

    /** Added, or not known to the loader and nothing of it on disk. */
    public static final int STATE_IDLE = 0;
    /** Started, waiting for a free worker. */
    public static final int STATE_WAITING = 1;
    public static final int STATE_DOWNLOADING = 2;
    /** Paused, or stopped by Wi-Fi only; a partial file may be kept. */
    public static final int STATE_PAUSED = 3;
    /** The file is complete. */
    public static final int STATE_FINISHED = 4;
    public static final int STATE_FAILED = 5;
    /** The task's package was installed after the download. */
    public static final int STATE_INSTALLED = 6;

    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Minimum milliseconds between progress events while bytes arrive; the final progress event is
     * always sent.
     */
    private static final int PROGRESS_INTERVAL = 200;
    /**
     * 3xx answers this download loop follows itself after HttpURLConnection's own redirect
     * handling. A further one ends as a failed attempt.
     */
    private static final int MAX_REDIRECTS = 5;

    private static final Object LOCK = new Object();
    /**
     * Insertion-ordered, so pauseAll, setWifiOnly and the package receiver go through tasks in the
     * order they were added.
     */
    private static final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Entries are never removed, so a task added again after cancelTask gets the same lock as the
     * old run that may still be ending.
     */
    private static final Map<String, Object> runLocks = new HashMap<>();
    /**
     * Copy-on-write lists let a listener add or remove itself while dispatch is iterating.
     */
    private static final List<DownloadListener> downloadListeners = new CopyOnWriteArrayList<>();
    private static final List<TaskListener> taskListeners = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static DownloadConfig config;
    private static Context context;
    private static ExecutorService executor;
    /**
     * Volatile because setWifiOnly writes it outside LOCK while workers read it in checkAllowed.
     */
    private static volatile boolean wifiOnly;
    /**
     * The context the package receiver is registered with; init registers again only for a
     * different context.
     */
    private static Context receiverContext;

    private AppLoader() {
    }

    /** One task and its progress; every field is guarded by LOCK. */
    private static class Job {
        final String key;
        DownloadTask task;
        AppInfo appInfo;
        boolean byRequest;
        int state = STATE_IDLE;
        long soFar;
        /**
         * -1 while the size is unknown, i.e. before a connection or when the server sends no
         * length.
         */
        long total = -1;
        /**
         * Raised by startTask and halt; a worker holding an older number has been superseded and
         * must not change state or send events.
         */
        int generation;
        /**
         * Set only by cancelTask, telling a superseded worker to delete the partial file it may
         * still have written.
         */
        boolean cancelled;
        /**
         * Only picks onResume/onTaskResumed over onStart/onTaskStarted; the download itself
         * resumes from any partial file.
         */
        boolean resumed;
        Future<?> future;
        /** Shared by every Job of one URL, so a cancelled run ends before a new one starts. */
        final Object runLock;

        /**
         * Reads and writes runLocks, a plain HashMap, so it must run under LOCK as newJob does.
         */
        Job(String key) {
            this.key = key;
            Object lock = runLocks.get(key);
            if (lock == null) {
                lock = new Object();
                runLocks.put(key, lock);
            }
            this.runLock = lock;
        }

        DownloadRequest request() {
            return task.getRequest();
        }

        File target() {
            return new File(task.getFileInfo().getSaveDir(), task.getFileInfo().getFileName());
        }

        File temp() {
            return tempFile(task.getFileInfo());
        }

        boolean autoInstall() {
            // Either the request or the AppInfo asking for it is enough.
            return request().isAutoInstall() || (appInfo != null && appInfo.isAutoInstall());
        }

        String packageName() {
            // The request's package wins; the AppInfo's is used only when the request has none.
            if (!TextUtils.isEmpty(request().getPackageName())) {
                return request().getPackageName();
            }
            return appInfo != null ? appInfo.getPackageName() : null;
        }
    }

    /** A failed attempt: its error and whether another attempt may help. */
    private static class DownloadException extends Exception {
        /**
         * Together, type and code name the failure: 1 bad URL or 4xx, 2 storage, 3 server, 4
         * connection, 8 policy, 9 network rule.
         */
        final int type;
        final int code;
        final boolean retryable;

        DownloadException(int type, int code, String message, boolean retryable) {
            super(message);
            this.type = type;
            this.code = code;
            this.retryable = retryable;
        }
    }

    public static void init(DownloadConfig downloadConfig) {
        synchronized (LOCK) {
            config = downloadConfig;
            context = downloadConfig.getContext();
            wifiOnly = downloadConfig.isWifiOnly();
            // The pool is created once, so a later init with a different max task count keeps the
            // first size.
            if (executor == null) {
                executor = Executors.newFixedThreadPool(downloadConfig.getMaxTaskCount());
            }
            if (receiverContext != context) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addDataScheme("package");
                // From API 33 a dynamic receiver must state whether it is exported; these package
                // broadcasts come from the system.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(packageReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(packageReceiver, filter);
                }
                receiverContext = context;
            }
        }
        Logger.d(TAG, "init maxTask=" + downloadConfig.getMaxTaskCount() + ", retry="
                + downloadConfig.getRetryCount() + ", wifiOnly=" + wifiOnly);
    }

    /**
     * Switching Wi-Fi only on while not on Wi-Fi stops the waiting and running tasks; they can be
     * started again later.
     */
    public static void setWifiOnly(boolean onlyWifi) {
        wifiOnly = onlyWifi;
        // Nothing is stopped when turning Wi-Fi only off, before init, or while on Wi-Fi.
        if (!onlyWifi || context == null || isWifi()) {
            return;
        }
        List<Job> stopped = new ArrayList<>();
        synchronized (LOCK) {
            for (Job job : jobs.values()) {
                if (job.state == STATE_WAITING || job.state == STATE_DOWNLOADING) {
                    halt(job, STATE_PAUSED);
                    stopped.add(job);
                }
            }
        }
        // Events are posted after leaving LOCK; each stopped task hears onStop or onTaskStopped
        // rather than a pause.
        for (final Job job : stopped) {
            post(job, new Event() {
                @Override
                public void task(TaskListener l, DownloadRequest r) {
                    l.onTaskStopped(r);
                }

                @Override
                public void app(DownloadListener l, AppInfo a) {
                    l.onStop(a);
                }
            });
        }
    }

    /** The folder finished APKs go to; partial files are in its "cache" folder. */
    public static String getDownloadDir() {
        if (context == null) {
            return null;
        }
        File base = context.getExternalFilesDir(null);
        // The external files folder can be unavailable, in which case the app's internal files
        // folder is used.
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "download").getAbsolutePath();
    }

    /** The loader keeps everything it stores in its download folder. */
    public static String getStoragePath() {
        return getDownloadDir();
    }

    public static void addListener(DownloadListener listener) {
        if (listener != null && !downloadListeners.contains(listener)) {
            downloadListeners.add(listener);
        }
    }

    public static void removeListener(DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    public static void addListener(TaskListener listener) {
        if (listener != null && !taskListeners.contains(listener)) {
            taskListeners.add(listener);
        }
    }

    public static void removeListener(TaskListener listener) {
        taskListeners.remove(listener);
    }

    /** Adds the app's task, or takes the new package and install choice into the one there. */
    public static void addTask(AppInfo appInfo) {
        // The AppInfo's id doubles as the task's URL and key.
        if (appInfo == null || TextUtils.isEmpty(appInfo.getAppId()) || !initialised()) {
            return;
        }
        Job job;
        boolean added;
        synchronized (LOCK) {
            job = jobs.get(appInfo.getAppId());
            added = job == null;
            if (added) {
                job = newJob(new DownloadRequest(appInfo.getAppId()));
            }
            job.appInfo = appInfo;
        }
        // A new AppInfo task sends no event, and an existing one sends onUpdate to
        // DownloadListeners only.
        post(job, added ? null : new Event() {
            @Override
            public void app(DownloadListener l, AppInfo a) {
                l.onUpdate(a);
            }
        });
    }

    /** Adds the request's task, or puts this request in place of the one there. */
    public static void addTask(DownloadRequest request) {
        if (request == null || TextUtils.isEmpty(request.getUrl()) || !initialised()) {
            return;
        }
        Job job;
        boolean added;
        synchronized (LOCK) {
            job = jobs.get(request.getUrl());
            // Also counts as added when the task so far came only from an AppInfo, so
            // TaskListeners hear onTaskAdded the first time the task is theirs.
            added = job == null || !job.byRequest;
            if (job == null) {
                job = newJob(request);
            } else {
                // Keeps the old FileInfo, so the new request continues the same partial and target
                // files.
                job.task = new DownloadTask(request, job.task.getFileInfo());
            }
            job.byRequest = true;
        }
        if (added) {
            post(job, new Event() {
                @Override
                public void task(TaskListener l, DownloadRequest r) {
                    l.onTaskAdded(r);
                }
            });
        }
    }

    /**
     * Takes up what an earlier run left on disk for an added task that is not running: a finished
     * file makes it finished, a partial one paused at that size.
     */
    public static void load(String appId) {
        synchronized (LOCK) {
            Job job = jobs.get(appId);
            // A queued or running task is left alone, since its worker owns the files and
            // counters.
            if (job == null || job.state == STATE_WAITING || job.state == STATE_DOWNLOADING) {
                return;
            }
            File target = job.target();
            File temp = job.temp();
            if (target.isFile()) {
                job.state = STATE_FINISHED;
                // For example, a 5,000,000-byte target sets soFar and total to 5,000,000.
                job.soFar = job.total = target.length();
            } else if (temp.isFile()) {
                job.state = STATE_PAUSED;
                // total stays as it was (-1 for a new task) until a connection reports the size.
                job.soFar = temp.length();
            }
        }
    }

    public static void start(String appId) {
        startTask(appId);
    }

    /**
     * Queues the task (resuming a partial file). A task whose file is complete is not downloaded
     * again: it reports completed again and installs when asked to.
     */
    public static void startTask(String url) {
        if (!initialised()) {
            return;
        }
        final Job job;
        synchronized (LOCK) {
            job = jobs.get(url);
            if (job == null || job.state == STATE_WAITING || job.state == STATE_DOWNLOADING) {
                return;
            }
            // A task that is finished or installed but whose file is gone is downloaded again.
            if ((job.state == STATE_FINISHED || job.state == STATE_INSTALLED) && job.target().isFile()) {
                postCompleted(job);
                return;
            }
            job.resumed = job.state == STATE_PAUSED;
            job.state = STATE_WAITING;
            job.cancelled = false;
            // The worker receives this number; any later halt or start makes it stale.
            final int generation = ++job.generation;
            // Told before the worker can tell that it started.
            post(job, new Event() {
                @Override
                public void task(TaskListener l, DownloadRequest r) {
                    l.onTaskWaiting(r);
                }

                @Override
                public void app(DownloadListener l, AppInfo a) {
                    l.onWait(a);
                }
            });
            // Submitted under LOCK so the future is stored before any halt can look for it to
            // cancel it.
            job.future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    runJob(job, generation);
                }
            });
        }
    }

    public static DownloadTask getTask(DownloadRequest request) {
        if (request == null) {
            return null;
        }
        synchronized (LOCK) {
            Job job = jobs.get(request.getUrl());
            return job != null ? job.task : null;
        }
    }

    /**
     * The task's STATE_* value. For a URL the loader holds no task of, what is on disk tells:
     * finished for a complete file, paused for a partial one, else idle.
     */
    public static int getTaskState(String url) {
        synchronized (LOCK) {
            Job job = jobs.get(url);
            if (job != null) {
                return job.state;
            }
        }
        // For an unknown URL, the files are looked up at the names fileInfo builds for it.
        if (TextUtils.isEmpty(url) || context == null) {
            return STATE_IDLE;
        }
        FileInfo info = fileInfo(url);
        if (new File(info.getSaveDir(), info.getFileName()).isFile()) {
            return STATE_FINISHED;
        }
        return tempFile(info).isFile() ? STATE_PAUSED : STATE_IDLE;
    }

    /** Pauses a waiting or running task; its partial file is kept for resuming. */
    public static void pauseTask(String url) {
        Job job;
        synchronized (LOCK) {
            job = jobs.get(url);
            if (job == null || (job.state != STATE_WAITING && job.state != STATE_DOWNLOADING)) {
                return;
            }
            // The partial file stays, and the next startTask resumes with resumed set.
            halt(job, STATE_PAUSED);
        }
        postPaused(job);
    }

    public static void pauseAll() {
        List<Job> paused = new ArrayList<>();
        synchronized (LOCK) {
            for (Job job : jobs.values()) {
                if (job.state == STATE_WAITING || job.state == STATE_DOWNLOADING) {
                    halt(job, STATE_PAUSED);
                    paused.add(job);
                }
            }
        }
        for (Job job : paused) {
            postPaused(job);
        }
    }

    /** Stops and removes the task and deletes its partial file; a finished file stays. */
    public static void cancelTask(String url) {
        if (TextUtils.isEmpty(url) || context == null) {
            return;
        }
        Job job;
        synchronized (LOCK) {
            // Removed from the map first, so other calls no longer see the task, and moved to
            // idle.
            job = jobs.remove(url);
            if (job != null) {
                halt(job, STATE_IDLE);
                job.cancelled = true;
            }
        }
        // With no task, the partial file at the URL's usual name is still deleted.
        File temp = job != null ? job.temp() : tempFile(fileInfo(url));
        if (temp.exists() && !temp.delete()) {
            Logger.e(TAG, "cancelTask could not delete " + temp);
        }
        if (job == null) {
            return;
        }
        post(job, new Event() {
            @Override
            public void task(TaskListener l, DownloadRequest r) {
                l.onTaskCanceled(r);
                l.onTaskRemoved(r);
            }

            @Override
            public void app(DownloadListener l, AppInfo a) {
                l.onCancel(a);
                l.onDelete(a);
            }
        });
    }

    /** Opens the installer for the task's finished file. */
    public static void installTask(String url) {
        final Job job;
        synchronized (LOCK) {
            job = jobs.get(url);
        }
        if (job != null) {
            // Posted because install starts an activity and dispatches to listeners, which runs on
            // the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    install(job);
                }
            });
        }
    }

    private static boolean initialised() {
        if (config == null) {
            Logger.e(TAG, "AppLoader.init has not been called");
            return false;
        }
        return true;
    }

    private static Job newJob(DownloadRequest request) {
        Job job = new Job(request.getUrl());
        job.task = new DownloadTask(request, fileInfo(request.getUrl()));
        jobs.put(job.key, job);
        return job;
    }

    /** Ends the task's current run: its worker sees the new generation and stops. */
    private static void halt(Job job, int state) {
        // For example, a run started with generation 1 becomes stale when this sets 2. At its next
        // chunk it returns false, and runJob then leaves without events.
        job.generation++;
        job.state = state;
        if (job.future != null) {
            // cancel(false) keeps a queued run from starting without interrupting one that is
            // already running; that one stops at its next generation check.
            job.future.cancel(false);
            job.future = null;
        }
    }

    private static FileInfo fileInfo(String url) {
        // Named from HashUtil.digest of the URL with ".apk", in the download folder; load and
        // getTaskState find earlier files through these names.
        return new FileInfo(getDownloadDir(), HashUtil.digest(url) + ".apk");
    }

    private static File tempFile(FileInfo info) {
        return new File(new File(info.getSaveDir(), "cache"), info.getFileName() + ".tmp");
    }


    private static boolean isCurrent(Job job, int generation) {
        synchronized (LOCK) {
            return job.generation == generation;
        }
    }

    // ===== 下载 =====

    private static void runJob(final Job job, final int generation) {
        // Holding the URL's lock means a new run waits until a superseded run of the same URL has
        // left, so two workers never write one partial file.
        synchronized (job.runLock) {
            final boolean resumed;
            synchronized (LOCK) {
                // A run halted while still queued, or one whose future was cancelled too late to
                // keep it from starting, quits here without any event.
                if (job.generation != generation || job.state != STATE_WAITING) {
                    return;
                }
                job.state = STATE_DOWNLOADING;
                resumed = job.resumed;
            }
            post(job, new Event() {
                @Override
                public void task(TaskListener l, DownloadRequest r) {
                    if (resumed) {
                        l.onTaskResumed(r);
                    } else {
                        l.onTaskStarted(r);
                    }
                }

                @Override
                public void app(DownloadListener l, AppInfo a) {
                    if (resumed) {
                        l.onResume(a);
                    } else {
                        l.onStart(a);
                    }
                }
            });
            DownloadException error = null;
            boolean finished = false;
            try {
                checkAllowed();
                // For example, with 2 retries the attempts are 0, 1 and 2; a retryable failure on
                // attempt 2 is final.
                int retries = config.getRetryCount();
                for (int attempt = 0; ; attempt++) {
                    try {
                        finished = download(job, generation);
                        break;
                    } catch (DownloadException e) {
                        if (!e.retryable || attempt >= retries || !isCurrent(job, generation)) {
                            throw e;
                        }
                        Logger.d(TAG, "retry " + (attempt + 1) + " " + job.key + ": " + e.getMessage());
                        post(job, new Event() {
                            @Override
                            public void task(TaskListener l, DownloadRequest r) {
                                l.onTaskRetry(r);
                            }
                        });
                        // Waits a second before the next attempt. An interrupt lands in the outer
                        // catch, which leaves neither finished nor error set, so no event is sent.
                        Thread.sleep(1000);
                        if (!isCurrent(job, generation)) {
                            break;
                        }
                        // The rules are checked again before each retry; a failure here is not
                        // retryable and ends the run.
                        checkAllowed();
                    }
                }
            } catch (DownloadException e) {
                error = e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean current;
            boolean cancelled;
            synchronized (LOCK) {
                current = job.generation == generation;
                cancelled = job.cancelled;
                // Only the current run may set the state; a superseded one leaves what halt set.
                if (current) {
                    if (finished) {
                        job.state = STATE_FINISHED;
                    } else if (error != null) {
                        job.state = STATE_FAILED;
                    }
                }
            }
            if (!current) {
                if (cancelled) {
                    // Deleted again here because the worker may have written the partial file
                    // after cancelTask's delete.
                    job.temp().delete();
                }
                return;
            }
            if (finished) {
                Logger.d(TAG, "finished " + job.key + " -> " + job.target());
                postCompleted(job);
            } else if (error != null) {
                Logger.e(TAG, "failed " + job.key + ": " + error.type + "_" + error.code + " " + error.getMessage());
                final TaskError taskError = new TaskError(error.type, error.code, error.getMessage());
                final FailReason reason = new FailReason(error.type, error.code, error.getMessage());
                post(job, new Event() {
                    @Override
                    public void task(TaskListener l, DownloadRequest r) {
                        l.onTaskError(r, taskError);
                    }

                    @Override
                    public void app(DownloadListener l, AppInfo a) {
                        l.onFailed(a, reason);
                    }
                });
            }
        }
    }

    /** The policy and network checks made before each attempt. */
    private static void checkAllowed() throws DownloadException {
        if (!config.isPolicyAccepted()) {
            throw new DownloadException(8, 81, "policy not accepted", false);
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the download is allowed.
        if (cm == null) {
            return;
        }
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                throw new DownloadException(9, 91, "no network", false);
            }
            if (wifiOnly && info.getType() != ConnectivityManager.TYPE_WIFI) {
                throw new DownloadException(9, 92, "wifi only", false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                    throw new DownloadException(4, 43, "network needs sign-in", false);
                }
            }
        } catch (SecurityException e) {
            Logger.e(TAG, "network state not readable: " + e.getMessage());
        }
    }

    private static boolean isWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (SecurityException e) {
            // Treated as Wi-Fi so setWifiOnly stops nothing when the network state cannot be read.
            return true;
        }
    }

    /**
     * One attempt. Returns true when the file is complete, false when the run was paused or
     * cancelled meanwhile.
     */
    private static boolean download(Job job, int generation) throws DownloadException {
        File target = job.target();
        File temp = job.temp();
        File cacheDir = temp.getParentFile();
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new DownloadException(2, 23, "cannot create " + cacheDir, false);
        }
        // The length of the partial file is the resume offset, whatever state the task was in
        // before.
        long start = temp.isFile() ? temp.length() : 0;
        HttpURLConnection conn = null;
        try {
            String address = job.key;
            int code;
            int redirects = 0;
            while (true) {
                conn = open(address, start);
                code = conn.getResponseCode();
                // HttpURLConnection does not follow every redirect itself, e.g. not between http
                // and https, so those come back here and are followed by hand, resolving relative
                // Locations against the current address.
                if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null
                        && redirects++ < MAX_REDIRECTS) {
                    address = new URL(new URL(address), conn.getHeaderField("Location")).toString();
                    conn.disconnect();
                    continue;
                }
                // Answered by deleting the partial file and asking again without a Range.
                if (code == 416 && start > 0) {
                    // The kept part doesn't fit the file on the server any more: start over.
                    conn.disconnect();
                    temp.delete();
                    start = 0;
                    continue;
                }
                break;
            }
            if (code >= 400 && code < 500) {
                throw new DownloadException(1, 12, "HTTP " + code, false);
            }
            if (code >= 500) {
                throw new DownloadException(3, 31, "HTTP " + code, true);
            }
            // Answers left here, such as 304 or an extra redirect, fail without retry.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException(3, 32, "HTTP " + code, false);
            }
            // A 200 to a Range request means the server sent the whole file, so writing starts
            // from zero and overwrites the partial file.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL && start > 0;
            if (!append) {
                start = 0;
            }
            long length = conn.getContentLengthLong();
            // For example, 4,000 bytes kept and a 206 with length 6,000 gives total 10,000; no
            // length gives -1.
            long total = length >= 0 ? start + length : -1;
            synchronized (LOCK) {
                if (job.generation != generation) {
                    return false;
                }
                job.soFar = start;
                job.total = total;
            }
            post(job, new Event() {
                @Override
                public void task(TaskListener l, DownloadRequest r) {
                    l.onTaskConnected(r);
                }
            });
            // Only the bytes still to come must fit; an unknown length skips the check.
            if (length > 0 && cacheDir.getUsableSpace() < length) {
                throw new DownloadException(2, 22, "not enough space", false);
            }
            return transfer(job, generation, conn, temp, target, start, total, append);
        } catch (java.net.MalformedURLException | IllegalArgumentException e) {
            throw new DownloadException(1, 11, String.valueOf(e.getMessage()), false);
        } catch (IOException e) {
            throw new DownloadException(4, 41, String.valueOf(e.getMessage()), true);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String address, long start) throws IOException {
        URL url = new URL(address);
        String protocol = url.getProtocol();
        // Other schemes are rejected as a malformed URL, which ends the task without retry.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new java.net.MalformedURLException("not http: " + address);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(config.getTimeout());
        conn.setReadTimeout(config.getTimeout());
        conn.setInstanceFollowRedirects(true);
        // Asks for the raw bytes, so the Range offset and content length count the same bytes that
        // are written to the file.
        conn.setRequestProperty("Accept-Encoding", "identity");
        if (start > 0) {
            conn.setRequestProperty("Range", "bytes=" + start + "-");
        }
        return conn;
    }

    private static boolean transfer(final Job job, int generation, HttpURLConnection conn, File temp,
                                    File target, long start, long total, boolean append)
            throws DownloadException {
        long soFar = start;
        // Starting at 0 means the first chunk always sends a progress event.
        long lastPost = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            try {
                in = conn.getInputStream();
            } catch (IOException e) {
                throw new DownloadException(4, 41, String.valueOf(e.getMessage()), true);
            }
            try {
                out = new FileOutputStream(temp, append);
            } catch (IOException e) {
                throw new DownloadException(2, 23, String.valueOf(e.getMessage()), false);
            }
            byte[] buffer = new byte[8192];
            while (true) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    throw new DownloadException(4, 42, String.valueOf(e.getMessage()), true);
                }
                if (n < 0) {
                    break;
                }
                try {
                    out.write(buffer, 0, n);
                } catch (IOException e) {
                    String msg = String.valueOf(e.getMessage());
                    // A message containing ENOSPC is reported as no space (22), any other write
                    // failure as code 23.
                    throw new DownloadException(2, msg.contains("ENOSPC") ? 22 : 23, msg, false);
                }
                soFar += n;
                synchronized (LOCK) {
                    // The generation is checked after each chunk is written, so a paused or
                    // cancelled run may write one more chunk first.
                    if (job.generation != generation) {
                        return false;
                    }
                    job.soFar = soFar;
                }
                long now = System.currentTimeMillis();
                if (now - lastPost >= PROGRESS_INTERVAL) {
                    lastPost = now;
                    postProgress(job, soFar, total);
                }
            }
        } finally {
            close(in);
            close(out);
        }
        // A short body is retryable, and the next attempt resumes from what was written.
        if (total >= 0 && soFar != total) {
            throw new DownloadException(4, 42, "got " + soFar + " of " + total + " bytes", true);
        }
        synchronized (LOCK) {
            // Checked under LOCK so a pause or cancel cannot come between this check and the
            // rename.
            if (job.generation != generation) {
                return false;
            }
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new DownloadException(2, 23, "cannot move to " + target, false);
            }
            job.soFar = soFar;
            job.total = soFar;
        }
        postProgress(job, soFar, soFar);
        return true;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ===== 安装 =====

    /** Opens the system installer on the task's file (main thread). */
    private static void install(final Job job) {
        File file = job.target();
        String error = null;
        if (!file.isFile()) {
            error = "安装包不存在";
        } else {
            try {
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, APK_MIME);
                // The new-task flag lets the install start from a non-Activity context, and the
                // read grant lets the installer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
        }
        final String msg = error;
        if (msg != null) {
            Logger.e(TAG, "install failed " + file + ": " + msg);
        }
        // Dispatched directly, since install always runs on the main thread.
        dispatch(job, new Event() {
            @Override
            public void task(TaskListener l, DownloadRequest r) {
                if (msg == null) {
                    l.onInstallStarted(r);
                } else {
                    l.onInstallFailed(r);
                }
            }

            @Override
            public void app(DownloadListener l, AppInfo a) {
                if (msg == null) {
                    l.onInstallStart(a);
                } else {
                    l.onError(a, msg);
                }
            }
        });
    }

    /** Marks tasks installed or uninstalled when their package comes or goes. */
    private static final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Uri data = intent.getData();
            // For these broadcasts, the data URI's scheme-specific part is the package name.
            String pkg = data != null ? data.getSchemeSpecificPart() : null;
            if (TextUtils.isEmpty(pkg)) {
                return;
            }
            boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
            // A removal that is part of an update is ignored, so the task keeps its installed
            // state.
            if (!added && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            List<Job> changed = new ArrayList<>();
            synchronized (LOCK) {
                for (Job job : jobs.values()) {
                    if (!pkg.equals(job.packageName())) {
                        continue;
                    }
                    if (added && job.state == STATE_FINISHED) {
                        job.state = STATE_INSTALLED;
                        changed.add(job);
                    } else if (!added && job.state == STATE_INSTALLED) {
                        // After an uninstall, a task goes back to finished while its file is still
                        // there, otherwise to idle.
                        job.state = job.target().isFile() ? STATE_FINISHED : STATE_IDLE;
                        changed.add(job);
                    }
                }
            }
            for (Job job : changed) {
                dispatch(job, added ? new Event() {
                    @Override
                    public void task(TaskListener l, DownloadRequest r) {
                        l.onInstalled(r);
                    }

                    @Override
                    public void app(DownloadListener l, AppInfo a) {
                        l.onInstalled(a);
                    }
                } : new Event() {
                    @Override
                    public void app(DownloadListener l, AppInfo a) {
                        l.onUninstalled(a);
                    }
                });
            }
        }
    };

    // ===== 回调 =====

    /** One event, told to both kinds of listener. */
    private abstract static class Event {
        /**
         * Both methods do nothing by default, so an event can be meant for only one kind of
         * listener.
         */
        public void task(TaskListener l, DownloadRequest r) {
        }

        public void app(DownloadListener l, AppInfo a) {
        }
    }

    private static void post(final Job job, final Event event) {
        // A null event sends nothing, which addTask relies on for newly added AppInfo tasks.
        if (event == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(job, event);
            }
        });
    }

    private static void dispatch(Job job, Event event) {
        DownloadRequest request;
        AppInfo appInfo;
        boolean byRequest;
        // The task's fields are copied under LOCK and listeners are called outside it, so a
        // listener may call back into the loader.
        synchronized (LOCK) {
            request = job.request();
            appInfo = job.appInfo;
            byRequest = job.byRequest;
        }
        // A task can have both kinds of listener, and each kind hears the event only if the task
        // was added in its form.
        if (byRequest) {
            for (TaskListener l : taskListeners) {
                event.task(l, request);
            }
        }
        if (appInfo != null) {
            for (DownloadListener l : downloadListeners) {
                event.app(l, appInfo);
            }
        }
    }

    private static void postProgress(Job job, final long soFar, final long total) {
        post(job, new Event() {
            @Override
            public void task(TaskListener l, DownloadRequest r) {
                l.onTaskProgress(r, soFar, total);
            }

            @Override
            public void app(DownloadListener l, AppInfo a) {
                l.onProgress(a, total, soFar);
            }
        });
    }

    private static void postPaused(Job job) {
        post(job, new Event() {
            @Override
            public void task(TaskListener l, DownloadRequest r) {
                l.onTaskPaused(r);
            }

            @Override
            public void app(DownloadListener l, AppInfo a) {
                l.onPause(a);
            }
        });
    }

    /** Tells that the task's file is complete, then installs it when the task asks for that. */
    private static void postCompleted(final Job job) {
        // The path is read on the calling thread; install reads the target again when it runs.
        final String path = job.target().getAbsolutePath();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(job, new Event() {
                    @Override
                    public void task(TaskListener l, DownloadRequest r) {
                        l.onTaskCompleted(r, path);
                    }

                    @Override
                    public void app(DownloadListener l, AppInfo a) {
                        l.onDownloaded(a);
                    }
                });
                boolean autoInstall;
                synchronized (LOCK) {
                    // Read when the post runs, so an AppInfo or request added since then still
                    // counts.
                    autoInstall = job.autoInstall();
                }
                if (autoInstall) {
                    install(job);
                }
            }
        });
    }
}
