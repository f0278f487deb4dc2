/*
 * Tests natSaveWebPic end to end without real storage or network. A ContentProvider registered
 * under the media authority takes the gallery insert and backs each new row with a file. A local
 * HttpServer serves one JPEG at /pic.jpg and 404 for every other path. The tests read the inserted
 * ContentValues and decode the written files to check what was stored. They cover data URLs and
 * HTTP URLs, the storage request, the dialog after a refusal, and the -3 result when fetching or
 * writing fails.
 */
package com.callator.youyizhuan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.callator.yyz.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** natSaveWebPic: storage permission through StoragePermissionDialog, the picture into the gallery. */
public class SavePicTest extends PageTestBase {

    /** The gallery: each inserted row is written to a file in a folder of its own. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test can only
         * reach it this way.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /**
         * Folder that holds the row files; a test may repoint it so that later writes fail.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids are the 1-based row count, so the first insert yields .../1 and its file is
            // named 1 inside dir.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size()));
            File file = new File(dir, row.getLastPathSegment());
            // Robolectric's resolver has no storage behind content URIs, so this supplier is what
            // openOutputStream on the row returns. The file is opened only at that moment, which
            // is why a missing dir fails then and not at insert time.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return row;
        }
        /**
         * Only insert does any work; the other operations return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private HttpServer pictures;
    private byte[] jpeg;

    @Before
    public void gallery() throws Exception {
        // rows is static and would otherwise carry over from the previous test.
        Gallery.rows.clear();
        Gallery.dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery");
        Gallery.dir.mkdirs();
        // Registers Gallery under the media authority, the one MediaStore URIs use, so the
        // handler's insert reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // A 5x4 green JPEG; its width of 5 is what the HTTP test checks after decoding the saved
        // file.
        jpeg = picture(5, 4, Color.GREEN, android.graphics.Bitmap.CompressFormat.JPEG);
        // Port 0 lets the system pick a free port, which pictureUrl reads back.
        pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pic.jpg");
            // A length of -1 tells HttpServer there is no body, which is what the 404 sends.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? jpeg.length : -1);
            try (OutputStream body = exchange.getResponseBody()) {
                if (found) {
                    body.write(jpeg);
                }
            }
        });
        pictures.start();
    }

    @After
    public void stopPictures() {
        // Stops with no delay so the port is freed between tests.
        pictures.stop(0);
    }

    private String pictureUrl(String path) {
        return "http://127.0.0.1:" + pictures.getAddress().getPort() + path;
    }

    private static String pic(String url) throws Exception {
        return new JSONObject().put("pic", url).toString();
    }

    @Test
    public void dataUrlIsSavedToTheGalleryOnceStorageIsGranted() throws Exception {
        // Storage is not granted yet, so the handler asks for it first and there is no answer
        // until the request is answered.
        String id = send("natSaveWebPic", pic(ShareTest.pngDataUrl(Color.RED)));
        assertNull(answer(id));
        answerPermissionRequest(true);

        assertEquals(1, answer(id).getInt("result"));
        assertEquals(1, Gallery.rows.size());
        ContentValues row = Gallery.rows.get(0);
        // The name is youyizhuan_ plus digits, and the extension follows the picture's type; the
        // JPEG case below ends in .jpg.
        assertTrue(row.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME).matches("youyizhuan_\\d+\\.png"));
        assertEquals("Pictures", row.getAsString(MediaStore.Images.ImageColumns.RELATIVE_PATH));
        // The only row's file is named 1, and pixel (2,2) lies inside the 8x6 red picture.
        assertEquals(Color.RED, BitmapFactory.decodeFile(new File(Gallery.dir, "1").getPath()).getPixel(2, 2));
    }

    @Test
    public void httpPicturesFailuresCancelAndTheSettingsRoute() throws Exception {
        // With both storage permissions granted up front, the download runs without any dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String id = send("natSaveWebPic", pic(pictureUrl("/pic.jpg")));
        // The download does not finish within send, so the answer is polled.
        waitUntil("the saved picture", () -> answered(id));
        assertEquals(1, answer(id).getInt("result"));
        assertTrue(Gallery.rows.get(0).getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME).endsWith(".jpg"));
        assertEquals(5, BitmapFactory.decodeFile(new File(Gallery.dir, "1").getPath()).getWidth());

        String missing = send("natSaveWebPic", pic(pictureUrl("/none.png")));
        waitUntil("the failure", () -> answered(missing));
        // A 404 reaches the page as -3 and shows the failure toast.
        assertEquals(-3, answer(missing).getInt("result"));
        assertEquals("保存图片失败，请稍后重试", lastToast());

        // Refused for good: the dialog's cancel gives -2, its button opens the settings.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String cancelled = send("natSaveWebPic", pic(ShareTest.pngDataUrl(Color.BLUE)));
        // A refused request brings up the dialog whose cancel button is clicked next.
        answerPermissionRequest(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertEquals(-2, answer(cancelled).getInt("result"));

        // Same refusal, but this time the dialog's own button leads to the settings screen.
        String later = send("natSaveWebPic", pic(ShareTest.pngDataUrl(Color.BLUE)));
        answerPermissionRequest(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_btn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning to the activity after the grant lets the handler carry on, so this request is
        // answered and a second row is inserted.
        controller.pause().resume();
        assertEquals(1, answer(later).getInt("result"));
        assertEquals(2, Gallery.rows.size());

        Gallery.dir = new File(Gallery.dir, "gone"); // the gallery can't take the picture
        String unwritten = send("natSaveWebPic", pic(pictureUrl("/pic.jpg")));
        waitUntil("the write failure", () -> answered(unwritten));
        // The insert itself still succeeds, but opening the row's file in a folder that was never
        // created fails, and that also gives -3.
        assertEquals(-3, answer(unwritten).getInt("result"));
    }

}
