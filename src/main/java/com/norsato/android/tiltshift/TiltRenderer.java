/*
 * Overlays a blurred copy on the sharp picture the caller has already drawn at w×h, leaving the
 * model's zone sharp. The blurred bitmap is stretched to w×h in an offscreen layer. A gradient
 * drawn with DST_IN then scales its alpha: clear within r of the centre (radial) or of the line y
 * = cy (linear), fading to opaque at 2r, and opaque beyond that through CLAMP.
 */
package com.norsato.android.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

/**
 * Draws the blurred picture over the sharp one everywhere but the model's sharp zone. The blur
 * fades in over a band as wide as the zone's size beyond its edge.
 */
public class TiltRenderer {

    public static void render(Canvas canvas, Bitmap blurred, int w, int h, EffectModel model) {
        if (model == null || model.type == EffectModel.EffectType.NONE) {
            return;
        }
        EffectModel.Params p = model.getParams();
        // Example: size 0.15 on a 400×300 picture gives r = 45, so the fade runs from 45 to 90
        // pixels; the floor of 1 keeps gradients at least 2 pixels long.
        float r = Math.max(1.0f, p.size * Math.min(w, h));
        float cx = p.x * w;
        float cy = p.y * h;
        int[] colors;
        float[] stops;
        Shader mask;
        if (model.type == EffectModel.EffectType.RADIAL) {
            colors = new int[]{0, 0, 0xFF000000};
            stops = new float[]{0.0f, 0.5f, 1.0f};
            mask = new RadialGradient(cx, cy, 2 * r, colors, stops, Shader.TileMode.CLAMP);
        } else {
            colors = new int[]{0xFF000000, 0, 0, 0xFF000000};
            stops = new float[]{0.0f, 0.25f, 0.75f, 1.0f};
            mask = new LinearGradient(0, cy - 2 * r, 0, cy + 2 * r, colors, stops, Shader.TileMode.CLAMP);
        }
        // The separate layer lets DST_IN cut only the blurred copy; drawn straight onto the
        // canvas, it would also erase the sharp picture.
        int layer = canvas.saveLayer(0, 0, w, h, null);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(blurred, new Rect(0, 0, blurred.getWidth(), blurred.getHeight()), new Rect(0, 0, w, h), paint);
        Paint maskPaint = new Paint();
        maskPaint.setShader(mask);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, w, h, maskPaint);
        canvas.restoreToCount(layer);
    }
}
