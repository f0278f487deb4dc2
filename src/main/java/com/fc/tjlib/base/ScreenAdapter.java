/*
 * Rewrites a DisplayMetrics object in place so that dp units are proportional to the screen width.
 */
package com.fc.tjlib.base;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Scales a Resources' metrics so the screen is exactly designWidthDp wide in dp; layouts made for
 * that width then fill every screen the same way.
 */
public class ScreenAdapter {

    /**
     * The font scale the user chose is kept: scaledDensity keeps its ratio to density. Metrics
     * with no width yet are left alone.
     */
    public static void adapt(Resources res, int designWidthDp) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        if (width <= 0 || designWidthDp <= 0) {
            return;
        }
        // For example, a screen 1080 pixels wide with designWidthDp 360 gives density 3.0.
        float density = (float) width / designWidthDp;
        // Ratio of the system's scaledDensity to its density, e.g. 3.3 / 2.75 = 1.2, so text keeps
        // the user's scale. It is 1.0 when the system density is zero.
        float fontScale = system.density > 0 ? system.scaledDensity / system.density : 1.0f;
        metrics.density = density;
        metrics.scaledDensity = density * fontScale;
        // Density 3.0 gives 3.0 × 160 = 480 dpi.
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
