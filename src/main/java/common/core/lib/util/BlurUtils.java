/*
 * Produces soft backgrounds by shrinking a bitmap and blurring the small copy, which cuts the work
 * by about the square of the scale. boxBlur keeps a running per-channel sum along each row or
 * column, and clamp supplies the edge pixels.
 */
package common.core.lib.util;

import android.graphics.Bitmap;

/**
 * Blurs pictures for soft backgrounds.
 */
public class BlurUtils {

    /**
     * Returns a new bitmap, scale times smaller than the source in each side, blurred with a box
     * blur of the given radius (in pixels of the smaller copy) run twice across and down, which is
     * close to a Gaussian blur. The source is left as it is; radius 0 or less only scales.
     */
    public static Bitmap blur(Bitmap source, int radius, int scale) {
        int factor = Math.max(1, scale);
        // Integer division rounds down and at least 1 pixel is kept. For example, 1080×720 at
        // scale 4 gives 270×180.
        int w = Math.max(1, source.getWidth() / factor);
        int h = Math.max(1, source.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        Bitmap out = small.copy(Bitmap.Config.ARGB_8888, true);
        // createScaledBitmap may return the source itself, which must not be recycled; in every
        // other case the intermediate copy is freed.
        if (small != source && small != out) {
            small.recycle();
        }
        if (radius <= 0) {
            return out;
        }
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            // The horizontal pass writes into buffer and the vertical pass writes back into
            // pixels, so pixels holds the result after each iteration.
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One box pass over rows (horizontal) or columns, with running sums per channel; pixels past
     * an edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        // Number of pixels averaged for each output pixel; radius 3 averages 7.
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                // Builds the sum for output pixel 0. With radius 2, indexes -2 and -1 clamp to 0,
                // so the first pixel counts three times.
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates each channel's average. Using >>> on alpha avoids
                // sign extension from the top bit.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slides the window by one pixel: it drops the pixel at i-radius and adds the one
                // at i+radius+1, both clamped at the edges.
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
