/*
 * Fluent builder: each setter returns the same builder so calls can be chained, and build turns
 * the current values into an immutable DownloadConfig.
 */
package com.fc.tjlib.apploader.config.download;

import android.content.Context;

/**
 * Builds the settings AppLoader.init takes: how many downloads run at once, how many times a
 * failed download is tried again, the connect and read timeout in milliseconds, whether the user
 * accepted the privacy policy (no download runs before that) and whether downloads need Wi-Fi.
 */
public class DownloadConfigBuilder {
    private final Context context;
    /**
     * Defaults when no setter is called: two tasks at once, one retry, a 10,000 ms timeout, policy
     * accepted and any network allowed.
     */
    private int maxTaskCount = 2;
    private int retryCount = 1;
    private int timeout = 10 * 1000;
    private boolean policyAccepted = true;
    private boolean wifiOnly = false;

    public DownloadConfigBuilder(Context context) {
        // Keeps the application context when there is one, so a config built from an Activity does
        // not keep that Activity alive. Otherwise the given context is kept.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public DownloadConfigBuilder setMaxTaskCount(int maxTaskCount) {
        // Clamped, so zero or a negative value becomes 1; for example, setMaxTaskCount(0) stores
        // 1.
        this.maxTaskCount = Math.max(1, maxTaskCount);
        return this;
    }

    public DownloadConfigBuilder setRetryCount(int retryCount) {
        // Negative values become 0, which means no retry.
        this.retryCount = Math.max(0, retryCount);
        return this;
    }

    public DownloadConfigBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public DownloadConfigBuilder setPolicyAccepted(boolean policyAccepted) {
        this.policyAccepted = policyAccepted;
        return this;
    }

    public DownloadConfigBuilder setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public DownloadConfig build() {
        return new DownloadConfig(context, maxTaskCount, retryCount, timeout, policyAccepted, wifiOnly);
    }
}
