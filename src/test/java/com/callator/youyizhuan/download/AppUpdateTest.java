/*
 * Calls natAppUpdate through the page bridge against the local file server. In the first test the
 * progress dialog reaches 100.0% and an APK install intent starts. In the second test a forced
 * update points at a 404 path. The progress dialog closes and a failure dialog opens; its right
 * button opens the site and keeps the dialog. Its left button closes the dialog, downloads the
 * file again, and on the new failure shows a new dialog.
 */
package com.callator.youyizhuan.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.callator.yyz.R;
import com.draritix.TbsBridgeWebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** natAppUpdate: the progress dialog, the installer, and the failure dialog's two buttons. */
public class AppUpdateTest extends DownloadTestBase {

    @Test
    public void updateShowsProgressThenInstalls() throws Exception {
        TbsBridgeWebView tbs = startPage();
        // type 0 is the normal update; /app-new.apk matches the server's /app prefix and is served
        // in full.
        call(tbs, "natAppUpdate", "{\"apk_url\":\"" + fileUrl("/app-new.apk") + "\",\"type\":0}");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The percentage is read from the progress dialog's text, so the wait ends only when the
        // whole file has arrived.
        waitUntil("100%", () -> text(progress.getWindow().getDecorView(), R.id.dialog_content)
                .equals("正在获取升级包...100.0%"));
        waitUntil("the installer", () -> {
            // Every started activity is taken off the queue until the installer turns up or the
            // queue is empty; intents started earlier are skipped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if ("application/vnd.android.package-archive".equals(i.getType())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void forcedUpdateFailureKeepsItsDialogAndRetries() throws Exception {
        TbsBridgeWebView tbs = startPage();
        // /gone.apk gets a 404 from the server, and type 1 marks the update as forced.
        call(tbs, "natAppUpdate", "{\"apk_url\":\"" + fileUrl("/gone.apk") + "\",\"type\":1}");
        // The failure dialog is the one with a left button; the progress dialog has none.
        waitUntil("the failure dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left) != null);
        Dialog failed = ShadowDialog.getLatestDialog();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Any other dialog still showing the download text is the progress dialog, and it must
            // already be dismissed.
            if (shown.findViewById(R.id.dialog_content) != null && shown != failed
                    && text(shown.getWindow().getDecorView(), R.id.dialog_content).startsWith("正在获取升级包")) {
                assertFalse(shown.isShowing()); // the progress dialog is gone
            }
        }
        assertEquals("继续下载", text(failed.getWindow().getDecorView(), R.id.dialog_btn_left));

        // The other button opens the site; a forced update keeps the dialog.
        failed.findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(failed.isShowing());
        Intent site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Other intents may be queued ahead of the browser intent, so the loop skips them until it
        // reaches an ACTION_VIEW.
        while (!Intent.ACTION_VIEW.equals(site.getAction())) {
            site = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("http://www.appsite.example/", site.getDataString());

        // Retry downloads again.
        failed.findViewById(R.id.dialog_btn_left).performClick();
        // Retry closes this dialog; a second failure must bring a different dialog instance.
        assertFalse(failed.isShowing());
        // Two hits on /gone.apk in the shared request log show that a second download was really
        // made.
        waitUntil("the second request", () -> Collections.frequency(requested, "/gone.apk") == 2);
        waitUntil("the second failure dialog", () -> ShadowDialog.getLatestDialog() != failed
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left) != null);
        assertNotSame(failed, ShadowDialog.getLatestDialog());
    }
}
