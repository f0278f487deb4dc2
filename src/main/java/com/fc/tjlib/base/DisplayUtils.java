/*
 * Converts dp to pixels using the density of the app's resources.
 */
package com.fc.tjlib.base;

import android.content.Context;
import android.content.res.Resources;

/**
 * Unit conversions with the app's (adapted) display density.
 */
public class DisplayUtils {

    /**
     * dp to pixels, rounded to the nearest pixel. Falls back to the system density before
     * AppContextHolder is set.
     */
    public static int dp2px(float dp) {
        Context context = AppContextHolder.getContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        // Adding 0.5 before truncating rounds positive values. For example, 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28 px.
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }
}
