package com.norsato.android.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import beauty.plus.sweet.snap.camera.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    static int[] edges(CropView view) {
        return new int[]{view.getLeftPos(), view.getTopPos(), view.getRightPos(), view.getBottomPos()};
    }

    @Test
    public void modesSetTheLargestCentredCropOfTheirAspect() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        CropView view = new CropView(RuntimeEnvironment.getApplication(), null, 1080, 1920, bitmap, 1);
        assertArrayEquals(new int[]{0, 0, 200, 100}, edges(view));

        view.setMode(1);
        assertArrayEquals(new int[]{50, 0, 150, 100}, edges(view));
        view.setMode(5);
        assertArrayEquals(new int[]{67, 0, 133, 100}, edges(view));
        // Out of range keeps mode 5 and reapplies its ratio.
        view.setMode(11);
        assertArrayEquals(new int[]{67, 0, 133, 100}, edges(view));
        // 16:9 is narrower than 2:1, so the crop spans the full height.
        view.setMode(10);
        assertArrayEquals(new int[]{11, 0, 189, 100}, edges(view));
    }

    @Test
    public void touchesMoveCornersAndDragTheCropInsideTheImage() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        CropView view = new CropView(RuntimeEnvironment.getApplication(), null, 1080, 1920, bitmap, 1);
        float s = view.mScale, inset = view.mInset;

        // Free mode: the bottom-right corner follows the finger.
        touch(view, MotionEvent.ACTION_DOWN, inset + 200 * s, inset + 100 * s);
        touch(view, MotionEvent.ACTION_MOVE, inset + 150 * s, inset + 80 * s);
        touch(view, MotionEvent.ACTION_UP, inset + 150 * s, inset + 80 * s);
        assertArrayEquals(new int[]{0, 0, 150, 80}, edges(view));

        // A drag from inside moves the whole crop, stopped at the image's edge.
        touch(view, MotionEvent.ACTION_DOWN, inset + 50 * s, inset + 40 * s);
        touch(view, MotionEvent.ACTION_MOVE, inset + 150 * s, inset + 90 * s);
        assertArrayEquals(new int[]{50, 20, 200, 100}, edges(view));
    }

    @Test
    public void aLoadedFileReportsEdgesInItsOwnPixels() throws Exception {
        Bitmap big = Bitmap.createBitmap(2000, 800, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropView view = new CropView(RuntimeEnvironment.getApplication(), file.getPath(), 1080, 1920, null, 1);
        int sample = view.mOutputScale;
        assertTrue(sample > 1);
        assertEquals(2000 / sample, view.mBitmap.getWidth());
        assertEquals(800, view.mOriginalHeight);
        assertArrayEquals(new int[]{0, 0, 2000, 800}, edges(view));
    }

    static void touch(CropView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void fragmentButtonsSelectModesAndReachTheCallback() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CropFragment fragment = new CropFragment();
        final List<String> calls = new ArrayList<>();
        fragment.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        fragment.setCallback(new CropFragment.CropCallback() {
            @Override public void onCrop(int left, int top, int right, int bottom) {
                calls.add("crop " + left + "," + top + "," + right + "," + bottom);
            }
            @Override public void onCancel() {
                calls.add("cancel");
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "crop").commitNow();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Button square = activity.findViewById(R.id.button2);
        square.performClick();
        assertEquals(1, fragment.mCropView.mMode);
        assertEquals(activity.getResources().getColor(R.color.white), square.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.black_50),
                ((Button) activity.findViewById(R.id.button1)).getCurrentTextColor());

        activity.findViewById(R.id.button_apply_action).performClick();
        activity.findViewById(R.id.button_ok).performClick();
        activity.findViewById(R.id.button_cancel_action).performClick();
        assertEquals("[crop 50,0,150,100, crop 50,0,150,100, cancel]", calls.toString());
    }
}
