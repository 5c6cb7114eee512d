/*
 * Places a TextStyle as a sticker view whose bounds and drawing both come from TextManager at the
 * current screen width, so it matches the export.
 */
package com.norsato.android.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.norsato.android.widget.TextStickerView;

/**
 * A placed text, drawn by TextManager.drawText as the export draws it.
 */
public class TextView2 extends TextStickerView {

    public TextView2(Context context, TextStyle style) {
        super(context, style);
        // The typeface is loaded from fontFile here, because styles read from a parcel arrive
        // without one.
        style.typeface = TypefaceCache.loadTypeface(context, style.fontFile);
    }

    public TextStyle getTextData() {
        return (TextStyle) data;
    }

    int screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected RectF getContentBounds() {
        // The layout is rebuilt on every call, so style changes show after the next invalidate.
        return TextManager.textBounds(TextManager.layout(getTextData(), screenWidth()), screenWidth());
    }

    @Override
    protected void drawContent(Canvas canvas) {
        TextManager.drawText(canvas, getTextData(), screenWidth());
    }
}
