/*
 * Hands the sticker's bitmap to the touch and drawing logic of TextStickerView. The content is the
 * bitmap's rectangle placed at the data's left and top. The base class maps that rectangle through
 * the data's matrix for hit tests and the selection frame, and drawContent paints the bitmap at
 * the same corner.
 */
package com.norsato.android.stickerlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norsato.android.widget.TextStickerView;

/**
 * A placed sticker: its bitmap drawn at (left, top) through its data's matrix.
 */
public class StickerView extends TextStickerView {
    public Bitmap bitmap;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public StickerView(Context context, Bitmap bitmap, StickerData data) {
        super(context, data);
        this.bitmap = bitmap;
    }

    public StickerData getStickerData() {
        return (StickerData) data;
    }

    @Override
    protected RectF getContentBounds() {
        StickerData d = getStickerData();
        // A 50×30 bitmap at left 10, top 20 gives the rectangle (10, 20, 60, 50), before the
        // matrix.
        return new RectF(d.left, d.top, d.left + bitmap.getWidth(), d.top + bitmap.getHeight());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(bitmap, getStickerData().left, getStickerData().top, paint);
    }
}
