/*
 * Stand-in for the JHL ad wall SDK's utilities, which are not available here: whole days between
 * two times, and the cleanup of downloaded files older than a day.
 */
package com.renritec.wall.utils;

import android.content.Context;

import java.io.File;

public class Utils {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Whole days from one time (ms) to a later one. */
    public static int daysBetween(long from, long to) {
        return (int) ((to - from) / DAY_MILLIS);
    }

    /** Deletes the files in the download folder that are a day old or older. */
    public static void delete(Context context) {
        File[] files = new File(AppUtils.getAppPath(context)).listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (file.isFile() && daysBetween(file.lastModified(), now) >= 1) {
                if (file.delete()) {
                    LogUtil.i("Utils", "deleted old download " + file.getName());
                }
            }
        }
    }
}
