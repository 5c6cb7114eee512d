/*
 * Exercises the frame screen's adjust panel and the static effect helpers on small synthetic
 * photos, using FrameTest's helpers to open FrameActivity on a saved file, click buttons and move
 * sliders. open presses the adjust button and keeps the FullEffectFragment it finds by tag. pick,
 * adjust and shown then act through that fragment and read its preview bitmap. Colour checks
 * compare luma, so an effect is judged by how it brightens or darkens each half of a two-tone
 * picture rather than by exact pixel values.
 */
package com.norsato.android.squareartlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norsato.android.framelibrary.FrameTest.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;

import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.framelibrary.FrameTest;
import com.norsato.android.tiltshift.EffectModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

import beauty.plus.sweet.snap.camera.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest {

    /** Left half dark blue-grey, right half light warm grey, an edge at x = 20. */
    static Bitmap photo(int dark, int light) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 40; y++)
                b.setPixel(x, y, x < 20 ? dark : light);
        return b;
    }

    /**
     * The luma of DARK is about 76 and of LIGHT about 184, so a 20-point change stands well clear
     * of rounding.
     */
    static final int DARK = Color.rgb(60, 80, 100), LIGHT = Color.rgb(200, 180, 160);

    FrameActivity a;
    FullEffectFragment f;

    /** FrameActivity on the photo, its adjust button pressed. */
    void open(Bitmap photo) {
        a = FrameTest.open(file("e.png", photo));
        click(a, R.id.button_pip_adj);
        // Relies on the adjust click having added the fragment under this tag; every later helper
        // reads f.
        f = (FullEffectFragment) a.getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
    }

    void pick(int listId, int position) {
        RecyclerView list = a.findViewById(listId);
        // The item has to be scrolled into view and laid out before its view holder exists;
        // otherwise the lookup would give null.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    void adjust(int buttonId, int progress) {
        click(a, buttonId);
        // The button chooses which setting the shared seek bar controls.
        slide(a, R.id.seek_bar_adjustment, progress);
    }

    Bitmap shown() {
        return ((BitmapDrawable) f.imageView.getDrawable()).getBitmap();
    }

    static float lum(int c) {
        // Rec. 601 luma weights; for DARK, 0.299 × 60 + 0.587 × 80 + 0.114 × 100 ≈ 76.3.
        return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
    }

    static boolean gray(int c) {
        // Equal channels mark a grey pixel; the bound of red > 40 keeps near-black pixels from
        // passing.
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c) && Color.red(c) > 40;
    }

    @Test
    public void adjustShowsThePhotoOkLandsItsLookCancelAndBackClose() {
        open(photo(DARK, LIGHT));
        pick(R.id.filter_RecyclerView, 1); // grayscale
        click(a, R.id.button_full_effect_ok);
        assertFalse(f.isVisible());
        // at reads the activity's own picture, so OK carried the grayscale look out of the panel.
        assertTrue(gray(at(a, 12, 15)));
        // Opened again it renders the photo with the applied settings; a cancelled change is not kept.
        click(a, R.id.button_pip_adj);
        pick(R.id.filter_RecyclerView, 7);
        click(a, R.id.button_full_effect_cancel);
        assertFalse(f.isVisible());
        click(a, R.id.button_pip_adj);
        assertTrue(gray(shown().getPixel(5, 5)));

        // Back closes an open tilt panel, then an open control panel reverting it, then the screen.
        click(a, R.id.button_tilt_shift);
        assertTrue(f.effectFragment.tiltFragment.isVisible());
        a.onBackPressed();
        idle();
        // The first back removes the tilt panel but leaves the adjust screen open.
        assertFalse(f.effectFragment.tiltFragment.isAdded());
        adjust(R.id.button_brightness, 90);
        // The brightness slider's value is read back through getTemperature: 90 now, and 50 once
        // back reverts it.
        assertEquals(90, f.effectFragment.params.getTemperature());
        a.onBackPressed();
        idle();
        assertEquals(50, f.effectFragment.params.getTemperature());
        assertTrue(f.isVisible());
        a.onBackPressed();
        idle();
        assertFalse(f.isVisible());
    }

    @Test
    public void filtersAndPatternsChangeThePicture() {
        Bitmap source = photo(DARK, LIGHT);
        open(source);
        Set<String> looks = new HashSet<>();
        // Each of effects 1 to 33 is applied to a fresh mutable copy and must change it.
        for (int i = 1; i <= 33; i++) {
            Bitmap b = source.copy(Bitmap.Config.ARGB_8888, true);
            EffectFragment.applyEffectById(i, b);
            assertFalse("effect " + i, source.sameAs(b));
            // Keyed by one dark and one light pixel; 33 distinct keys means no two effects give
            // the same look on this photo.
            looks.add(b.getPixel(5, 5) + "/" + b.getPixel(35, 5));
        }
        assertEquals(33, looks.size());

        pick(R.id.filter_RecyclerView, 7);
        // Filter 7 works through the blur setting, which becomes 7.
        assertEquals(7, f.effectFragment.params.blur);
        assertFalse(source.sameAs(shown()));
        pick(R.id.filter_RecyclerView, 34); // first light filter screens its light over the picture
        assertTrue(lum(shown().getPixel(5, 5)) > lum(DARK) + 20);
        pick(R.id.filter_RecyclerView, 0);
        // Position 0 means no filter, so the preview is the source again.
        assertTrue(source.sameAs(shown()));

        click(a, R.id.button_frame);
        pick(R.id.border_RecyclerView, 1); // a frame: coloured edge, clear middle
        // OR-ing with 0xFF000000 forces the alpha to opaque, so only the edge pixel's colour is
        // compared.
        assertEquals(Color.rgb(230, 60, 60), shown().getPixel(0, 20) | 0xFF000000);
        // The frame leaves the middle clear, so the dark half is untouched.
        assertEquals(DARK, shown().getPixel(10, 20));
        click(a, R.id.button_texture);
        pick(R.id.texture_RecyclerView, 1); // multiplies
        assertTrue(lum(shown().getPixel(30, 20)) < lum(LIGHT) - 20);
        click(a, R.id.button_light);
        pick(R.id.overlay_RecyclerView, 1); // screens
        assertTrue(lum(shown().getPixel(10, 20)) > lum(DARK) + 20);
    }

    interface Check { boolean holds(Bitmap before, Bitmap after); }

    /**
     * The luma change from a to b at column x of row 20; a positive value means b is brighter.
     */
    static float dl(Bitmap a, Bitmap b, int x) { return lum(b.getPixel(x, 20)) - lum(a.getPixel(x, 20)); }

    @Test
    public void slidersChangeThePictureAsTheirLabelsSay() {
        Bitmap source = photo(DARK, LIGHT);
        open(source);
        int[] buttons = {R.id.button_brightness, R.id.button_contrast, R.id.button_temperature, R.id.button_saturation,
                R.id.button_tint, R.id.button_sharpen, R.id.button_blur, R.id.button_highlights, R.id.button_shadows};
        // One check per button, in the same order. For example, DARK has red − blue = −40, so the
        // temperature check asks it to warm by more than 10, saturation asks blue − red to grow
        // past 45, and tint asks green to drop below 75 from 80.
        Check[] checks = {
                (a, b) -> dl(a, b, 5) > 10 && dl(a, b, 35) > 10,
                (a, b) -> dl(a, b, 35) - dl(a, b, 5) > 10,
                (a, b) -> Color.red(b.getPixel(5, 5)) - Color.blue(b.getPixel(5, 5)) > -40 + 10,
                (a, b) -> Color.blue(b.getPixel(5, 5)) - Color.red(b.getPixel(5, 5)) > 40 + 5,
                (a, b) -> Color.green(b.getPixel(5, 5)) < 80 - 5,
                (a, b) -> { float min = 255, max = 0;
                    // Sharpen: overshoot at the edge pushes some pixel of row 20 below DARK or
                    // above LIGHT by more than 3.
                    for (int x = 0; x < 40; x++) { min = Math.min(min, lum(b.getPixel(x, 20))); max = Math.max(max, lum(b.getPixel(x, 20))); }
                    return min < lum(DARK) - 3 || max > lum(LIGHT) + 3; },
                (a, b) -> dl(a, b, 18) > 10 && dl(a, b, 21) < -10,
                (a, b) -> dl(a, b, 35) > 10 && dl(a, b, 35) > dl(a, b, 5) + 5,
                (a, b) -> dl(a, b, 5) > 10 && dl(a, b, 5) > dl(a, b, 35) + 5,
        };
        // Reset before each slider, so each check sees only its own change, made from the
        // unchanged source.
        for (int i = 0; i < buttons.length; i++) {
            click(a, R.id.button_filter_reset);
            assertTrue(source.sameAs(shown()));
            adjust(buttons[i], 80);
            assertTrue("slider " + i, checks[i].holds(source, shown()));
        }
    }

    @Test
    public void autoSetMeasuresAndBrightensADarkPhoto() {
        float[] stats = new float[4];
        // Fills stats in place; the same array is overwritten by the second call.
        EffectFragment.measureAdjustments(photo(DARK, LIGHT), stats);
        for (float s : stats) assertTrue(s > 0);
        assertEquals(0.5f, stats[2], 0.1f);
        assertTrue(stats[3] > 0.9f && stats[3] < 1.1f);
        EffectFragment.measureAdjustments(photo(LIGHT, LIGHT), stats);
        assertTrue(stats[3] > 1.2f); // warm: more red than blue

        Bitmap dark = photo(Color.rgb(30, 35, 40), Color.rgb(70, 60, 50));
        // A photo darker on both halves, so auto set has something to lift.
        open(dark);
        click(a, R.id.button_brightness);
        click(a, R.id.button_auto_set_parameters);
        // Auto set raises the brightness setting, read through getTemperature, above the neutral
        // 50.
        assertTrue(f.effectFragment.params.getTemperature() > 55);
        assertTrue(dl(dark, shown(), 5) > 10 && dl(dark, shown(), 35) > 10);
    }

    static float detail(Bitmap b, int x0, int y0) {
        float min = 255, max = 0;
        // The luma range over 16 pixels of one row; the stripes are 6 px wide, so any sharp 16 px
        // run spans black and white and gives 255.
        for (int x = x0; x < x0 + 16; x++) { min = Math.min(min, lum(b.getPixel(x, y0))); max = Math.max(max, lum(b.getPixel(x, y0))); }
        return max - min;
    }

    @Test
    public void tiltShiftKeepsItsZoneSharpAndBlursTheRest() {
        Bitmap stripes = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                stripes.setPixel(x, y, (x / 6) % 2 == 0 ? Color.BLACK : Color.WHITE);
        open(stripes);

        click(a, R.id.button_tilt_shift);
        click(a, R.id.button_tilt_radial);
        // Cancel discards the radial choice, leaving no tilt effect at all.
        click(a, R.id.button_tilt_cancel);
        assertNull(f.effectFragment.params.effect);

        click(a, R.id.button_tilt_shift);
        click(a, R.id.button_tilt_radial);
        click(a, R.id.button_tilt_ok);
        assertEquals(EffectModel.EffectType.RADIAL, f.effectFragment.params.effect.type);
        Bitmap out = shown();
        // Sharp inside the circle round the centre; blurred in a corner and beside it (a linear band would keep that sharp).
        assertTrue(detail(out, 92, 100) > 240);
        assertTrue(detail(out, 0, 4) < 170 && detail(out, 0, 100) < 170);
    }

    @Test
    public void resetAndPanelCancelRestoreSettings() {
        Bitmap source = photo(DARK, LIGHT);
        open(source);
        pick(R.id.filter_RecyclerView, 2);
        adjust(R.id.button_contrast, 70);
        // Reset returns both the filter and the contrast to their defaults.
        click(a, R.id.button_filter_reset);
        assertFalse(f.effectFragment.params.differsFrom(new FilterSettings()));
        assertTrue(source.sameAs(shown()));

        adjust(R.id.button_saturation, 90);
        // OK commits saturation 90, which is kept in scale; cancel then undoes only the shadows
        // change.
        click(a, R.id.button_lib_ok);
        adjust(R.id.button_shadows, 10);
        click(a, R.id.button_lib_cancel);
        assertEquals(50, f.effectFragment.params.getContrast());
        assertEquals(90, f.effectFragment.params.scale);
    }

    @Test
    public void sliderConversionsAreInverseAndSettingsSurviveAParcel() {
        FilterSettings s = new FilterSettings();
        // Every slider value from 0 to 100 must survive a set followed by a get unchanged.
        for (int v = 0; v <= 100; v++) {
            s.setTemperature(v); s.setTint(v); s.setHighlight(v); s.setShift(v);
            s.setOpacity(v); s.setBrightness(v); s.setContrast(v); s.setStrength(v);
            int[] back = {s.getTemperature(), s.getTint(), s.getHighlight(), s.getShiftOffset(), s.getOpacity(), s.getBrightness(), s.getContrast()};
            for (int k = 0; k < back.length; k++) assertEquals("pair " + k + " at " + v, v, back[k]);
            // Strength is stored in steps of 4: 7 gives 4, 99 gives 96, and 100 stays 100.
            assertEquals(v / 4 * 4, s.getStrengthRaw());
        }
        s.setTemperature(40);
        // Slider value 40 maps to an internal temperature of −30.
        assertEquals(-30, s.temperature);
        s.setScale(75);
        // Slider value 75 maps to a scale of 1.5.
        assertEquals(1.5f, s.getScale(), 0);
        s.effect = new EffectModel(EffectModel.EffectType.LINEAR);
        s.effect.getParams().y = 0.25f;

        Parcel p = Parcel.obtain();
        s.writeToParcel(p, 0);
        // Rewinds the parcel so reading starts where writing began.
        p.setDataPosition(0);
        FilterSettings back = FilterSettings.CREATOR.createFromParcel(p);
        assertFalse(back.differsFrom(s));
        assertEquals(s.getId(), back.getId());
        // Changing the copy's effect must not reach the original, so the parcel has to produce a
        // separate effect object.
        back.effect.getParams().y = 0.5f;
        assertTrue(back.differsFrom(s));
    }
}
