/*
 * Keeps downloaded files and pictures in one disk folder keyed by URL. init must run first,
 * because every method resolves the folder through its CacheConfig and throws otherwise. Lookups
 * only check that folder through ImageLoader.cacheFile. downloadFile and loadBitmap hand the fetch
 * to one background thread, which verifies the content and deletes a bad cached copy. Callers
 * learn of a finished download only by looking up again.
 */
package lib.common.kit.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger;
import lib.common.core.image.ImageLoader;
import lib.common.kit.loader.config.cache.CacheConfig;

/**
 * A disk cache of files and pictures by URL. Lookups only read the disk; downloadFile and
 * loadBitmap fetch on a worker thread so a later lookup finds the result.
 */
public class ResourceCache {

    private static final String TAG = "ResourceCache";

    /**
     * Fetches queued here run one at a time, in the order they were requested.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by init and read by every call; until then cacheDir throws IllegalStateException.
     */
    private static CacheConfig config;

    public static void init(CacheConfig cacheConfig) {
        config = cacheConfig;
    }

    private static File cacheDir() {
        if (config == null) {
            throw new IllegalStateException("ResourceCache.init has not been called");
        }
        return config.getCacheDir();
    }

    /**
     * The cached file of url, or null when it is not cached.
     */
    public static File getFile(String url) {
        File file = ImageLoader.cacheFile(cacheDir(), url);
        // isFile rules out both a missing entry and a folder at that path, so only a real file
        // counts as cached.
        return file.isFile() ? file : null;
    }

    /**
     * The cached picture of url decoded, or null when it is not cached or is no picture.
     */
    public static Bitmap getBitmap(String url) {
        File file = getFile(url);
        // decodeFile returns null for data that is not a picture, so a cached non-image also reads
        // as null here.
        return file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static boolean hasFile(String url) {
        return getFile(url) != null;
    }

    public static boolean hasBitmap(String url) {
        return getFile(url) != null;
    }

    /**
     * Fetches url into the cache. md5, when not empty, is the expected MD5 hex of the content: a
     * file that does not match is thrown away.
     */
    public static void downloadFile(final String url, final String md5) {
        fetch(url, md5, false);
    }

    /**
     * Fetches the picture at url into the cache; content that does not decode is thrown away.
     */
    public static void loadBitmap(String url) {
        fetch(url, "", true);
    }

    private static void fetch(final String url, final String md5, final boolean picture) {
        // The folder is resolved before the consent check, so a call made before init throws even
        // when nothing would be fetched.
        final File dir = cacheDir();
        if (!config.isPolicyAccepted()) {
            Logger.d(TAG, "policy not accepted, no download: " + url);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The caller returns at once; success or failure is only logged, and a later getFile shows
        // whether the file arrived.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = ImageLoader.fetchFile(dir, url);
                    // Only a copy in the cache is ever deleted, never a local file a URL names.
                    boolean cached = dir.equals(file.getParentFile());
                    // An empty md5 skips the check. Otherwise the comparison ignores case, so an
                    // upper-case expected value still matches md5Of's lower-case hex.
                    if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(md5Of(file))) {
                        if (cached) {
                            file.delete();
                        }
                        Logger.e(TAG, "md5 mismatch, dropped: " + url);
                        return;
                    }
                    if (picture) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Bounds-only decoding reads the header without allocating pixels; a width
                        // of 0 or less means the data is not a decodable picture.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        if (options.outWidth <= 0) {
                            if (cached) {
                                file.delete();
                            }
                            Logger.e(TAG, "not a picture, dropped: " + url);
                            return;
                        }
                    }
                    Logger.d(TAG, "cached " + url);
                } catch (IOException e) {
                    Logger.e(TAG, "download " + url + " failed: " + e);
                }
            }
        });
    }

    private static String md5Of(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                // The file is hashed in 8 KB chunks, so a large download is never read into memory
                // at once.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
