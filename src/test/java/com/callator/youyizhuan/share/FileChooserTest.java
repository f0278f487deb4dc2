/*
 * Drives the web view's file chooser as a page's file input does and checks what the page's
 * callback receives. An avatar comes back cropped to 120×120, a plain picture as a compressed
 * copy, and a video URI unchanged. A cancel gives an empty array, and a document type starts no
 * picker. choose stores the callback's array in chosen and returns the picker started for result,
 * which tests answer with receiveResult. The last test counts opened streams to show that every
 * stream read for a picked picture is closed.
 */
package com.callator.youyizhuan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import com.callator.youyizhuan.ui.crop.ImgCutActivity;
import com.callator.yyz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The page's file input: ViewWeb's chrome client, WebFileChooser and the avatar crop. */
public class FileChooserTest extends PageTestBase {

    /**
     * A one-element holder the callback writes into. choose resets it, so chosen[0] stays null
     * until the page is answered.
     */
    private Uri[][] chosen;

    /** Opens the chooser as the page's input does; returns the picker it started. */
    private ShadowActivity.IntentForResult choose(String... accept) {
        chosen = new Uri[1][];
        // Only the accept types vary; the other parameters are fixed as a plain single-file input.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), uris -> chosen[0] = uris, params);
        // Null when the chooser started no activity for result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private Uri picked(int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), "picked.png");
        java.nio.file.Files.write(file.toPath(), picture(width, height, Color.MAGENTA, Bitmap.CompressFormat.PNG));
        return Uri.fromFile(file);
    }

    @Test
    public void avatarIsPickedCroppedAndHandedToThePage() throws Exception {
        // "avatar" among the accept types selects the crop flow. The started picker wraps a pick
        // from external images as its EXTRA_INTENT.
        ShadowActivity.IntentForResult picker = choose("image/*", "avatar");
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked(300, 200)));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImgCutActivity.class.getName(), crop.intent.getComponent().getClassName());
        ActivityController<ImgCutActivity> cut = Robolectric.buildActivity(ImgCutActivity.class, crop.intent).setup();
        cut.get().findViewById(R.id.crop_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cut.get()).getResultCode());
        Intent result = shadowOf(cut.get()).getResultIntent();
        // The page gets nothing until the crop result comes back.
        assertNull(chosen[0]);

        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, result);
        assertEquals(1, chosen[0].length);
        Bitmap avatar = BitmapFactory.decodeFile(chosen[0][0].getPath());
        // A 300×200 pick comes back as a 120×120 file.
        assertEquals(120, avatar.getWidth());
        assertEquals(120, avatar.getHeight());
    }

    @Test
    public void plainPictureGetsACompressedCopyVideoPassesAndCancelAnswersEmpty() throws Exception {
        Uri picked = picked(40, 30);
        shadowOf(activity).receiveResult(choose("image/*").intent, Activity.RESULT_OK, new Intent().setData(picked));
        File copy = new File(chosen[0][0].getPath());
        // The copy's name follows a timestamp pattern and its width stays 40, so this small
        // picture is recompressed but not scaled.
        assertTrue(copy.getName(), copy.getName().matches("temp_TMPIMG_\\d{8}_\\d{6}\\.jpg\\.jpeg"));
        assertEquals(40, BitmapFactory.decodeFile(copy.getPath()).getWidth());

        ShadowActivity.IntentForResult video = choose("video/*");
        assertEquals("video/*", ((Intent) video.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri clip = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(clip));
        // Video URIs reach the page as they were picked.
        assertEquals(clip, chosen[0][0]);

        shadowOf(activity).receiveResult(choose("image/*").intent, Activity.RESULT_CANCELED, null);
        // A cancel answers the page with an empty array, not null.
        assertEquals(0, chosen[0].length);

        // A PDF input starts no picker, and the page is answered at once with an empty array; a
        // null chosen[0] maps to -1 and fails.
        assertNull(choose("application/pdf"));
        assertEquals("no answer for a document input", 0, chosen[0] == null ? -1 : chosen[0].length);
    }

    @Test
    public void bothStreamsReadForAPickedPictureAreClosed() throws Exception {
        byte[] png = picture(40, 30, Color.MAGENTA, Bitmap.CompressFormat.PNG);
        int[] open = {0};
        Uri uri = Uri.parse("content://media/external/images/media/9");
        // Each open adds one and each close subtracts one, so the count shows any stream left
        // open.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            open[0]++;
            return new java.io.ByteArrayInputStream(png) {
                @Override public void close() { open[0]--; }
            };
        });
        shadowOf(activity).receiveResult(choose("image/*").intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(40, BitmapFactory.decodeFile(chosen[0][0].getPath()).getWidth());
        // Zero after the copy is made means every stream opened on the picked URI was closed.
        assertEquals(0, open[0]);
    }
}
