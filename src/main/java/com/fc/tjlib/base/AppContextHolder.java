/*
 * Process-wide static holder for the Application context.
 */
package com.fc.tjlib.base;

import android.app.Application;
import android.content.Context;

/**
 * Holds the Application so code without a context of its own can reach one. init must run before
 * any getContext call; until then getContext returns null.
 */
public class AppContextHolder {

    /**
     * Static; each later init call replaces the stored Application.
     */
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Context getContext() {
        return application;
    }
}
