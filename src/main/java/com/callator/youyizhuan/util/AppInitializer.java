/*
 * Sets up the app's shared services at startup. init stores the Application in AppContextHolder
 * first, because every later step reads its context from there. It then optionally configures
 * logging, starts the event dispatcher, the HTTP client, the resource cache and the downloader,
 * then crash reporting, and ends by pre-initializing Umeng analytics. Both preInitUmeng and
 * initUmeng resolve the analytics key and channel the same way and write them into AppState. Only
 * preInitUmeng runs inside init; initUmeng does the full setup and is public but not called here.
 */
package com.callator.youyizhuan.util;

import android.app.Application;
import android.text.TextUtils;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.apploader.config.download.DownloadConfigBuilder;
import com.fc.tjlib.base.AppContextHolder;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.config.FeatureFlags;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import lib.channel.reader.core.ChannelReader;
import lib.common.core.event.EventDispatcher;
import app.http.HttpClient;
import app.http.HttpConfigBuilder;
import lib.common.kit.loader.ResourceCache;
import lib.common.kit.loader.config.cache.CacheConfigBuilder;
import app.log.LogConfig;
import app.log.Logger;
import lib.common.core.util.StringUtil;
import app.util.PrefsUtil;

public class AppInitializer {

    /**
     * The resource cache and the downloader each receive the value of AppState.policyAccepted as
     * it stands when this runs.
     */
    private static void initAppLoader() {
        CacheConfigBuilder cacheConfigBuilder = new CacheConfigBuilder(AppContextHolder.getContext());
        cacheConfigBuilder.setPolicyAccepted(AppState.policyAccepted);
        ResourceCache.init(cacheConfigBuilder.build());

        final DownloadConfigBuilder builder = new DownloadConfigBuilder(AppContextHolder.getContext());
        // Allows at most two concurrent downloads, one retry, and a timeout of 10 * 1000 = 10000
        // ms.
        builder.setMaxTaskCount(2);
        builder.setRetryCount(1);
        builder.setTimeout(10 * 1000);
        builder.setPolicyAccepted(AppState.policyAccepted);
        // The preference says whether downloads may use non-Wi-Fi networks and defaults to true,
        // so wifiOnly is false by default; storing false under nonWifiDown makes the downloader
        // Wi-Fi only.
        boolean nonWifiAllowed = PrefsUtil.getInstance().getBoolean("nonWifiDown", true);
        builder.setWifiOnly(!nonWifiAllowed);
        AppLoader.init(builder.build());
    }

    private static void initHttpConfig() {
        AppText.baseUrl = System.getProperty("yyz.api.base", "https://api.youyizhuan.cn");
        HttpConfigBuilder httpConfigBuilder = new HttpConfigBuilder(AppContextHolder.getContext());
        httpConfigBuilder.setLoginUrl(AppText.baseUrl + "/android/login");
        httpConfigBuilder.setMode(HttpConfigBuilder.MODE_RELEASE);
        HttpClient.init(httpConfigBuilder.build());
    }

    public static void init(Application app) {
        // Must come first, since every later step gets its context from AppContextHolder.
        AppContextHolder.init(app);

        //初始化日志组件
        if (FeatureFlags.isLogEnabled()) {
            LogConfig config = Logger.getConfig();
            config.setTag("yyz");
            config.setLogEnabled(true);
            config.setConsoleEnabled(true);
            config.setFileEnabled(false);
            config.setLevel(LogConfig.LEVEL_VERBOSE);
        }

        EventDispatcher.init();

        initHttpConfig();
        initAppLoader();
        // The false argument turns off the crash reporter's debug mode.
        CrashReport.initCrashReport(app, "YOUR_BUGLY_APP_ID", false);
        preInitUmeng();
    }

    public static void initUmeng() {
        AppState.umengAppKey = StringUtil.getMetaData("UMENG_APPKEY");

        // The channel comes from ChannelReader when the feature flag is on, otherwise from the
        // UMENG_CHANNEL manifest meta-data.
        if (FeatureFlags.isApkChannelEnabled()) {
            AppState.channel = ChannelReader.getChannel(AppContextHolder.getContext());
        } else {
            AppState.channel = StringUtil.getMetaData("UMENG_CHANNEL");
        }

        // Any channel that is empty or lacks the "from" prefix falls back to "from1"; for example
        // "store7" becomes "from1", while "from27" is kept.
        if (TextUtils.isEmpty(AppState.channel)
                || !AppState.channel.startsWith("from")) {
            AppState.channel = "from1";
        }

        UMConfigure.init(AppContextHolder.getContext(),
                AppState.umengAppKey, AppState.channel,
                UMConfigure.DEVICE_TYPE_PHONE, null);
        //页面统计自动采集
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

    /**
     * Registers the key and channel with UMConfigure.preInit only; the channel rules are the same
     * as in initUmeng.
     */
    public static void preInitUmeng() {
        AppState.umengAppKey = StringUtil.getMetaData("UMENG_APPKEY");
        if (FeatureFlags.isApkChannelEnabled()) {
            AppState.channel = ChannelReader.getChannel(AppContextHolder.getContext());
        } else {
            AppState.channel = StringUtil.getMetaData("UMENG_CHANNEL");
        }
        if (TextUtils.isEmpty(AppState.channel)
                || !AppState.channel.startsWith("from")) {
            AppState.channel = "from1";
        }
        UMConfigure.preInit(AppContextHolder.getContext(), AppState.umengAppKey,
                AppState.channel);
    }
}
