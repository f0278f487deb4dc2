/*
 * Walks one page task through AppLoader's states using the bridge messages a page sends.
 * natCheckTaskState registers the task with its id, URL and package. natTaskOperate acts on the
 * task according to its current state: start, pause, resume or install. natTaskStop resets it.
 * Replies and later pushes arrive as wapTaskState messages read through lastMessage and lastData,
 * and stateTold polls the latest pushed state.
 */
package com.callator.youyizhuan.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.callator.youyizhuan.config.AppState;
import com.draritix.TbsBridgeWebView;
import com.fc.tjlib.apploader.AppLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The page's download task: check, download, install, the APK deleted after the install. */
public class TaskTest extends DownloadTestBase {

    @Test
    public void taskDownloadsInstallsAndDeletesTheApk() throws Exception {
        TbsBridgeWebView tbs = startPage();
        String url = fileUrl("/app.apk");
        String task = "{\"id\":\"7\",\"name\":\"游戏\",\"url\":\"" + url + "\",\"pkg\":\"com.example.game\"}";
        String idUrl = "{\"id\":\"7\",\"url\":\"" + url + "\"}";

        call(tbs, "natCheckTaskState", task);
        assertEquals("wapTaskState", lastMessage(tbs).getString("handlerName"));
        assertEquals(AppLoader.STATE_IDLE, lastData(tbs).getInt("state"));

        // This same call does different things: here it starts the download, and later it pauses,
        // resumes or installs.
        call(tbs, "natTaskOperate", idUrl);
        waitUntil("the download", () -> AppLoader.getTaskState(url) == AppLoader.STATE_FINISHED);
        // At this point the download directory holds exactly the finished APK, so the first plain
        // file is that APK.
        File apk = new File(AppLoader.getDownloadDir()).listFiles(File::isFile)[0];
        assertEquals(APK.length, apk.length());
        waitUntil("the page told", () -> stateTold(tbs) == AppLoader.STATE_FINISHED);
        call(tbs, "natGetTaskState", idUrl);
        assertEquals(4, lastData(tbs).getInt("state"));

        // Downloaded: the button installs.
        call(tbs, "natTaskOperate", idUrl);
        // Other activities may be started first, so queued intents are skipped until the
        // ACTION_VIEW one, which must carry the APK MIME type.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Once the package shows as installed, the page hears STATE_INSTALLED, the APK file is
        // gone, and the toast names the task and the space freed.
        installed("com.example.game");
        waitUntil("the install", () -> stateTold(tbs) == AppLoader.STATE_INSTALLED);
        assertFalse(apk.exists());
        assertEquals("已删除《游戏》APK安装包，节省 0.3 M空间", toast());
    }

    @Test
    public void taskPausesResumesStopsAndRefusesBadData() throws Exception {
        TbsBridgeWebView tbs = startPage();
        String url = fileUrl("/slow-task.apk");
        String idUrl = "{\"id\":\"8\",\"url\":\"" + url + "\"}";
        call(tbs, "natCheckTaskState", "{\"id\":\"8\",\"url\":\"" + url + "\",\"pkg\":\"com.example.s\"}");
        call(tbs, "natTaskOperate", idUrl);
        waitUntil("downloading", () -> AppLoader.getTaskState(url) == AppLoader.STATE_DOWNLOADING);
        // Operating a downloading task pauses it at once, so the reply already carries
        // STATE_PAUSED. The next operate resumes it, which the page hears only later.
        call(tbs, "natTaskOperate", idUrl);
        assertEquals(AppLoader.STATE_PAUSED, lastData(tbs).getInt("state"));
        call(tbs, "natTaskOperate", idUrl);
        waitUntil("resumed", () -> stateTold(tbs) == AppLoader.STATE_DOWNLOADING);
        // Stop returns the task to STATE_IDLE both in the reply and in AppLoader.
        call(tbs, "natTaskStop", idUrl);
        assertEquals(AppLoader.STATE_IDLE, lastData(tbs).getInt("state"));
        assertEquals(AppLoader.STATE_IDLE, AppLoader.getTaskState(url));

        // A task without pkg gives the data-error toast. With loginInfo cleared, even a complete
        // task is refused with the re-login toast.
        call(tbs, "natCheckTaskState", "{\"id\":\"7\",\"url\":\"" + fileUrl("/app.apk") + "\"}");
        assertEquals("交互数据错误", toast());
        AppState.loginInfo = null;
        call(tbs, "natCheckTaskState", "{\"id\":\"7\",\"url\":\"u\",\"pkg\":\"p\"}");
        assertEquals("数据丢失，请重新登录", toast());
    }

    /**
     * -1 stands for "no state yet": no message, no state field, or a lastData failure. Returning
     * it lets waitUntil keep polling instead of throwing.
     */
    private static int stateTold(TbsBridgeWebView tbs) {
        try {
            return lastData(tbs).optInt("state", -1);
        } catch (Exception e) {
            return -1;
        }
    }
}
