/*
 * Tracks at most two pointer ids. DOWN sets the first id, and the next POINTER_DOWN sets the
 * second and records the line's angle. Each MOVE while both are held computes the start angle
 * minus the current one, wraps it into range, stores it and calls the listener. Further fingers
 * are ignored, and the angle keeps its last value after the fingers lift.
 */
package com.norsato.android.widget;

import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports how far it has turned since the
 * second finger came down, in degrees (-180..180; a clockwise turn on screen gives a negative
 * angle).
 */
public class RotationDetector {
    public interface RotationListener {
        void onRotation(RotationDetector rotationDetector);
    }

    private static final int NONE = -1;

    private final RotationListener listener;
    private int firstId = NONE, secondId = NONE;
    private float startAngle;
    private float angle;

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstId = event.getPointerId(0);
                secondId = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (firstId != NONE && secondId == NONE) {
                    secondId = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    // Reset here, so getAngle reads 0 for a new turn until its first MOVE.
                    angle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstId != NONE && secondId != NONE) {
                    float a = startAngle - lineAngle(event);
                    // Example: a start line at 170° that is now at −170° gives 340, which wraps to
                    // −20, a 20° clockwise turn rather than 340°.
                    if (a < -180f) a += 360f;
                    if (a > 180f) a -= 360f;
                    angle = a;
                    if (listener != null) listener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger left down keeps the pan; a new second finger starts a new turn.
                int up = event.getPointerId(event.getActionIndex());
                if (up == firstId) {
                    firstId = secondId;
                    secondId = NONE;
                } else if (up == secondId) {
                    secondId = NONE;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstId = NONE;
                secondId = NONE;
                break;
        }
        return true;
    }

    private float lineAngle(MotionEvent event) {
        // Both ids must be down in this event; the angle is that of the vector from the first
        // finger to the second, in degrees with y pointing down.
        int i = event.findPointerIndex(firstId);
        int j = event.findPointerIndex(secondId);
        return (float) Math.toDegrees(Math.atan2(event.getY(j) - event.getY(i),
                event.getX(j) - event.getX(i)));
    }
}
