/*
 * Static helpers used across the app. They list installed user apps with Base64 labels, show
 * dialogs that open a URL or retry a timed-out request, delete downloaded APKs and cached files,
 * and check the package name to pick the channel and the WeChat ids. They also send a background
 * GET whose body is only logged, and report ad-video watch counts with a salted digest sign. The
 * watch report reads a count and a server time from preferences, signs them with buildSign, and
 * subtracts the reported count when a JSON reply arrives. The package checks read the context from
 * AppContextHolder, so it must hold a context before they run.
 */
package com.callator.youyizhuan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.fc.tjlib.apploader.AppLoader;
import com.fc.tjlib.base.AppContextHolder;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.base.YYApplication;
import com.callator.youyizhuan.config.AppState;
import com.callator.youyizhuan.config.AppText;
import com.callator.youyizhuan.config.PreferenceKeys;
import com.callator.youyizhuan.ui.dialog.DialogController;
import com.callator.youyizhuan.ui.dialog.DialogListener;
import com.callator.youyizhuan.ui.toast.ToastManager;

import app.http.HttpClient;
import app.callback.JsonCallback;
import app.http.HttpError;
import app.http.HttpResponse;
import app.log.Logger;
import app.util.PrefsUtil;
import lib.common.core.util.HashUtil;
import lib.core.common.app.PackageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppUtils {
    /**
     * 获取所有用户安装app的标签
     */
    public static HashMap<String, String> getUserAppLabels(Context context) {
        HashMap<String, String> map = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        //获得所有应用程序包的信息,以一个PackageInfo对象的列表形式返回
        List<PackageInfo> list = pm.getInstalledPackages(0);
        // In effect a package is kept only when its FLAG_SYSTEM bit is clear; a system app is
        // never added, launchable or not.
        for (int i = 0; i < list.size(); i++) {
            PackageInfo pi = list.get(i);
            //是否启动程序，或者是用户安装的程序
            if (pm.getLaunchIntentForPackage(pi.applicationInfo.packageName) == null && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            //过滤掉系统应用
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String appLabel = "";
                String appName = pi.applicationInfo.loadLabel(pm).toString();
                if (!TextUtils.isEmpty(appName.trim())) {
                    try {
                        // Base64 output is plain ASCII, so reading it back as UTF-8 keeps every
                        // character.
                        byte[] encodeByte = Base64.encode(appName.trim().getBytes(), Base64.NO_WRAP);
                        appLabel = new String(encodeByte, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // A package with a blank label is still added, with an empty value.
                map.put(pi.applicationInfo.packageName, appLabel);
            }
        }
        // Keys are package names and values are the Base64 of the trimmed label, so the label "Ab"
        // maps to "QWI=".
        return map;
    }

    /**
     * 弹框提示用户可打开对应网页
     */
    public static void showOpenUrlDialog(final BaseActivity activity, final String url) {
        final DialogController dialog = new DialogController(activity);
        // The URL opens only when the user confirms; no other button starts anything.
        dialog.createDialog(1, new DialogListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        });
        dialog.showVersionBroken();
        dialog.show();
    }

    /**
     * 删除已经安装的APK安装包
     */
    public static void deleteApkFile(String apkName, String packageName, String filePath) {
        // Nothing happens unless the package is installed and the deleteApk preference is on. That
        // preference counts as on when it has never been stored.
        if (!TextUtils.isEmpty(packageName) && PackageUtil.isAppInstalled(packageName)) {
            if (!PrefsUtil.getInstance().getBoolean("deleteApk", true)) {
                // 未开启清理无用APK安装包
                return;
            }
            File file = new File(filePath);
            if (file.exists()) {
                // The size is taken before deletion. For example, 5,242,880 bytes gives "5.0".
                float size = file.length() / (1024f * 1024f);
                String sizeMb = String.format(Locale.getDefault(), "%.1f", size);
                file.delete();
                // When the activity state is 1, the message is shown as a toast. Otherwise it is
                // stored in AppState.extraInfo to show later.
                if (YYApplication.getInstance().getActivityState() == 1) {
                    if (TextUtils.isEmpty(apkName)) {
                        String msg = "已删除APK安装包，节省 " + sizeMb + " M空间";
                        ToastManager.getInstance().showToast(msg, Toast.LENGTH_SHORT);
                    } else {
                        String msg = "已删除《" + apkName + "》APK安装包，节省 " + sizeMb + " M空间";
                        ToastManager.getInstance().showToast(msg, Toast.LENGTH_SHORT);
                    }
                } else {
                    if (TextUtils.isEmpty(apkName)) {
                        AppState.extraInfo = "已删除APK安装包，节省 " + sizeMb + " M空间";
                    } else {
                        AppState.extraInfo = "已删除《" + apkName + "》APK安装包，节省 " + sizeMb + " M空间";
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the storage path is non-empty, even if nothing was deleted. Only plain
     * files are removed, first from the "cache" folder and then from the root. Subfolders and
     * their contents are kept.
     */
    public static boolean clearAppCache() {
        String exportPath = AppLoader.getStoragePath();
        if (!TextUtils.isEmpty(exportPath)) {
            // Only files directly inside cache are removed. listFiles gives null on an I/O error,
            // and that case is skipped.
            File cacheDir = new File(exportPath + "/cache");
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
            File exportDir = new File(exportPath);
            if (exportDir.exists() && exportDir.isDirectory()) {
                File[] files = exportDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 是否不是玩赚版本
     */
    public static boolean isNotPlayChannel() {
        // Any package name other than the play package counts as not play, including the main
        // build and any other build.
        String pkg = AppContextHolder.getContext().getPackageName();
        if (pkg.equals("com.callator.yyz.play")) {
            return false;
        }
        return true;
    }

    /**
     * get请求
     */
    private static void sendGetRequest(String reqUrl) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            URL url = new URL(reqUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set here.
            connection.setConnectTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            // 允许读取响应数据
            connection.setDoInput(true);
            int code = connection.getResponseCode();
            // A response other than 200 is dropped without reading its body.
            if (code == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                outputStream = new ByteArrayOutputStream();
                int size;
                byte[] buffer = new byte[1024];
                // Reads in 1 KB chunks until read returns -1 at the end of the stream.
                while ((size = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, size);
                }
                byte[] data = outputStream.toByteArray();
                // The body is decoded as UTF-8 only to log it; nothing is returned to the caller.
                Logger.log("FloatExport", "reqUrl=" + reqUrl + ",data--->" + new String(data, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams and the connection are released in finally on every path, even after an
            // exception; errors while closing are printed and ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 开启子线程去请求url
     */
    public static void requestUrlAsync(final String reqUrl) {
        // Runs on the logger's executor so that the blocking GET never runs on the caller's
        // thread.
        Logger.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                sendGetRequest(reqUrl);
            }
        });
    }

    /**
     * 获取指定目录下文件总大小(KB)
     */
    public static long getDirSizeKb(String dirPath) {
        // Only files directly inside the folder count, and subfolders add nothing. The total is
        // divided by 1024 with integer division, so 3,000 bytes gives 2.
        long totalSize = 0;
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        totalSize = totalSize + file.length();
                    }
                }
            }
        }
        return totalSize / 1024;
    }

    /**
     * The digest input is salt, time, times, salt in that order. Changing the order changes the
     * sign. For example, time=1700 and times=3 digest salt + "17003" + salt.
     */
    public static String buildSign(int times, long time) {
        // salt + serverTime + watchTimes + salt
        String str = "YOUR_SIGN_SALT" + time + times + "YOUR_SIGN_SALT";
        return HashUtil.digest(str);
    }

    /**
     * 获取微信AppId
     */
    public static String getWxAppId() {
        // A package name that matches neither branch gets the other-build value instead of an
        // error; getWxAppSecret follows the same rule.
        String pkg = AppContextHolder.getContext().getPackageName();
        if (pkg.equals("com.callator.youyizhuan")) {
            // 有赚版本
            return "YOUR_WX_APP_ID_MAIN";
        } else if (pkg.equals("com.callator.yyz.play")) {
            // 玩赚版本
            return "YOUR_WX_APP_ID_PLAY";
        } else {
            // 其他版本
            return "YOUR_WX_APP_ID_OTHER";
        }
    }

    /**
     * 获取微信AppSecret
     */
    public static String getWxAppSecret() {
        String pkg = AppContextHolder.getContext().getPackageName();
        if (pkg.equals("com.callator.youyizhuan")) {
            // 有赚版本
            return "YOUR_WX_APP_SECRET_MAIN";
        } else if (pkg.equals("com.callator.yyz.play")) {
            // 玩赚版本
            return "YOUR_WX_APP_SECRET_PLAY";
        } else {
            // 其他版本
            return "YOUR_WX_APP_SECRET_OTHER";
        }
    }

    /**
     * 是否为有赚版本
     */
    public static boolean isYouyizhuanBuild() {
        // Only the exact main package gives true; the play package gives false here, as it also
        // does from isNotPlayChannel.
        String pkg = AppContextHolder.getContext().getPackageName();
        if (pkg.equals("com.callator.youyizhuan")) {
            // 有赚版本
            return true;
        } else {
            // 其他版本
            return false;
        }
    }

    /**
     * 上报用户观看视频广告次数
     */
    public static void reportWatchTimes() {
        final HashMap<String, Object> params = new HashMap<>();
        int times = PrefsUtil.getInstance().getInt(PreferenceKeys.videoTimeKey, 0);
        long time = PrefsUtil.getInstance().getLong(PreferenceKeys.serverTimeKey, 0);
        // Both preferences default to 0, so a count or server time that was never saved skips the
        // report entirely.
        if (times > 0 && time > 0) {
            String sign = buildSign(times, time);
            params.put("watchTimes", times);
            params.put("serverTime", time);
            params.put("sign", sign);
            // Requires AppState.loginInfo to be set before this is called.
            params.put("LoginToken", AppState.loginInfo.LoginToken);
            // The callback runs after the network reply. times is captured, so the subtraction
            // uses the count that was sent and not the count at reply time: if 3 were sent and 5
            // are stored by then, 2 remain.
            HttpClient.request(AppText.baseUrl + "/android/actBrushVideoInit", params, new JsonCallback() {
                @Override
                public void onJson(JSONObject json) {
                    // The reported count is taken off only in onJson; views counted since the
                    // request was built stay. Otherwise the stored count is kept and sent on the
                    // next call.
                    PrefsUtil.getInstance().putInt(PreferenceKeys.videoTimeKey,
                            PrefsUtil.getInstance().getInt(PreferenceKeys.videoTimeKey, 0) - times);
                }

                @Override
                public void onResponse(HttpError error, HttpResponse response) {
                }
            });
        }
    }

    /**
     * 弹框确认取消按钮
     */
    public static void showConfirmDialog(final BaseActivity baseActivity, String msg,
                                         int code, final HttpResponse response) {
        final DialogController dialog = new DialogController(baseActivity);
        // Confirm closes the dialog and retries the request held in response through HttpClient;
        // back only closes the dialog.
        dialog.createDialog(5, new DialogListener() {
            @Override
            public void onBack() {
                super.onBack();
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                super.onConfirm();
                dialog.dismiss();
                HttpClient.retry(response);
            }
        });
        dialog.showNetTimeout();
        dialog.show();
    }
}
