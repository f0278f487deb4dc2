/*
 * Stand-in for the JHL ad wall SDK's utilities, which are not available here: the folder
 * DownFileService downloads APKs into.
 */
package com.renritec.wall.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppUtils {

    /** The app's external downloads folder, or a "download" folder in its own files when none. */
    public static String getAppPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        return dir.getAbsolutePath();
    }
}
