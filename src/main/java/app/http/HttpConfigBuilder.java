/*
 * Collects the login url and the logging mode. build then reads the app's package name and version
 * name to fix a User-Agent string into an immutable Config. build can be called more than once,
 * and HttpClient only sees a Config after init.
 */
package app.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Builds the settings HttpClient.init takes. The context names the app in the User-Agent header.
 */
public class HttpConfigBuilder {

    /** Logs failures only. */
    public static final int MODE_RELEASE = 0;
    /** Also logs every request and answer. */
    public static final int MODE_DEBUG = 1;

    private final Context context;
    private String loginUrl;
    private int mode = MODE_RELEASE;

    public HttpConfigBuilder(Context context) {
        // Keeps the application context when there is one, so holding the builder does not also
        // hold an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The login request's form carries device ids and phone codes, so it is never logged nor put
     * in an HttpError (whose request goes into error reports): only its url is.
     */
    public HttpConfigBuilder setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
        return this;
    }

    public HttpConfigBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public Config build() {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName becomes empty. For example, a package a.b with no version name
            // gives "a.b/ (Android <release>; <model>)".
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            // no version in the header
        }
        String userAgent = context.getPackageName() + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        return new Config(userAgent, loginUrl, mode);
    }

    /**
     * The built settings; fixed once made.
     */
    public static final class Config {
        final String userAgent;
        final String loginUrl;
        /**
         * HttpClient compares this only with MODE_DEBUG, so any value other than 1 behaves like
         * MODE_RELEASE.
         */
        final int mode;

        Config(String userAgent, String loginUrl, int mode) {
            this.userAgent = userAgent;
            this.loginUrl = loginUrl;
            this.mode = mode;
        }
    }
}
