/*
 * Checks the download settings through the main page's bridge. Each flag set to 0 reads back as 0.
 * A task started with the off-Wi-Fi flag at 0 is refused before any request reaches the server.
 * The cache size and delete calls work on the files under AppLoader's download directory.
 */
package com.callator.youyizhuan.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draritix.TbsBridgeWebView;
import com.fc.tjlib.apploader.AppLoader;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The download settings: off-Wi-Fi downloads, APK deletion, the download folder's size. */
public class SettingsTest extends DownloadTestBase {

    @Test
    public void settingsAreStoredAndTakeEffect() throws Exception {
        TbsBridgeWebView tbs = startPage();
        call(tbs, "natSetDownloadFlag", "{\"state\":0}");
        call(tbs, "natGetDownloadFlag", "");
        assertEquals(0, lastData(tbs).getInt("state"));
        call(tbs, "natSetDelApkFlag", "{\"state\":0}");
        call(tbs, "natGetDelApkFlag", "");
        assertEquals(0, lastData(tbs).getInt("state"));

        // Off Wi-Fi (the host's network is mobile) the download is refused.
        String url = fileUrl("/app-wifi.apk");
        call(tbs, "natCheckTaskState", "{\"id\":\"3\",\"url\":\"" + url + "\",\"pkg\":\"com.example.w\"}");
        call(tbs, "natTaskOperate", "{\"id\":\"3\",\"url\":\"" + url + "\"}");
        waitUntil("the refusal", () -> "网络异常，请检查".equals(toast()));
        // The refusal reports error "9_92", and the requested paths never include the APK, so
        // nothing was fetched.
        assertEquals("9_92", lastData(tbs).getString("error"));
        assertFalse(requested.contains("/app-wifi.apk"));
    }

    @Test
    public void cacheSizeAndDelete() throws Exception {
        TbsBridgeWebView tbs = startPage();
        File dir = new File(AppLoader.getDownloadDir());
        new File(dir, "cache").mkdirs();
        Files.write(new File(dir, "a.apk").toPath(), new byte[2048]);
        // The two files hold 2048 + 1024 = 3072 bytes, reported as size 3, so the size counts
        // kilobytes. The .tmp file in the cache subfolder is counted too.
        Files.write(new File(dir, "cache/a.apk.tmp").toPath(), new byte[1024]);
        call(tbs, "natGetCacheapkSize", "");
        assertEquals(3, lastData(tbs).getLong("size"));
        call(tbs, "natDeleteCacheapk", "");
        // Result 1 comes with a delete that removes both the finished APK and the partial file
        // under cache.
        assertEquals(1, lastData(tbs).getInt("result"));
        assertFalse(new File(dir, "a.apk").exists());
        assertFalse(new File(dir, "cache/a.apk.tmp").exists());
    }
}
