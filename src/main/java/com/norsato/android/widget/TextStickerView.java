/*
 * Keeps all placement in the TextData's matrix. onDraw concatenates the matrix, and the subclass
 * draws its content and bounds in unmapped coordinates. onTouchEvent edits the matrix in place
 * with post-operations in view coordinates. A DOWN is taken only when its point, mapped back
 * through the inverse matrix, lies in getContentBounds; the view then deselects every sibling and
 * selects itself. One finger translates; with two, the matrix is scaled and turned about the
 * previous midpoint, then moved by the midpoint's shift.
 */
package com.norsato.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.RectF;

import com.norsato.android.canvas.TextData;

/**
 * A text or sticker placed over the picture, filling its container: one finger drags it, two
 * fingers scale and turn it. Touches outside its content fall through to the views below. A tap
 * selects it; a tap on the selected one clicks it.
 */
public abstract class TextStickerView extends View {

    public interface DecorateTouchListener {
        void onTouchUp(TextData data);
    }

    protected TextData data;
    DecorateTouchListener touchUpListener;
    Paint framePaint = new Paint();
    /**
     * Gesture state kept between events: lastX and lastY hold the previous one-finger point or
     * two-finger midpoint, and lastDistance and lastAngle hold the previous span and line angle of
     * pointers 0 and 1. A lastDistance of 0 means there is no pinch baseline.
     */
    float lastX, lastY, lastDistance, lastAngle;
    /**
     * moved is cleared on DOWN and set by any shift or second finger. wasSelected holds the
     * selection before this DOWN, so a still tap clicks only a view that was already selected.
     */
    boolean moved, wasSelected;

    public TextStickerView(Context context, TextData data) {
        super(context);
        this.data = data;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
    }

    /** The content's rectangle before the matrix. */
    protected abstract RectF getContentBounds();

    protected abstract void drawContent(Canvas canvas);

    public TextData getData() {
        return data;
    }

    public void setMatrix(Matrix matrix) {
        data.getMatrix().set(matrix);
        invalidate();
    }

    public void setOnDecorateViewTouchUp(DecorateTouchListener listener) {
        touchUpListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(data.getMatrix());
        drawContent(canvas);
        if (isSelected()) canvas.drawRect(getContentBounds(), framePaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix m = data.getMatrix();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] p = {event.getX(), event.getY()};
                Matrix inverse = new Matrix();
                m.invert(inverse);
                inverse.mapPoints(p);
                // Returning false on DOWN hands the whole gesture to the views below; this view
                // receives none of its later events.
                if (!getContentBounds().contains(p[0], p[1])) return false;
                wasSelected = isSelected();
                ViewGroup parent = (ViewGroup) getParent();
                for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setSelected(false);
                }
                setSelected(true);
                moved = false;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                lastDistance = distance(event);
                lastAngle = angle(event);
                lastX = (event.getX(0) + event.getX(1)) / 2;
                lastY = (event.getY(0) + event.getY(1)) / 2;
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX(), y = event.getY();
                // The lastDistance check also rules out division by zero. After a finger lifts,
                // which zeroes lastDistance, two remaining fingers only translate until another
                // finger comes down.
                if (event.getPointerCount() >= 2 && lastDistance > 0) {
                    x = (event.getX(0) + event.getX(1)) / 2;
                    y = (event.getY(0) + event.getY(1)) / 2;
                    float d = distance(event), a = angle(event);
                    // Example: fingers 100 px apart moving to 150 px scale by 1.5 about the old
                    // midpoint, and a line angle going from 30° to 40° turns it by 10°.
                    m.postScale(d / lastDistance, d / lastDistance, lastX, lastY);
                    m.postRotate(a - lastAngle, lastX, lastY);
                    lastDistance = d;
                    lastAngle = a;
                }
                if (x != lastX || y != lastY) moved = true;
                m.postTranslate(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The pointer that stays becomes the drag anchor, so the next MOVE does not jump
                // by the distance between the fingers.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                lastDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                if (touchUpListener != null) touchUpListener.onTouchUp(data);
                if (!moved && wasSelected) performClick();
                invalidate();
                break;
        }
        return true;
    }

    static float distance(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }
}
