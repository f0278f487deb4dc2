/*
 * Tests natShare for several share types against packages installed on the shadow package manager.
 * share builds the page's message, and comeBack pauses and resumes the activity after a delay,
 * which is when types that leave the app are answered. In between, the started intents show which
 * component was targeted and what it carried. A data URL image is checked by decoding the file its
 * FileProvider URI points to.
 */
package com.callator.youyizhuan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** natShare: QQ through its stand-in, WeChat friend and timeline through the FileProvider, the return rules. */
public class ShareTest extends PageTestBase {

    static String pngDataUrl(int color) {
        // An 8x6 single-colour PNG as a data URL, also used by SavePicTest; NO_WRAP keeps the
        // Base64 on one line.
        return "data:image/png;base64," + Base64.encodeToString(picture(8, 6, color, Bitmap.CompressFormat.PNG), Base64.NO_WRAP);
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // A bare PackageInfo is enough for the package to count as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private String share(int type, String image, String content) throws Exception {
        // share_id is s plus the type, so each answer can be matched to its share; stay is 1 only
        // for type 10.
        return send("natShare", new JSONObject().put("share_id", "s" + type).put("type", type)
                .put("image_url", image).put("content", content).put("title", "标题").put("link_url", "http://x/y").put("stay", type == 10 ? 1 : 0).toString());
    }

    /**
     * Real time and looper time both advance by the same span while paused, so either clock sees
     * the absence; 0 models coming straight back.
     */
    private void comeBack(long afterMs) throws InterruptedException {
        controller.pause();
        Thread.sleep(afterMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        controller.resume();
    }

    @Before
    public void mountStorage() {
        // Every test runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void wechatFriendSharesThePictureFileAndCountsTheReturnAfterTheStay() throws Exception {
        install("com.tencent.mm");
        String id = share(10, pngDataUrl(Color.RED), "");
        // No answer while the share is out; it comes only when the activity resumes.
        assertNull(answer(id));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.callator.youyizhuan.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().matches("/cache/images/share_friend_.+\\.png"));
        // substring(7) drops the leading /cache/ of the provider path, leaving the images/... file
        // under the cache directory.
        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getCacheDir(), uri.getPath().substring(7)).getPath());
        assertEquals(8, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(3, 3));

        // An absence of 1200 ms with stay 1 is answered with result 1.
        comeBack(1200);
        JSONObject result = answer(id);
        assertEquals("s10", result.getString("share_id"));
        assertEquals(1, result.getInt("result"));
    }

    @Test
    public void missingAppsShortStaysQqErrorsAndUnknownTypes() throws Exception {
        // With no target installed, both types answer -1 at once.
        assertEquals(-1, answer(share(11, pngDataUrl(Color.BLUE), "文字")).getInt("result"));
        assertEquals(-1, answer(share(1, "", "")).getInt("result"));

        install("com.tencent.mm");
        String id = share(11, "", "只有文字");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent.getComponent().getClassName());
        assertEquals("只有文字", sent.getStringExtra("Kdescription"));
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Coming straight back, with stay 0, answers 0.
        comeBack(0);
        assertEquals(0, answer(id).getInt("result"));

        install("com.tencent.mobileqq");
        // This type answers at once, echoing the type, with result 0.
        JSONObject qq = answer(share(2, "http://x/p.png", "说明"));
        assertEquals(2, qq.getInt("type"));
        assertEquals(0, qq.getInt("result"));

        // An unknown type answers 0 and starts nothing.
        assertEquals(0, answer(share(5, "", "")).getInt("result"));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }
}
