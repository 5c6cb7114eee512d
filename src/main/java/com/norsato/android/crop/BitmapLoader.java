package com.norsato.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Decodes image files subsampled by a power of two so that neither side exceeds a maximum.
 */
public class BitmapLoader {

    /**
     * Returns null when the file does not decode. scaleOut[0] receives the subsample factor and
     * heightOut[0] the file's full height. A maxSize of 0 or less decodes at full size.
     */
    public static Bitmap loadBitmap(String path, int maxSize, int[] scaleOut, int[] heightOut) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        int sample = 1;
        while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            scaleOut[0] = sample;
            heightOut[0] = options.outHeight * sample;
        }
        return bitmap;
    }

    /** The screen's longer side: a larger picture cannot be shown sharper while cropping. */
    public static int getMaxSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
