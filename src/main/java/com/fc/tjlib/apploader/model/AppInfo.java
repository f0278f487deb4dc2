/*
 * Identifies one app download by its URL id, with a package name and an auto-install flag that
 * callers may set after creating it.
 */
package com.fc.tjlib.apploader.model;

/**
 * An app to download by its id, which is the APK's download URL. When autoInstall is set,
 * AppLoader opens the installer as soon as the file is complete.
 */
public class AppInfo {
    /**
     * Final and required at construction. packageName stays null and autoInstall stays false until
     * they are set.
     */
    private final String appId;
    private String packageName;
    private boolean autoInstall;

    public AppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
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
