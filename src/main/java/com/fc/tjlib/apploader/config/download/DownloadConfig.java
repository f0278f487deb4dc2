/*
 * Immutable holder of the loader's download settings: context, concurrency limit, retry count,
 * timeout, privacy-policy flag and Wi-Fi-only flag.
 */
package com.fc.tjlib.apploader.config.download;

import android.content.Context;

/**
 * The settings made by DownloadConfigBuilder; read by AppLoader.
 */
public class DownloadConfig {
    private final Context context;
    private final int maxTaskCount;
    private final int retryCount;
    /**
     * In milliseconds, and used for both connecting and reading, as the builder documents.
     */
    private final int timeout;
    private final boolean policyAccepted;
    private final boolean wifiOnly;

    /**
     * Package-private, so only DownloadConfigBuilder creates instances. By then maxTaskCount has
     * already been raised to at least 1 and retryCount to at least 0.
     */
    DownloadConfig(Context context, int maxTaskCount, int retryCount, int timeout,
                   boolean policyAccepted, boolean wifiOnly) {
        this.context = context;
        this.maxTaskCount = maxTaskCount;
        this.retryCount = retryCount;
        this.timeout = timeout;
        this.policyAccepted = policyAccepted;
        this.wifiOnly = wifiOnly;
    }

    public Context getContext() {
        return context;
    }

    public int getMaxTaskCount() {
        return maxTaskCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isPolicyAccepted() {
        return policyAccepted;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }
}
