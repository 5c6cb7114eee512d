/*
 * Checks BlurProcessor on a bitmap that is black on the left and white on the right, where a blur
 * should grey only the edge between them. The first test covers the downscaling and that the
 * source is left unchanged. The second covers the processor's cached scaled copy and result, which
 * are reused or rebuilt depending on the source and radius and cleared by recycle.
 */
package com.norsato.android.squareartlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurProcessorTest {

    /** Left half black, right half white. */
    static Bitmap halves(int w, int h) {
        // The bitmap is filled white first, then its left w / 2 columns are painted black; for w =
        // 100 the edge falls between x = 49 and x = 50.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < h; y++) for (int x = 0; x < w / 2; x++) bitmap.setPixel(x, y, Color.BLACK);
        return bitmap;
    }

    @Test
    public void blursTheEdgeOfADownscaledCopy() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap src = halves(100, 50);
        Bitmap blurred = new BlurProcessor().applyBlur(context, src, 8);

        // A 100 × 50 source comes back 40 × 20, so the blur runs on a copy scaled by 0.4 and the
        // edge lands near x = 20.
        assertEquals(40, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        int atEdge = Color.red(blurred.getPixel(20, 10));
        assertTrue("edge is grey, was " + atEdge, atEdge > 40 && atEdge < 215);
        // The outermost columns stay pure black and pure white, so the blur only reaches the
        // pixels near the edge.
        assertEquals(Color.BLACK, blurred.getPixel(0, 10));
        assertEquals(Color.WHITE, blurred.getPixel(39, 10));
        // The source still has its black column, so the blur never writes into the caller's
        // bitmap.
        assertEquals(Color.BLACK, src.getPixel(49, 10));
    }

    @Test
    public void reusesTheResultOnlyForTheCachedSourceAndRadius() {
        Context context = RuntimeEnvironment.getApplication();
        BlurProcessor processor = new BlurProcessor();
        Bitmap src = halves(100, 50);
        Bitmap first = processor.applyBlur(context, src, 1);
        // A requested radius of 1 is raised to 2.
        assertEquals(2, processor.getRadius());
        // With radius 2, x = 16 is four pixels from the edge and stays black.
        assertEquals(Color.BLACK, first.getPixel(16, 10));

        // Radii below 2 share the cache entry of 2 while the source is the same.
        Bitmap scaled = processor.scaledBitmap;
        assertSame(first, processor.applyBlur(context, src, 0));
        assertSame(scaled, processor.scaledBitmap);

        // A larger radius blurs the unblurred pixels again, so the edge spreads further.
        Bitmap wider = processor.applyBlur(context, src, 8);
        assertEquals(8, processor.getRadius());
        assertTrue(Color.red(wider.getPixel(16, 10)) > 0);
        assertSame(scaled, processor.scaledBitmap);
        // Another source is scaled afresh.
        assertEquals(40, processor.applyBlur(context, halves(50, 100), 8).getHeight());

        processor.recycle();
        // recycle drops the cached result.
        assertNull(processor.blurredBitmap);
    }
}
