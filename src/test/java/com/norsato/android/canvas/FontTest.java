/*
 * Checks TypefaceCache and FontGridAdapter against the shipped font assets. A font loads, loading
 * it again returns the same object, and a missing file or an empty path gives null. The adapter
 * keeps only the paths that load, so of three paths with one missing it offers two rows, the
 * second showing DejaVuSerif.
 */
package com.norsato.android.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import beauty.plus.sweet.snap.camera.R;

@RunWith(RobolectricTestRunner.class)
public class FontTest {

    @Test
    public void loadsShippedFontsOnceAndDropsMissingOnes() {
        Context context = RuntimeEnvironment.getApplication();
        Typeface sans = TypefaceCache.loadTypeface(context, "fonts/DejaVuSans.ttf");
        assertNotNull(sans);
        assertSame(sans, TypefaceCache.loadTypeface(context, "fonts/DejaVuSans.ttf"));
        assertNull(TypefaceCache.loadTypeface(context, "fonts/missing.ttf"));
        assertNull(TypefaceCache.loadTypeface(context, ""));

        FontGridAdapter adapter = new FontGridAdapter(context, R.layout.item_row_gridview,
                new String[]{"fonts/DejaVuSans.ttf", "fonts/missing.ttf", "fonts/DejaVuSerif.ttf"});
        assertEquals(2, adapter.getCount());
        TextView row = (TextView) adapter.getView(1, null, new FrameLayout(context));
        assertSame(TypefaceCache.loadTypeface(context, "fonts/DejaVuSerif.ttf"), row.getTypeface());
        // Passing the row back as convertView returns that same TextView, restyled with the first
        // font.
        assertSame(row, adapter.getView(0, row, null));
        assertSame(sans, row.getTypeface());
    }
}
