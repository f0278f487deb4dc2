/*
 * Holds the switches and the level threshold that Logger checks on every write. Each field is
 * volatile, so a change from any thread is seen by the next log call without locking, and setters
 * may be called at any time.
 */
package app.log;

/**
 * Settings read by Logger on every call. Logging and the console are on by default, the file is
 * off, and the level lets everything through.
 */
public class LogConfig {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARN = 3;
    public static final int LEVEL_ERROR = 4;

    /**
     * Logger uses "app" instead when this is set to null or empty.
     */
    private volatile String tag = "app";
    private volatile boolean logEnabled = true;
    private volatile boolean consoleEnabled = true;
    private volatile boolean fileEnabled = false;
    /**
     * A line is written when its level is at or above this one. For example, LEVEL_WARN (3) lets
     * warn and e through and drops info.
     */
    private volatile int level = LEVEL_VERBOSE;

    /**
     * The android.util.Log tag of every line; the caller's own tag goes into the message.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Master switch: when off nothing is written anywhere.
     */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Writes to android.util.Log (logcat).
     */
    public void setConsoleEnabled(boolean consoleEnabled) {
        this.consoleEnabled = consoleEnabled;
    }

    /**
     * Also appends each line to a daily file under the app's files dir, "log/yyyy-MM-dd.log".
     */
    public void setFileEnabled(boolean fileEnabled) {
        this.fileEnabled = fileEnabled;
    }

    /**
     * Lowest level written, LEVEL_VERBOSE (0) to LEVEL_ERROR (4).
     */
    public void setLevel(int level) {
        // There is no range check. A value above 4 drops every line, and one below 0 behaves like
        // LEVEL_VERBOSE.
        this.level = level;
    }

    String getTag() {
        return tag;
    }

    boolean isLogEnabled() {
        return logEnabled;
    }

    boolean isConsoleEnabled() {
        return consoleEnabled;
    }

    boolean isFileEnabled() {
        return fileEnabled;
    }

    int getLevel() {
        return level;
    }
}
