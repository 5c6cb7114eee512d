package com.norsato.android.pattern;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import beauty.plus.sweet.snap.camera.R;

/**
 * The effect lists' images. Entry 0 of each list means "none". The border, texture and overlay
 * images are decoded with BitmapFactory and stretched over the picture; blendModes gives each
 * texture's blend (BLEND_MULTIPLY, BLEND_OVERLAY, anything else screens).
 */
public class PatternTables {

    public static final int BLEND_MULTIPLY = 1;
    public static final int BLEND_OVERLAY = 2;

    public static final int[] borderIds = {R.drawable.thumb_none, R.drawable.border_1, R.drawable.border_2, R.drawable.border_3, R.drawable.border_4};
    public static final int[] borderThumbIds = borderIds;
    public static final int[] textureIds = {R.drawable.thumb_none, R.drawable.texture_1, R.drawable.texture_2, R.drawable.texture_3, R.drawable.texture_4};
    public static final int[] textureThumbIds = textureIds;
    public static final int[] blendModes = {0, BLEND_MULTIPLY, BLEND_OVERLAY, 0, BLEND_MULTIPLY};
    public static final int[] overlayIds = {R.drawable.thumb_none, R.drawable.overlay_1, R.drawable.overlay_2, R.drawable.overlay_3, R.drawable.overlay_4};
    public static final int[] overlayThumbIds = overlayIds;
    /**
     * 0 is none, 1 to 33 the colour effects, then the light filters.
     */
    public static final int[] filterThumbIds = {R.drawable.thumb_none, R.drawable.fx_1, R.drawable.fx_2, R.drawable.fx_3, R.drawable.fx_4, R.drawable.fx_5, R.drawable.fx_6, R.drawable.fx_7, R.drawable.fx_8, R.drawable.fx_9, R.drawable.fx_10, R.drawable.fx_11, R.drawable.fx_12, R.drawable.fx_13, R.drawable.fx_14, R.drawable.fx_15, R.drawable.fx_16, R.drawable.fx_17, R.drawable.fx_18, R.drawable.fx_19, R.drawable.fx_20, R.drawable.fx_21, R.drawable.fx_22, R.drawable.fx_23, R.drawable.fx_24, R.drawable.fx_25, R.drawable.fx_26, R.drawable.fx_27, R.drawable.fx_28, R.drawable.fx_29, R.drawable.fx_30, R.drawable.fx_31, R.drawable.fx_32, R.drawable.fx_33,
            R.drawable.light_1, R.drawable.light_2, R.drawable.light_3, R.drawable.light_4};

    static final SparseArray<Bitmap> cache = new SparseArray<Bitmap>();

    /**
     * About five thumbnails across the screen.
     */
    public static int computeThumbWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels / 5;
    }

    /**
     * The most memory, in bytes, that the app may use.
     */
    public static long getMemoryLevel() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Recycles and drops the pattern images that PatternLoader decoded.
     */
    public static void releasePatterns(Context context) {
        synchronized (cache) {
            for (int i = 0; i < cache.size(); i++) {
                cache.valueAt(i).recycle();
            }
            cache.clear();
        }
    }

    /**
     * Decodes the given pattern images in the background ahead of their first use.
     */
    public static class PatternLoader extends Thread {
        final Context context;
        final int[] ids;

        public PatternLoader(Context context, int[] ids) {
            this.context = context;
            this.ids = ids;
        }

        @Override
        public void run() {
            for (int i = 1; i < ids.length; i++) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), ids[i]);
                synchronized (cache) {
                    if (bitmap != null && cache.get(ids[i]) == null) {
                        cache.put(ids[i], bitmap);
                    }
                }
            }
        }
    }

    /**
     * Releases the decoded pattern images in the background.
     */
    public static class PatternCache extends Thread {
        final Context context;

        public PatternCache(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            releasePatterns(context);
        }
    }
}
