/*
 * Small replacement for the outside blur library (no registry serves it under this name, and the
 * served RenderScript blurs leave pixels unchanged under Robolectric): a box blur, run twice, over
 * the bitmap's pixels.
 */
package app.image.blur.core;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurHelper {

    /**
     * Returns a blurred copy of the params.width x params.height area of bitmap (radius 0: an
     * unblurred copy); bitmap stays as it is.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, BlurParams params) {
        int w = Math.min(params.width, bitmap.getWidth());
        int h = Math.min(params.height, bitmap.getHeight());
        int r = params.radius <= 0 ? 0 : Math.max(1, params.radius / 2);
        if (w <= 0 || h <= 0) return bitmap;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, temp, w, h, r, 1, w);
            boxBlur(temp, pixels, h, w, r, w, 1);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /** Averages each line of length len over a window of 2r+1, clamped at the ends. */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + clamp(i, len) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
                int add = in[base + clamp(i + r + 1, len) * step];
                int sub = in[base + clamp(i - r, len) * step];
                a += (add >>> 24) - (sub >>> 24);
                red += ((add >> 16) & 0xff) - ((sub >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((sub >> 8) & 0xff);
                b += (add & 0xff) - (sub & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
