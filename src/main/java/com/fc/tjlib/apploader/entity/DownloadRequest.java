/*
 * Describes one download by its URL, with an optional package name and an auto-install flag that
 * can be set after construction.
 */
package com.fc.tjlib.apploader.entity;

/**
 * One APK to download, keyed by its URL. When autoInstall is set, AppLoader opens the installer
 * as soon as the file is complete.
 */
public class DownloadRequest {
    /**
     * Final because it identifies the task. The package name stays null until setPackageName is
     * called.
     */
    private final String url;
    private String packageName;
    private boolean autoInstall;

    public DownloadRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }
}
