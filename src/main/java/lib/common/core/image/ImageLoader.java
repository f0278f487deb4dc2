/*
 * Every load goes through fetchFile, which resolves a URL to a local file. Local paths are used
 * directly; other URLs are looked up in a cache folder by a hashed name and written through a temp
 * file only on a miss. loadImage runs fetching and decoding on a three-thread pool, then posts the
 * result to the main thread, setting the view before calling the listener. The cache folder comes
 * from AppContextHolder, so its init must run before any load.
 */
package lib.common.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.fc.tjlib.base.AppContextHolder;
import com.fc.tjlib.imageloader.listener.ImageLoadingListener;
import lib.common.core.util.HashUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger;

/**
 * Loads pictures by URL: downloads on a worker thread into a disk cache named by the URL's hash,
 * decodes, sets the bitmap into the ImageView when one is given and answers the listener on the
 * main thread. Also takes data: URLs and local file paths. fetchFile is the download and cache
 * step that ResourceCache shares.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * At most three loads fetch and decode at once; further requests wait in the pool's unbounded
     * queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * The picture cache folder (cacheDir/images), made when missing.
     */
    public static String getCacheDirectory() {
        // Throws NullPointerException when AppContextHolder.init has not run, because getContext
        // then returns null. A mkdirs failure is not reported here; fetchFile checks the folder
        // again.
        File dir = new File(AppContextHolder.getContext().getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * view may be null; the listener hears the result on the main thread either way.
     */
    public static void loadImage(final String url, final ImageView view, final ImageLoadingListener listener) {
        if (TextUtils.isEmpty(url)) {
            // Answered through the posted failure path, so the listener is still called later on
            // the main thread rather than at once.
            answerFailed(url, view, listener, "empty url");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(getCacheDirectory());
                File file;
                try {
                    file = fetchFile(dir, url);
                } catch (IOException e) {
                    Logger.e(TAG, "load " + url + " failed: " + e);
                    answerFailed(url, view, listener, "download failed: " + e.getMessage());
                    return;
                }
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) {
                    // A cached file that is no picture is dropped so the next load fetches again.
                    if (dir.equals(file.getParentFile())) {
                        file.delete();
                    }
                    answerFailed(url, view, listener, "decode failed");
                    return;
                }
                // The result is handed to the main thread because the ImageView must be touched
                // there. The view gets the bitmap before the listener hears of it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null) {
                            view.setImageBitmap(bitmap);
                        }
                        if (listener != null) {
                            listener.onLoadingComplete(url, view, bitmap);
                        }
                    }
                });
            }
        });
    }

    private static void answerFailed(final String url, final ImageView view, final ImageLoadingListener listener,
                                     final String reason) {
        // Always posted, even from the main thread, so failure callbacks never run inside
        // loadImage's own call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadingFailed(url, view, reason);
                }
            }
        });
    }

    /**
     * Where url is cached in dir: the file named by the MD5 hex of the URL.
     */
    public static File cacheFile(File dir, String url) {
        return new File(dir, HashUtil.digest(url));
    }

    /**
     * The file holding url's content, fetched into dir unless already cached there. Call it on a
     * worker thread. A local path or file:// URL is its own file; a data: URL is decoded; http(s)
     * and scheme-less "//" URLs (taken as https) are downloaded. The file appears complete or not
     * at all.
     */
    public static File fetchFile(File dir, String url) throws IOException {
        // One leading slash means a local path; two mean a scheme-less URL such as "//host/a.png",
        // which goes on to be downloaded.
        if (url.startsWith("file://") || (url.startsWith("/") && !url.startsWith("//"))) {
            File local = new File(url.startsWith("file://") ? url.substring(7) : url);
            if (!local.isFile()) {
                throw new FileNotFoundException(local.getAbsolutePath());
            }
            return local;
        }
        File target = cacheFile(dir, url);
        // A zero-length cache file counts as a miss and is fetched again.
        if (target.isFile() && target.length() > 0) {
            return target;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't make " + dir);
        }
        // The temp file sits in the cache folder itself, so the final rename stays within one file
        // system. The target appears only when complete.
        File temp = File.createTempFile("download", ".tmp", dir);
        try {
            if (url.startsWith("data:")) {
                writeDataUrl(url, temp);
            } else {
                download(url.startsWith("//") ? "https:" + url : url, temp);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("can't move " + temp + " to " + target);
            }
        } finally {
            // After a successful rename the temp path no longer exists and this does nothing. On
            // any failure it removes the partial file.
            temp.delete();
        }
        return target;
    }

    private static void download(String url, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // HttpURLConnection follows redirects only within the same protocol. A redirect between
        // http and https therefore comes back as a 3xx code and fails the check below.
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other status, including other 2xx codes, becomes an
            // IOException carrying the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * data:[type][;base64],payload
     */
    private static void writeDataUrl(String url, File to) throws IOException {
        // The first comma ends the header, so commas inside the payload are kept;
        // "data:text/plain,a,b" writes "a,b".
        int comma = url.indexOf(',');
        if (comma < 0) {
            throw new IOException("bad data url");
        }
        String header = url.substring(0, comma);
        String payload = url.substring(comma + 1);
        byte[] bytes;
        try {
            // Without ;base64 the payload is percent-decoded as UTF-8, so "a%20b" becomes "a b".
            // URLDecoder also turns '+' into a space.
            bytes = header.endsWith(";base64") ? Base64.decode(payload, Base64.DEFAULT)
                    : URLDecoder.decode(payload, "UTF-8").getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad data url: " + e.getMessage());
        }
        OutputStream out = new FileOutputStream(to);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
