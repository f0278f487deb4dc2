/*
 * Filters each log call against the shared LogConfig, writes it to logcat, and when asked hands it
 * to a single background thread that appends it to a dated file. The many static entry points
 * differ only in level and in whether a caller tag is given; all of them funnel into write. The
 * file writer and the general executor belong to the lazily created singleton, so the first file
 * write or getInstance call creates them.
 */
package app.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fc.tjlib.base.AppContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's log. Each line goes to android.util.Log under the config's tag, with the caller's tag
 * in front of the message, and to a daily file when the config asks for it. The singleton also
 * owns a background executor for small jobs.
 */
public class Logger {

    /**
     * Created eagerly and never replaced, so settings made through getConfig before any logging
     * take effect on the first line.
     */
    private static final LogConfig config = new LogConfig();
    private static Logger instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(daemonThreads("logger-worker"));
    /**
     * A single thread keeps file lines in the order they were logged and keeps two writers from
     * appending to the same file at once.
     */
    private final ExecutorService fileWriter = Executors.newSingleThreadExecutor(daemonThreads("logger-file"));

    private Logger() {
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public static LogConfig getConfig() {
        return config;
    }

    /**
     * A pool of daemon threads for background work; each job gets a free or new thread.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, LogConfig.LEVEL_VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, LogConfig.LEVEL_DEBUG, tag, msg);
    }

    public static void debug(String msg) {
        write(Log.DEBUG, LogConfig.LEVEL_DEBUG, null, msg);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, LogConfig.LEVEL_DEBUG, tag, msg);
    }

    public static void log(String msg) {
        write(Log.DEBUG, LogConfig.LEVEL_DEBUG, null, msg);
    }

    public static void log(String tag, String msg) {
        write(Log.DEBUG, LogConfig.LEVEL_DEBUG, tag, msg);
    }

    public static void logMessage(String msg) {
        write(Log.DEBUG, LogConfig.LEVEL_DEBUG, null, msg);
    }

    public static void print(String msg) {
        write(Log.DEBUG, LogConfig.LEVEL_DEBUG, null, msg);
    }

    public static void info(String msg) {
        write(Log.INFO, LogConfig.LEVEL_INFO, null, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, LogConfig.LEVEL_INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, LogConfig.LEVEL_WARN, tag, msg);
    }

    public static void e(String msg) {
        write(Log.ERROR, LogConfig.LEVEL_ERROR, null, msg);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, LogConfig.LEVEL_ERROR, tag, msg);
    }

    /**
     * Drops the line when logging is off or its level is below the config's level.
     */
    private static void write(int priority, int level, String tag, String msg) {
        if (!config.isLogEnabled() || level < config.getLevel()) {
            return;
        }
        // A null msg is logged as "null". With tag "Http" and msg "ok", the text is "[Http] ok".
        String text = TextUtils.isEmpty(tag) ? String.valueOf(msg) : "[" + tag + "] " + msg;
        String logTag = TextUtils.isEmpty(config.getTag()) ? "app" : config.getTag();
        if (config.isConsoleEnabled()) {
            Log.println(priority, logTag, text);
        }
        if (config.isFileEnabled()) {
            getInstance().appendToFile(priority, logTag, text);
        }
    }

    private void appendToFile(final int priority, final String logTag, final String text) {
        final Context context = AppContextHolder.getContext();
        // Without an application context the line is left out of the file; logcat has already
        // received it.
        if (context == null) {
            return;
        }
        // The time is taken on the caller's thread, so the file name and timestamp reflect when
        // the line was logged, not when the queue reached it.
        final long time = System.currentTimeMillis();
        fileWriter.execute(new Runnable() {
            @Override
            public void run() {
                File dir = new File(context.getFilesDir(), "log");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                Date date = new Date(time);
                // Files are named by the device's local date, so lines logged after midnight go
                // into the next day's file.
                File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + ".log");
                // The letter is picked by Log priority minus one, clamped to indexes 0..6. For
                // example, Log.DEBUG (3) gives index 2, which is 'D', and any int still maps to a
                // letter.
                String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(date)
                        + " " + "VVDIWEA".charAt(Math.max(0, Math.min(priority, 7) - 1)) + "/" + logTag
                        + ": " + text + "\n";
                // Opened in append mode and closed after every line, so each line reaches the file
                // before the next one and nothing stays open between writes.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    writer.write(line);
                } catch (IOException ex) {
                    // Failures go straight to Log.w and not through write, so a broken file cannot
                    // lead to another file write.
                    Log.w(logTag, "log file write failed: " + ex.getMessage());
                }
            }
        });
    }

    private static ThreadFactory daemonThreads(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
