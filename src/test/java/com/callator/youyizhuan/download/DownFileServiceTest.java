/*
 * Starts the third-party download service with a package name and link, and follows the listener
 * that the service calls through FileDownloader. The downloader's separate-process service is
 * bound in-process, and the main looper is stepped while waiting, so callbacks arrive. The test
 * checks progress, and completion with the full file size. A two-day-old, truncated file at the
 * same target path is downloaded again rather than reused. An empty link shows an error toast.
 */
package com.callator.youyizhuan.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.renritec.wall.service.DownFileService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The third-party APK download service, through FileDownloader. */
public class DownFileServiceTest extends DownloadTestBase {

    /**
     * A CopyOnWriteArrayList, so the reads in waitUntil never hit a concurrent modification while
     * callbacks add to the list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Set by completed() and later used to plant an old file at the same target path.
     */
    private String path;

    /**
     * startActionFoo only queues an intent; the service is then built from that intent and its
     * onStartCommand is run by hand, with flags 0 and start id 1.
     */
    private void run(String pkg, String link) {
        Application app = RuntimeEnvironment.getApplication();
        DownFileService.startActionFoo(app, pkg, link);
        Intent intent = shadowOf(app).getNextStartedService();
        while (!DownFileService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService(); // FileDownloader starts its own service too
        }
        Robolectric.buildService(DownFileService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsThroughFileDownloaderAndTellsTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to FileDownloader's separate-process service is routed to the binder of an
        // in-process instance, so the download runs inside the test process.
        Class<?> service = FileDownloadService.SeparateProcessService.class;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.getName()),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get()
                        .onBind(new Intent(app, service)));
        // The listener is a static field, so it is set before run() and serves both downloads
        // below.
        DownFileService.listener = new DownFileService.onDownloadListener() {
            public void onFailed(String packageName, Throwable e) {
                heard.add("failed " + packageName);
            }

            public void progress(String packageName, int progress) {
                heard.add("progress " + packageName);
            }

            public void onPaused(String packageName) {
            }

            public void completed(BaseDownloadTask task) {
                path = task.getTargetFilePath();
                // The size recorded is the file's length on disk, so the entry proves the whole
                // 307,200 bytes were written.
                heard.add("completed " + task.getTag() + " " + new File(path).length());
            }
        };
        run("com.example.wall", fileUrl("/app-wall.apk"));
        // FileDownloader hands its callbacks to the main thread with a short delay.
        waitUntil("completed", () -> {
            // Idling 20 ms of main-looper time on each poll delivers callbacks that FileDownloader
            // has posted with a delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return heard.contains("completed com.example.wall " + APK.length);
        });
        assertTrue(heard.contains("progress com.example.wall"));

        // A day-old leftover of the same link is fetched again, not reused.
        java.nio.file.Files.write(new File(path).toPath(), new byte[3]);
        new File(path).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run("com.example.again", fileUrl("/app-wall.apk"));
        waitUntil("the fresh download", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return heard.contains("completed com.example.again " + APK.length);
        });

        // An empty package and link make the service show its link-error toast instead of
        // downloading.
        run("", "");
        waitUntil("the toast", () -> "下载地址出错".equals(ShadowToast.getTextOfLatestToast()));
    }
}
