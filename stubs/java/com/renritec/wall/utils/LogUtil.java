/*
 * Stand-in for the JHL ad wall SDK's utilities, which are not available here: logging.
 */
package com.renritec.wall.utils;

import android.util.Log;

public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
