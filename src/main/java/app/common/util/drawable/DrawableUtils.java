/*
 * Builds a GradientDrawable in code: a solid-colored rectangle whose four corners share one radius
 * in pixels.
 */
package app.common.util.drawable;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Shape drawables made in code.
 */
public class DrawableUtils {

    /**
     * A filled rectangle with round corners. color is a Color.parseColor string such as "#FF632A".
     */
    public static GradientDrawable roundRect(float radiusPx, String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radiusPx);
        // parseColor throws IllegalArgumentException on text it cannot read, so a bad color string
        // fails here and not at draw time.
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }
}
