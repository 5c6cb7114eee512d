package com.norsato.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands in for the frame editor in the sticker and text tests until it lands: a FragmentActivity
 * holding the text-and-sticker container under the panel container.
 */
public class PanelHost {
    public static final int PANEL_ID = 1002;
    public ActivityController<FragmentActivity> controller;
    public FragmentActivity activity;
    public FrameLayout container;

    public PanelHost(Bundle state) {
        controller = Robolectric.buildActivity(FragmentActivity.class).create(state);
        activity = controller.get();
        FrameLayout root = new FrameLayout(activity);
        container = new FrameLayout(activity);
        FrameLayout panel = new FrameLayout(activity);
        panel.setId(PANEL_ID);
        root.addView(container);
        root.addView(panel);
        activity.setContentView(root);
        controller.start().postCreate(state).resume().visible();
        idle();
    }

    /** Saves the state into outState, ends this host and returns the state as a parcel brings it back. */
    public Bundle finish(Bundle outState) {
        controller.saveInstanceState(outState).pause().stop().destroy();
        Parcel parcel = Parcel.obtain();
        outState.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle state = Bundle.CREATOR.createFromParcel(parcel);
        state.setClassLoader(PanelHost.class.getClassLoader());
        return state;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the centre of a placed text or sticker shows. */
    public static float[] centre(TextStickerView view) {
        RectF r = view.getContentBounds();
        float[] p = {r.centerX(), r.centerY()};
        view.getData().getMatrix().mapPoints(p);
        return p;
    }

    /** A touch event with one pointer per (x, y) pair. */
    public static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
