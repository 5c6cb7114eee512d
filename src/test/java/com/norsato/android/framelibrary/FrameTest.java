/*
 * Tests FrameActivity end to end and provides public static helpers that other test classes also
 * call. The helpers write test photos to the cache directory, start the activity with storage
 * permission granted and AsyncTasks run inline, and fire raw multi-finger touches, clicks,
 * seek-bar releases and picker results. at and savedAt read pixels in frame-art coordinates by
 * mapping through frameMatrix or its inverse; in a saved file one art unit is its height / 50
 * pixels. The tests cover choosing a frame, gestures, rotate and flip, crop, replacing the photo
 * or backdrop, the sliders, back handling, saving and sharing, the permission flow and ads.
 */
package com.norsato.android.framelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.norsato.android.activity.SaveActivity;
import com.norsato.android.activity.StartActivity;
import com.norsato.android.common.AdsPolicy;
import com.norsato.android.data.Placeholder;
import com.norsato.android.widget.TextStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import beauty.plus.sweet.snap.camera.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameTest {
    /**
     * FRAME_1 is the expected border colour of the frame shown on open, sampled at art (2, 25).
     */
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE, FRAME_1 = 0xffe53935;
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** A w x h photo: one colour, or (color 0) quadrants red, green / blue, yellow. */
    public static File photo(String name, int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] c = {RED, GREEN, BLUE, Color.YELLOW};
        // The quadrant index is 0 for top rows and 2 for bottom rows, plus 1 on the right half.
        // For w = 100, pixel (60, 10) gets index 1, green.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, color != 0 ? color : c[(y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1)]);
        return file(name, b);
    }

    /**
     * Writes plain text bytes to bad.png, which picture decoders cannot read; every call rewrites
     * the same file.
     */
    public static File notAPicture() {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("not a picture".getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    /**
     * PNG at quality 100 is lossless, so the pixels read back are the ones set. IOException is
     * rethrown unchecked so callers need no throws clause.
     */
    public static File file(String name, Bitmap b) {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return f;
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now; unlike CollageTest's idle, it does not move
        // the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FrameActivity on the intent; background tasks run at once, storage permission is granted. */
    static ActivityController<FrameActivity> start(Intent i) {
        // With an executor that runs each task on the calling thread, background work has finished
        // by the time setup or a click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        return Robolectric.buildActivity(FrameActivity.class, i).setup();
    }

    /** FrameActivity on the photo, with the extras the launcher gives. */
    public static ActivityController<FrameActivity> start(File f) {
        // These are the two extras the launcher test shows StartActivity putting on its intent.
        return start(new Intent(RuntimeEnvironment.getApplication(), FrameActivity.class)
                .putExtra("selectedImagePath", f.getPath()).putExtra("MAX_SIZE", 400));
    }

    public static FrameActivity open(File f) {
        return start(f).get();
    }

    /** Saves c's state, ends it and starts FrameActivity again on the state as a Parcel brings it back. */
    public static FrameActivity recreate(ActivityController<FrameActivity> c) {
        Bundle out = new Bundle();
        // Saves the state before the activity is torn down, as the system does.
        c.saveInstanceState(out).pause().stop().destroy();
        Parcel p = Parcel.obtain();
        // Writing the Bundle to a Parcel and reading it back leaves only what survives parceling,
        // not the live objects that were put in.
        out.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bundle state = Bundle.CREATOR.createFromParcel(p);
        // Reuses the first activity's intent, so the new one opens the same photo and MAX_SIZE.
        return Robolectric.buildActivity(FrameActivity.class, c.get().getIntent()).setup(state).get();
    }

    /** The editor's pixel at (ax, ay) of the frame art, as drawn on screen. */
    public static int at(FrameActivity a, float ax, float ay) {
        Bitmap b = Bitmap.createBitmap(a.editorView.getWidth(), a.editorView.getHeight(), Bitmap.Config.ARGB_8888);
        a.editorView.draw(new Canvas(b));
        float[] p = {ax, ay};
        // frameMatrix maps frame-art coordinates to editor pixels, so callers can name places on
        // the frame whatever the screen size.
        a.frameMatrix.mapPoints(p);
        return b.getPixel((int) p[0], (int) p[1]);
    }

    /** Saves the picture and returns its pixel under the screen point (x, y). */
    public static int savedAt(FrameActivity a, float x, float y) {
        Bitmap saved = BitmapFactory.decodeFile(save(a, R.id.button_save_pip_image).intent.getStringExtra("imagePath"));
        Matrix toArt = new Matrix();
        a.frameMatrix.invert(toArt);
        float[] p = {x, y};
        toArt.mapPoints(p);
        // Uses the saved height / 50 per art unit on both axes. For a 1280-pixel-high file that is
        // 25.6, so art (2, 25) becomes pixel (51, 640).
        return saved.getPixel((int) (p[0] * saved.getHeight() / 50), (int) (p[1] * saved.getHeight() / 50));
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Each event gets a time 20 ms after the last one, so events stay in order, also across tests,
     * because the field is static.
     */
    static long time = 0;

    /** One touch event on v; xy holds each finger's x, y. */
    public static boolean touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
            pc[i].pressure = 1;
        }
        // Pointer ids equal the finger indices. dispatchTouchEvent passes the event through the
        // view's full dispatch, so touch listeners see it as they would on a device.
        return v.dispatchTouchEvent(MotionEvent.obtain(0, time += 20, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Where the centre of a placed text or sticker with these content bounds shows. */
    public static float[] centre(TextStickerView v, RectF r) {
        float[] p = {r.centerX(), r.centerY()};
        v.getData().getMatrix().mapPoints(p);
        return p;
    }

    /**
     * Pointer-down with pointer index 1 in the index bits: the second finger going down.
     */
    public static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    static void pick(Activity a, File f) {
        // Answers the latest start-for-result request, such as a chooser or picker, with RESULT_OK
        // and the file's URI.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    public static void slide(Activity a, int id, int progress) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch. It is called by hand so code that
        // acts when the finger lifts sees the new value.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    /** The bitmap, drawn through m, stands between the header's bottom and the footer's top. */
    static void betweenBars(FrameActivity a, Matrix m, Bitmap b) {
        RectF r = new RectF(0, 0, b.getWidth(), b.getHeight());
        m.mapRect(r);
        // The rectangle's text is the failure message, showing where the bitmap actually landed.
        assertTrue(r.toString(), r.top >= a.findViewById(R.id.pip_header).getBottom()
                && r.bottom <= a.findViewById(R.id.pip_footer).getTop());
    }

    /** The text of a shown TextView in root whose centre lies on control, or half its height above or below. */
    public static String word(View root, View control) {
        int[] c = new int[2], t = new int[2];
        control.getLocationInWindow(c);
        root.getLocationInWindow(t);
        // x, y is root's centre in window coordinates. The accepted band runs from half the
        // control's height above its top to half its height below its bottom. Children are
        // searched depth first and the first match wins.
        float x = t[0] + root.getWidth() / 2f, y = t[1] + root.getHeight() / 2f, h = control.getHeight() / 2f;
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().length() > 0
                && x >= c[0] && x <= c[0] + control.getWidth() && y >= c[1] - h && y <= c[1] + 3 * h)
            return ((TextView) root).getText().toString();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            String s = word(((ViewGroup) root).getChildAt(i), control);
            if (s != null) return s;
        }
        return null;
    }

    public static void near(int expected, int actual) {
        // Compares each 8-bit channel of the two colours, alpha included, within 12, to allow for
        // blending, blur and JPEG rounding. The message shows the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 255, (actual >>> shift) & 255, 12);
    }

    @Test
    public void launcherOpensThePickedPhotoInAFrameAndABadPathCloses() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        click(start, R.id.button_start_frame);
        Intent chooser = shadowOf(start).peekNextStartedActivityForResult().intent;
        // The launcher starts a chooser for result, and the GET_CONTENT request is wrapped inside
        // it.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        File f = photo("p.png", 100, 100, 0);
        pick(start, f);
        Intent frame = shadowOf(start).getNextStartedActivity();
        assertEquals(FrameActivity.class.getName(), frame.getComponent().getClassName());
        assertEquals(f.getPath(), frame.getStringExtra("selectedImagePath"));
        assertTrue(frame.getIntExtra("MAX_SIZE", 0) > 0);

        FrameActivity a = start(frame).get();
        betweenBars(a, a.frameMatrix, a.frameForeground);
        // The frame art's window runs from x 5 to 35, so its middle at x 20 splits the centred
        // photo's red and green quadrants.
        near(FRAME_1, at(a, 2, 25));
        // The photo covers the window (art x 5..35), centred: its middle at art x 20.
        near(RED, at(a, 19, 15));
        near(GREEN, at(a, 21, 15));

        // A path that does not exist gives a loading-error toast and the activity finishes.
        FrameActivity bad = start(new Intent().putExtra("selectedImagePath", f.getPath() + ".none")).get();
        assertEquals(bad.getString(R.string.bp_save_image_lib_loading_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());
    }

    @Test
    public void theStripListsTheFramesAndChoosingOneRedraws() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        // The strip has one entry for each item in Placeholder.frames.
        assertEquals(Placeholder.frames.size(), a.mRecyclerView.getAdapter().getItemCount());
        a.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        // Entry 2 has a blue border and a window in which the photo's red quadrant is seen at art
        // (12, 15).
        near(0xff1e88e5, at(a, 2, 25));
        near(RED, at(a, 12, 15));
        // Entry 0: the whole photo, no border.
        a.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // With entry 0 there is no frame, so the check uses imageMatrix and the photo itself must
        // fit between the bars.
        betweenBars(a, a.imageMatrix, a.sourceBitmap);
        float[] corner = {2, 2};
        a.imageMatrix.mapPoints(corner);
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        a.editorView.draw(new Canvas(b));
        near(RED, b.getPixel((int) corner[0], (int) corner[1]));
    }

    @Test
    public void dragMovesPinchZoomsAndATurnRotatesWithSnapping() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        View e = a.editorView;
        float[] v = new float[9], w = new float[9];
        a.imageMatrix.getValues(v);
        touch(e, MotionEvent.ACTION_DOWN, 160, 260);
        touch(e, MotionEvent.ACTION_MOVE, 170, 265);
        touch(e, MotionEvent.ACTION_UP, 170, 265);
        a.imageMatrix.getValues(w);
        // A one-finger drag of (10, 5) moves the translation by exactly that, with no scaling.
        assertEquals(v[Matrix.MTRANS_X] + 10, w[Matrix.MTRANS_X], 0.01);
        assertEquals(v[Matrix.MTRANS_Y] + 5, w[Matrix.MTRANS_Y], 0.01);

        touch(e, MotionEvent.ACTION_DOWN, 60, 260);
        touch(e, SECOND_DOWN, 60, 260, 260, 260);
        touch(e, MotionEvent.ACTION_MOVE, 35, 260, 285, 260);
        touch(e, MotionEvent.ACTION_MOVE, 10, 260, 310, 260);
        touch(e, MotionEvent.ACTION_UP, 10, 260);
        a.imageMatrix.getValues(v);
        // The fingers start 200 apart, then move to 250 and 300. The expected factor is 300 / 250
        // = 1.2, the spread at the last move over the spread at the first move, not over the
        // starting 200.
        assertEquals(w[Matrix.MSCALE_X] * 300 / 250, v[Matrix.MSCALE_X], 0.01);

        // A 2 degree turn from a right angle holds; 30 degrees turns the photo clockwise.
        touch(e, MotionEvent.ACTION_DOWN, 100, 260);
        touch(e, SECOND_DOWN, 100, 260, 200, 260);
        // The second finger's offset (99.9, 3.5) is atan(3.5 / 99.9) ≈ 2.0 degrees, inside the
        // snap range, so the rotation stays 0 and snapping is set.
        touch(e, MotionEvent.ACTION_MOVE, 100, 260, 199.9f, 263.5f);
        assertEquals(0, a.editorView.getRotation(a.imageMatrix), 0);
        assertTrue(a.editorView.snapping);
        // The offset (86.6, 50) is 30 degrees clockwise on screen, which getRotation reports as
        // -30.
        touch(e, MotionEvent.ACTION_MOVE, 100, 260, 186.6f, 310);
        assertEquals(-30, a.editorView.getRotation(a.imageMatrix), 0);
    }

    @Test
    public void rotateFlipAndResetTurnThePhoto() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        // Each pair is a button and the quadrant colour then expected at art (12, 15). A right
        // turn brings the bottom-left blue there and a left turn the top-right green. A horizontal
        // flip brings green and a vertical flip blue.
        int[][] steps = {{R.id.button_straighten_rotate_right, BLUE}, {R.id.button_straighten_rotate_left, GREEN},
                {R.id.button_straighten_flip_horizontal, GREEN}, {R.id.button_straighten_flip_vertical, BLUE}};
        for (int[] step : steps) {
            click(a, step[0]);
            near(step[1], at(a, 12, 15));
            // Resets to the unturned photo, where (12, 15) is red again, before the next step.
            click(a, R.id.nocrop_center);
            near(RED, at(a, 12, 15));
        }
    }

    @Test
    public void cropAppliesTheChosenRectangleAndCancelOrBackClose() {
        FrameActivity a = open(photo("p.png", 200, 100, 0));
        // Blurs the photo first, so the check at art (30, 15) shows the blurred copy being cropped
        // as well.
        slide(a, R.id.pip_blur_seek_bar, 40);
        click(a, R.id.button_pip_crop);
        // button2 picks the square crop; only the chosen button's text turns white.
        click(a, R.id.button2);
        assertEquals(a.getResources().getColor(R.color.white), ((Button) a.findViewById(R.id.button2)).getCurrentTextColor());
        assertEquals(a.getResources().getColor(R.color.black_50), ((Button) a.findViewById(R.id.button1)).getCurrentTextColor());
        click(a, R.id.button_apply_action);
        assertEquals(100, a.sourceBitmap.getWidth());
        assertEquals(100, a.sourceBitmap.getHeight());
        // The centred square keeps source x 50..150, so pixel (60, 10) was source (110, 10), in
        // the green top-right quadrant.
        near(GREEN, a.sourceBitmap.getPixel(60, 10));
        // The blurred photo is cropped with it.
        near(GREEN, at(a, 30, 15));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));

        click(a, R.id.button_pip_crop);
        click(a, R.id.button_cancel_action);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        click(a, R.id.button_pip_crop);
        a.onBackPressed();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        // Cancel and back both close the crop fragment without changing the already cropped
        // 100-pixel photo.
        assertEquals(100, a.sourceBitmap.getWidth());
    }

    @Test
    public void replaceLoadsANewBlurredBackdropOrANewPhoto() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        click(a, R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        pick(a, photo("q.png", 120, 80, 0));
        assertEquals(a.frameBitmap.getWidth(), a.frameBitmap.getHeight());
        int mid = a.frameBitmap.getPixel(a.frameBitmap.getWidth() / 2, a.frameBitmap.getHeight() / 4);
        // The square backdrop, taken from a 120 x 80 quadrant photo, has both red and green above
        // 30 at the top middle, where the two quadrants are blurred together.
        assertTrue(Color.red(mid) > 30 && Color.green(mid) > 30);
        near(RED, at(a, 12, 15));
        // A backdrop that does not decode keeps the current one.
        Bitmap backdrop = a.frameBitmap;
        click(a, R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        pick(a, notAPicture());
        // The same bitmap object is kept and not recycled, so the editor can still draw it.
        assertSame(backdrop, a.frameBitmap);
        assertFalse(backdrop.isRecycled());

        click(a, R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        pick(a, photo("m.png", 60, 60, Color.MAGENTA));
        near(Color.MAGENTA, at(a, 12, 15));
    }

    @Test
    public void slidersFadeTheFrameAndPhotoOverTheBackdropAndBlurThePhoto() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        click(a, R.id.button_pip_replace);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        pick(a, photo("b.png", 80, 80, BLUE));
        slide(a, R.id.skb_pip_foreground, 100);
        // The foreground slider at 100 draws the frame with alpha 100 over the blue backdrop.
        near(over(FRAME_1, 100, BLUE), at(a, 2, 25));
        slide(a, R.id.skb_pip_background, 50);
        near(over(RED, 50, BLUE), at(a, 12, 15));
        // Unblurred, art x 19 is still in the red quadrant and red blended with blue has no green.
        assertEquals(0, Color.green(at(a, 19, 15)));
        slide(a, R.id.pip_blur_seek_bar, 40);
        assertEquals("10", a.blurText.getText().toString());
        // With blur 40, shown as 10, green from the neighbouring quadrant bleeds across x 20.
        assertTrue(Color.green(at(a, 19, 15)) > 0);
        slide(a, R.id.pip_blur_seek_bar, 0);
        // At blur 0 the effect bitmap has the same pixels as the source.
        assertTrue(a.effectBitmap.sameAs(a.sourceBitmap));
    }

    /** top drawn with alpha over an opaque bottom. */
    static int over(int top, int alpha, int bottom) {
        int out = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8)
            out |= (((top >>> shift) & 255) * alpha + ((bottom >>> shift) & 255) * (255 - alpha)) / 255 << shift;
        return out;
    }

    /** Clicks the button (the save task runs at once) and returns the save screen's intent. */
    static ShadowActivity.IntentForResult save(FrameActivity a, int id) {
        click(a, id);
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void backClosesTheInnermostPanelFirst() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        // Opens three panels one inside another, so each back press must close only the innermost.
        click(a, R.id.button_pip_adj);
        click(a, R.id.button_pip_sticker);
        click(a, R.id.button_pip_text);
        Fragment stickers = a.getSupportFragmentManager().findFragmentByTag("sticker_gallery_fragment");
        a.onBackPressed();
        assertNull(a.findViewById(R.id.text_lib_edittext));
        assertTrue(stickers.isVisible());
        a.onBackPressed();
        assertFalse(stickers.isVisible());
        assertTrue(a.effectFragment.isVisible());
    }

    @Test
    public void saveWritesThePictureAndOpensTheSaveScreen() throws IOException {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        ShadowActivity.IntentForResult r = save(a, R.id.button_save_pip_image);
        assertEquals(SaveActivity.class.getName(), r.intent.getComponent().getClassName());
        String path = r.intent.getStringExtra("imagePath");
        assertTrue(path, path.contains(a.getString(R.string.directory)) && path.endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The file is 1280 high and about 1024 wide, so 25.6 pixels per art unit. (51, 640) is art
        // (2, 25) on the border and (320, 384) is art (12.5, 15) on the red quadrant.
        assertEquals(1280, saved.getHeight());
        assertEquals(1024, saved.getWidth(), 5);
        near(FRAME_1, saved.getPixel(51, 640));
        near(RED, saved.getPixel(320, 384));
        SaveActivity screen = Robolectric.buildActivity(SaveActivity.class, r.intent).setup().get();
        assertNotNull(((ImageView) ((ViewGroup) shadowOf(screen).getContentView()).getChildAt(1)).getDrawable());
        ((ViewGroup) shadowOf(screen).getContentView()).getChildAt(2).performClick();
        Intent offered = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(path, ((Uri) offered.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // A faded frame needs transparency: PNG.
        slide(a, R.id.skb_pip_foreground, 100);
        path = save(a, R.id.button_save_pip_image).intent.getStringExtra("imagePath");
        assertTrue(path.endsWith(".png"));
        // The border keeps alpha 100, within 2.
        assertEquals(100, Color.alpha(BitmapFactory.decodeFile(path).getPixel(51, 640)), 2);

        // Share tries the one app; without it, the save screen offers the others.
        click(a, R.id.button_share_pip_image);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals("com.instagram.android", send.getPackage());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
        // From here, starting an intent that no installed app resolves fails, so the share falls
        // back to a toast and the save screen.
        shadowOf(a.getApplication()).checkActivities(true);
        r = save(a, R.id.button_share_pip_image);
        assertEquals(a.getString(R.string.no_instagram_app), ShadowToast.getTextOfLatestToast());
        assertEquals(SaveActivity.class.getName(), r.intent.getComponent().getClassName());

        // Where the file cannot be written, the user is told and no save screen opens.
        File dir = new File(path).getParentFile();
        for (File f : dir.listFiles()) f.delete();
        // The directory is replaced by a plain file of the same name, so the next save cannot
        // create its output there.
        assertTrue(dir.delete() && dir.createNewFile());
        shadowOf(a).clearNextStartedActivities();
        click(a, R.id.button_save_pip_image);
        assertEquals(a.getString(R.string.bp_save_image_lib_save_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionSaveAsksFirstWithItsRationale() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        shadowOf(a.getApplication()).denyPermissions(WRITE);
        click(a, R.id.button_save_pip_image);
        // With permission denied, the save click asks for it instead of saving; Robolectric
        // records the request as this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(WRITE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(WRITE);
        // The grant result alone carries on to the save screen, with no second click.
        a.onRequestPermissionsResult(0, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(SaveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        shadowOf(a.getApplication()).denyPermissions(WRITE);
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Object asked = shadowOf(a).getLastRequestedPermission();
        click(a, R.id.button_save_pip_image);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        // When a rationale is due, the dialog is shown first and no new request is made until it
        // is accepted.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void backOnTheMainPanelAsksKeepCancelOrDiscard() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        a.onBackPressed();
        // The first back press only returns the flipper to child 4, the main panel; the second
        // asks what to do.
        assertEquals(4, a.viewFlipper.getDisplayedChild());
        a.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(String.format(a.getString(R.string.save_image_lib_image_saved_message), a.getString(R.string.directory)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        FrameActivity b = open(photo("p.png", 100, 100, 0));
        click(b, R.id.button_cancel_pip_image);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivityForResult());
    }

    @Test
    public void adsShowABannerAndTheInterstitialAfterTheSaveScreenUnlessBought() {
        FrameActivity a = open(photo("p.png", 100, 100, 0));
        // The banner is added as the first child of this container.
        assertTrue(((ViewGroup) a.findViewById(R.id.fml_frame_sp)).getChildAt(0) instanceof AdView);
        ShadowActivity.IntentForResult r = save(a, R.id.button_save_pip_image);
        assertTrue(r.intent.getBooleanExtra("should_show_ads", false));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        // Once the save screen returns, a dialog whose content reads "Ad" is shown.
        assertEquals("Ad", ((TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getText());
        int shown = ShadowDialog.getShownDialogs().size();
        try {
            // Ad-free is static state, so the finally block restores it and later tests still see
            // ads.
            AdsPolicy.setAdFree(true);
            r = save(a, R.id.button_save_pip_image);
            assertFalse(r.intent.getBooleanExtra("should_show_ads", true));
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
            idle();
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size()); // the save's progress only
        } finally {
            AdsPolicy.setAdFree(false);
        }
    }
}
