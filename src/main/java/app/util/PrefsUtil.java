/*
 * Wraps one private preferences file behind a singleton with typed getters and setters. Each call
 * fetches the store again through AppContextHolder, so that holder must have a context before the
 * first use.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fc.tjlib.base.AppContextHolder;

/**
 * Key-value settings kept in one SharedPreferences file of the app. getInstance() and getPrefs()
 * give the same store. Each put is applied at once in memory and written to disk in the
 * background.
 */
public class PrefsUtil {

    private static final String PREFS_NAME = "app_prefs";
    /**
     * Created when the class loads. It holds no state, so both accessors returning it is all the
     * singleton does.
     */
    private static final PrefsUtil instance = new PrefsUtil();

    private PrefsUtil() {
    }

    public static PrefsUtil getInstance() {
        return instance;
    }

    public static PrefsUtil getPrefs() {
        return instance;
    }

    /**
     * Read from the current AppContextHolder context on every call, so a new Application gets
     * its own store.
     */
    private SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        // Missing keys give the default. A key stored with another type makes SharedPreferences
        // throw ClassCastException.
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply reports no failure, and a value written just before the process dies may not have
        // reached disk yet.
        prefs().edit().putString(key, value).apply();
    }
}
