package com.norsato.android.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the collage: a background colour, a tiled pattern over it when one is set, and the
 * photos as a grid, or as overlapping turned prints for a scrapbook. Square or 3:4 upright.
 */
public class CollageView extends View {
    public final List<Bitmap> photos = new ArrayList<>();
    boolean square;
    boolean scrapBook;
    int backgroundColor = Color.WHITE;
    Bitmap pattern;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A plain colour background; it drops the pattern.
     */
    public void setColor(int color) {
        backgroundColor = color;
        pattern = null;
        invalidate();
    }

    /**
     * A pattern tiled over the background colour; null shows the colour again.
     */
    public void setPattern(Bitmap bitmap) {
        pattern = bitmap;
        invalidate();
    }

    /**
     * Width over height of the collage.
     */
    float ratio() {
        return square ? 1f : 0.75f;
    }

    /**
     * The collage drawn into a new bitmap of the given height.
     */
    public Bitmap export(int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(height * ratio()), height, Bitmap.Config.ARGB_8888);
        drawCollage(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The largest collage of its ratio, centred in the view.
        float w = Math.min(getWidth(), getHeight() * ratio());
        float h = w / ratio();
        canvas.save();
        canvas.translate((getWidth() - w) / 2, (getHeight() - h) / 2);
        canvas.clipRect(0, 0, w, h);
        drawCollage(canvas, w, h);
        canvas.restore();
    }

    void drawCollage(Canvas canvas, float w, float h) {
        paint.setShader(null);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, w, h, paint);
        if (pattern != null && !pattern.isRecycled()) {
            paint.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
        int n = photos.size();
        if (n == 0) return;
        int columns = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + columns - 1) / columns;
        float margin = Math.min(w, h) * 0.02f;
        float cellW = (w - margin * (columns + 1)) / columns;
        float cellH = (h - margin * (rows + 1)) / rows;
        for (int i = 0; i < n; i++) {
            float left = margin + (i % columns) * (cellW + margin);
            float top = margin + (i / columns) * (cellH + margin);
            RectF cell = new RectF(left, top, left + cellW, top + cellH);
            if (scrapBook) {
                drawPrint(canvas, photos.get(i), cell, i % 2 == 0 ? -8 : 8);
            } else {
                drawCropped(canvas, photos.get(i), cell);
            }
        }
    }

    /**
     * The photo centre-cropped to fill the cell.
     */
    void drawCropped(Canvas canvas, Bitmap photo, RectF cell) {
        float scale = Math.max(cell.width() / photo.getWidth(), cell.height() / photo.getHeight());
        int srcW = Math.round(cell.width() / scale);
        int srcH = Math.round(cell.height() / scale);
        int x = (photo.getWidth() - srcW) / 2;
        int y = (photo.getHeight() - srcH) / 2;
        canvas.drawBitmap(photo, new Rect(x, y, x + srcW, y + srcH), cell, paint);
    }

    /**
     * The whole photo in a white border, a third larger than its cell and turned by angle, so
     * that neighbours overlap.
     */
    void drawPrint(Canvas canvas, Bitmap photo, RectF cell, float angle) {
        float scale = Math.min(cell.width() / photo.getWidth(), cell.height() / photo.getHeight()) * 1.3f;
        float halfW = photo.getWidth() * scale / 2;
        float halfH = photo.getHeight() * scale / 2;
        float border = Math.max(halfW, halfH) * 0.06f;
        RectF print = new RectF(cell.centerX() - halfW, cell.centerY() - halfH,
                cell.centerX() + halfW, cell.centerY() + halfH);
        canvas.save();
        canvas.rotate(angle, cell.centerX(), cell.centerY());
        paint.setColor(Color.WHITE);
        canvas.drawRect(print.left - border, print.top - border, print.right + border,
                print.bottom + border, paint);
        canvas.drawBitmap(photo, null, print, paint);
        canvas.restore();
    }
}
