/*
 * Turns a time counted in seconds into text, using a date pattern the caller gives.
 */
package app.common.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text for times counted in seconds.
 */
public class DateUtils {

    /**
     * Formats a Unix time in seconds with a SimpleDateFormat pattern in the device's time zone,
     * e.g. format(0, "yyyy-MM-dd") is "1970-01-01" in UTC.
     */
    public static String format(long seconds, String pattern) {
        // Multiplies by 1000L because Date takes milliseconds. Each call builds its own formatter,
        // so threads never share one.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000L));
    }
}
