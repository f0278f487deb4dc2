/*
 * Gives the path of a scratch folder inside the app's cache, trying external storage before
 * internal and creating the folder on first use.
 */
package app.file;

import android.content.Context;

import com.fc.tjlib.base.AppContextHolder;

import java.io.File;

/**
 * Folders the app writes its own files to.
 */
public class StorageDirs {

    /**
     * Path of the "temp" folder for short-lived files, made when missing: in the app's external
     * cache when storage is mounted, else in its internal cache.
     */
    public static String getTempDir() {
        Context context = AppContextHolder.getContext();
        File base = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is not available, which is the case
        // this fallback covers.
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, "temp");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
