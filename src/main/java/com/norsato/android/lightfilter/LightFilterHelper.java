package com.norsato.android.lightfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import beauty.plus.sweet.snap.camera.R;

/**
 * The light filters that follow the 33 colour effects: each screens one light image, stretched
 * to the picture, over it. Indices outside the table leave the picture as it is.
 */
public class LightFilterHelper {

    static final int[] lightIds = {R.drawable.light_1, R.drawable.light_2, R.drawable.light_3, R.drawable.light_4};

    Context context;

    public LightFilterHelper(Context context) {
        this.context = context;
    }

    public void applyFilter(Bitmap bitmap, int index) {
        if (index < 0 || index >= lightIds.length) {
            return;
        }
        Bitmap light = BitmapFactory.decodeResource(context.getResources(), lightIds[index]);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        new Canvas(bitmap).drawBitmap(light, new Rect(0, 0, light.getWidth(), light.getHeight()),
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        light.recycle();
    }
}
