/*
 * Downscales a source bitmap to 40% with even dimensions and runs it through BlurHelper, caching
 * the scaled and blurred bitmaps between calls. applyBlur returns the cached result when the
 * source and the clamped radius are unchanged. It rescales only when the source changes, and
 * otherwise redraws the cached scaled pixels into the existing blurred buffer. recycle releases
 * both owned bitmaps, and the static helpers draw into new ARGB_8888 bitmaps.
 */
package com.norsato.android.squareartlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import app.image.blur.core.BlurHelper;
import app.image.blur.core.BlurParams;

public class BlurProcessor {
    private final static String TAG = "BlurProcessor";
    Bitmap blurredBitmap;
    Bitmap scaledBitmap;
    // The source that scaledBitmap was made from; only compared, never drawn or recycled here.
    Bitmap sourceBitmap;

    /**
     * Starts at -1. applyBlur only ever stores a radius of at least 2, so the first call can never
     * hit the cache.
     */
    int radius = -1;

    Matrix matrix = new Matrix();
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public Bitmap applyBlur(final Context context, final Bitmap src, int radius) {

        // Must be taken before sourceBitmap is replaced below. A new source forces a fresh blurred
        // copy instead of redrawing into the old buffer.
        final boolean shouldRecreate = sourceBitmap != src;
        // Radius is clamped from below, so 0 or 1 is treated as 2.
        radius = Math.max(2, radius);

        // Cache hit only when the radius, the source reference and a live blurred bitmap all
        // match.
        if (this.radius == radius && blurredBitmap != null && !blurredBitmap.isRecycled() && sourceBitmap == src) {
            return blurredBitmap;
        }

        float scale = 0.4f;
        if (scaledBitmap == null || sourceBitmap != src) {
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            // Downscale the source to even dimensions and cache it
            int scaledWidth = Math.round(src.getWidth() * scale);
            int scaledHeight = Math.round(src.getHeight() * scale);
            // Odd sizes are bumped up by one to make them even; for example, a width of 1003 gives
            // 401.2, which rounds to 401 and then becomes 402.
            scaledWidth = scaledWidth % 2 == 1 ? scaledWidth + 1 : scaledWidth;
            scaledHeight = scaledHeight % 2 == 1 ? scaledHeight + 1 : scaledHeight;
            // A tiny source can round to 0, for example 1 × 0.4 = 0.4 → 0, and is then forced to 2
            // so bitmap creation gets a positive size.
            scaledWidth = scaledWidth > 0 ? scaledWidth : 2;
            scaledHeight = scaledHeight > 0 ? scaledHeight : 2;

            // Older API levels scale through the matrix-based helper below instead of
            // createScaledBitmap.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPurgeable = true;
                if (src != null && !src.isRecycled()) {
                    scaledBitmap = scaleBitmap(src, scaledWidth, scaledHeight, false);
                }
            } else {
                if (src != null && !src.isRecycled()) {
                    scaledBitmap = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, false);
                }
            }
            sourceBitmap = src;

        }

        // Still null when the source was already recycled on a fresh scale.
        if (scaledBitmap == null) return null;

        // With the same source, scaledBitmap was not rebuilt, so drawing it at the origin
        // overwrites the previously blurred pixels before they are blurred again at the new
        // radius.
        if (blurredBitmap != null && !blurredBitmap.isRecycled() && !shouldRecreate) {
            new Canvas(blurredBitmap).drawBitmap(scaledBitmap, 0, 0, paint);
        } else {
            // copy with true returns a mutable bitmap, which later calls need so they can draw
            // into it through a Canvas.
            blurredBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        // Without a context no blur runs: the result is the plain downscaled copy, and the radius
        // is still recorded as applied.
        if (context != null) {
            BlurParams params = new BlurParams();
            params.width = blurredBitmap.getWidth();
            params.height = blurredBitmap.getHeight();
            params.radius = radius;
            blurredBitmap = BlurHelper.blur(context, blurredBitmap, params);
        }
        // Remember the radius so an unchanged radius can reuse blurredBitmap
        this.radius = radius;

        return blurredBitmap;
    }

    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h, boolean antialias) {
        Bitmap tempImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(tempImage);
        Paint paint = new Paint();
        paint.setFilterBitmap(antialias);
        // Offsetting by -x, -y puts source pixel (x, y) at the origin. Any part of the w × h area
        // beyond the source stays at the new bitmap's initial transparent pixels.
        canvas.drawBitmap(bitmap, -x, -y, paint);

        return tempImage;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int w, int h, boolean antialias) {
        Matrix m = new Matrix();
        // Per-axis factors, for example 1000 px down to 400 px gives 0.4.
        m.setScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        Bitmap tempImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(tempImage);
        Paint paint = new Paint();
        paint.setFilterBitmap(antialias);
        canvas.drawBitmap(bitmap, m, paint);
        return tempImage;
    }

    /**
     * Clearing sourceBitmap as well makes the next applyBlur rescale and copy from scratch.
     */
    public void recycle() {
        if (blurredBitmap != null)
            blurredBitmap.recycle();
        blurredBitmap = null;

        if (scaledBitmap != null)
            scaledBitmap.recycle();
        scaledBitmap = null;
        sourceBitmap = null;
    }

    public int getRadius() {
        return radius;
    }
}
