/*
 * Checks CropView's crop rectangle, read through edges in the bitmap's own pixels as left, top,
 * right, bottom. It covers the rectangle set by each aspect mode, how it changes under touch
 * drags, and loading from a file path with down-sampling. Every view is built with the same 1080
 * and 1920 and the same last argument of 1. It is given either an in-memory bitmap or a path.
 */
package com.norsato.android.crop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.norsato.android.framelibrary.FrameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {

    static int[] edges(CropView view) {
        return new int[]{view.getLeftPos(), view.getTopPos(), view.getRightPos(), view.getBottomPos()};
    }

    /**
     * For a 200 x 100 bitmap each ratio is fitted to the 100-pixel height and centred. Mode 1
     * gives width 100, so left = (200 - 100) / 2 = 50. Mode 5 gives width about 66.7, so the edges
     * are 67..133. For 16:9 the width is 100 * 16 / 9 ≈ 177.8, so the edges are 11..189.
     */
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
        // mScale converts bitmap pixels to view pixels and mInset offsets them, so each touch
        // below is written in bitmap pixels.
        float s = view.mScale, inset = view.mInset;

        // Free mode: the bottom-right corner follows the finger.
        touch(view, MotionEvent.ACTION_DOWN, inset + 200 * s, inset + 100 * s);
        touch(view, MotionEvent.ACTION_MOVE, inset + 150 * s, inset + 80 * s);
        touch(view, MotionEvent.ACTION_UP, inset + 150 * s, inset + 80 * s);
        assertArrayEquals(new int[]{0, 0, 150, 80}, edges(view));

        // A drag from inside moves the whole crop, stopped at the image's edge.
        touch(view, MotionEvent.ACTION_DOWN, inset + 50 * s, inset + 40 * s);
        // The move is +100, +50 in bitmap pixels, which would put the 150 x 80 crop at 100..250 by
        // 50..130. It is clamped instead to 50..200 by 20..100, keeping its size.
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
        // mOutputScale is the sample factor used to decode the 2000 x 800 file below full size.
        // mOriginalHeight and the edges keep the file's own pixel counts.
        int sample = view.mOutputScale;
        assertTrue(sample > 1);
        assertEquals(2000 / sample, view.mBitmap.getWidth());
        assertEquals(800, view.mOriginalHeight);
        assertArrayEquals(new int[]{0, 0, 2000, 800}, edges(view));

        // A file that does not decode leaves an empty view that still draws and takes touches.
        view = new CropView(RuntimeEnvironment.getApplication(), FrameTest.notAPicture().getPath(), 1080, 1920, null, 1);
        assertNull(view.mBitmap);
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // The draw and the touch must not throw even though mBitmap is null.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
    }

    static void touch(CropView view, int action, float x, float y) {
        // The down and event times are the same, so each event is handled on its own, with meta
        // state 0.
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
