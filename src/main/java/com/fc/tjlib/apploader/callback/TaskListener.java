/*
 * Callback contract for downloads added as DownloadRequest objects, covering a task from queueing
 * through transfer to installation. Each event hands back the same request the task was added
 * with, so implementers can match events to their own requests by the object or by its URL. Errors
 * arrive with a TaskError whose type and code follow the table in that class.
 */
package com.fc.tjlib.apploader.callback;

import com.fc.tjlib.apploader.entity.DownloadRequest;

/**
 * Events of tasks added as a DownloadRequest, called on the main thread.
 */
public interface TaskListener {
    void onTaskAdded(DownloadRequest request);

    void onTaskWaiting(DownloadRequest request);

    void onTaskStarted(DownloadRequest request);

    void onTaskConnected(DownloadRequest request);

    void onTaskProgress(DownloadRequest request, long progress, long total);

    void onTaskPaused(DownloadRequest request);

    void onTaskResumed(DownloadRequest request);

    /** Paused by the loader itself: Wi-Fi only was switched on while off Wi-Fi. */
    void onTaskStopped(DownloadRequest request);

    void onTaskRetry(DownloadRequest request);

    /** path is the finished file. */
    void onTaskCompleted(DownloadRequest request, String path);

    void onTaskError(DownloadRequest request, TaskError errorInfo);

    void onTaskCanceled(DownloadRequest request);

    void onTaskRemoved(DownloadRequest request);

    void onInstallStarted(DownloadRequest request);

    void onInstallFailed(DownloadRequest request);

    void onInstalled(DownloadRequest request);
}
