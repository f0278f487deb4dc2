/*
 * Immutable pairing of a DownloadRequest with the FileInfo that says where its file is stored, so
 * a request and its destination travel together.
 */
package com.fc.tjlib.apploader.task;

import com.fc.tjlib.apploader.entity.DownloadRequest;
import com.fc.tjlib.apploader.entity.FileInfo;

/**
 * A task AppLoader holds: the request it was added with and where its file goes.
 */
public class DownloadTask {
    private final DownloadRequest request;
    private final FileInfo fileInfo;

    public DownloadTask(DownloadRequest request, FileInfo fileInfo) {
        this.request = request;
        this.fileInfo = fileInfo;
    }

    public DownloadRequest getRequest() {
        return request;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }
}
