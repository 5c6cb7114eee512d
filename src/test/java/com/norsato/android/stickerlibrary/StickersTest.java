/*
 * Robolectric tests that drive FrameActivity's sticker panel end to end under native graphics, so
 * bitmaps hold real pixels. setUp starts the activity on a photo and keeps its sticker container.
 * openPanel clicks the sticker button and fetches the gallery through StickerManager.find; tap and
 * chooseCategory click grid cells and drawer rows. The tests check category contents, a
 * twelve-sticker cap that counts placed stickers, placement on OK, gestures on a placed sticker,
 * and its return after the activity is recreated.
 */
package com.norsato.android.stickerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.norsato.android.framelibrary.FrameTest.*;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.pattern.PatternCatalog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The sticker jobs, from FrameActivity's sticker button (StickerManager, StickerGalleryFragment). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickersTest {
    /**
     * Kept so recreate can rebuild the activity; the gesture test declares a local float array
     * also named c that hides this field.
     */
    ActivityController<FrameActivity> c;
    FrameActivity a;
    FrameLayout container;

    @Before
    public void setUp() {
        c = start(photo("p.png", 100, 100, 0));
        a = c.get();
        container = a.findViewById(R.id.sticker_view_container);
    }

    StickerGalleryFragment openPanel() {
        click(a, R.id.button_pip_sticker);
        return StickerManager.find(a);
    }

    /**
     * getChildAt counts only on-screen children, so the first visible position is subtracted to
     * reach adapter position i; position and id are both passed as i.
     */
    static void tap(StickerGalleryFragment gallery, int i) {
        GridView grid = gallery.gridView;
        grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
    }

    static void chooseCategory(StickerGalleryFragment gallery, int position) {
        // No row view is needed; the idle call lets work posted by the click run before the grid
        // is read.
        gallery.navList.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void panelOpensOnFirstCategoryAndDrawerRowsSitBelowTheHeader() {
        StickerGalleryFragment gallery = openPanel();
        assertEquals(R.id.sticker_grid_fragment_container, gallery.getId());
        assertEquals(a.getString(R.string.bp_sticker_menu), word(gallery.getView(), gallery.toggleButton));
        // One header row, then rows 1 to 8 and eleven more from row 9.
        assertEquals(1 + 8 + 11, gallery.navList.getCount());
        assertEquals(6, gallery.gridView.getAdapter().getCount());
        // Row 3 is category 2 (eye), row 9 the first fixed category.
        chooseCategory(gallery, 3);
        assertEquals(19, gallery.gridView.getAdapter().getCount());
        assertEquals(R.drawable.sticker_eye_001, gallery.gridAdapter.stickers[0].resId);
        chooseCategory(gallery, 9);
        // The fixed category at row 9 is filled from the first row of PatternCatalog.patterns,
        // checked at index 1.
        assertEquals(PatternCatalog.patterns[0][1], gallery.gridAdapter.stickers[1].resId);
    }

    @Test
    public void tapsSelectAndTheTwelfthPickBlocksTheThirteenth() {
        StickerGalleryFragment gallery = openPanel();
        chooseCategory(gallery, 3);
        GridView grid = gallery.gridView;
        tap(gallery, 0);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.image_view_item_selected).getVisibility());
        assertEquals("1/12 selected", gallery.headerText.getText().toString());
        tap(gallery, 0);
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.image_view_item_selected).getVisibility());
        // The earlier select and deselect left the count at 0, so taps 0 to 11 reach exactly 12.
        for (int i = 0; i < 12; i++) tap(gallery, i);
        assertEquals("12/12 selected", gallery.headerText.getText().toString());
        // Proves that the dialog checked below comes from the thirteenth tap and not from an
        // earlier one.
        assertNull(ShadowDialog.getLatestDialog());
        tap(gallery, 12);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, gallery.gridAdapter.stickers[12].selectionCount);
        assertEquals(12, gallery.selectedStickers.size());
    }

    @Test
    public void okPlacesOneDecodedStickerViewEachAndMenuOnOpenDrawerClears() {
        StickerGalleryFragment gallery = openPanel();
        chooseCategory(gallery, 3);
        tap(gallery, 0);
        tap(gallery, 1);
        click(a, R.id.sticker_gallery_ok);
        // One view per pick, in pick order: child 0 is eye_001 and child 1 is eye_002.
        assertEquals(2, container.getChildCount());
        assertTrue(gallery.isHidden());
        for (int i = 0; i < 2; i++) {
            StickerView view = (StickerView) container.getChildAt(i);
            int resId = i == 0 ? R.drawable.sticker_eye_001 : R.drawable.sticker_eye_002;
            assertEquals(resId, view.getStickerData().resId);
            // Comparing against a fresh decode shows that the view holds the drawable's own
            // pixels.
            assertEquals(BitmapFactory.decodeResource(a.getResources(), resId).getPixel(0, 0), view.bitmap.getPixel(0, 0));
        }

        // Back in the panel the two placed count against the cap; the menu with the drawer
        // closed keeps the picks (it opens the drawer), with the drawer open it drops them.
        assertSame(gallery, openPanel());
        // The same fragment comes back, and its header starts from the two placed stickers, not
        // from 0.
        assertEquals("2/12 selected", gallery.headerText.getText().toString());
        tap(gallery, 2);
        click(a, R.id.imb_fragment_sticker_menu);
        assertEquals(1, gallery.selectedStickers.size());
        // Opened without animation, so the drawer is open before the next click.
        gallery.drawerLayout.openDrawer(gallery.navList, false);
        click(a, R.id.imb_fragment_sticker_menu);
        assertEquals(0, gallery.selectedStickers.size());
        assertEquals(0, gallery.gridAdapter.stickers[2].selectionCount);
        assertEquals("2/12 selected", gallery.headerText.getText().toString());
        // OK with nothing picked adds no view.
        click(a, R.id.sticker_gallery_ok);
        assertEquals(2, container.getChildCount());
    }

    StickerView placeOne() {
        tap(openPanel(), 0);
        click(a, R.id.sticker_gallery_ok);
        // The newest sticker is the container's last child.
        return (StickerView) container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void placedStickerMovesScalesTurnsFollowsThePictureAndSavesWhereItStands() {
        StickerView view = placeOne();
        float[] c = centre(view, view.getContentBounds());
        float[] v = {1, 0};
        // mapVectors ignores translation, so v becomes the matrix's first column; v[0] serves as
        // the starting scale.
        view.getStickerData().getMatrix().mapVectors(v);
        float scale = v[0];
        // A touch beside the sticker is not its.
        assertFalse(touch(container, MotionEvent.ACTION_DOWN, 1, 1));

        // A press at the content centre is claimed by the sticker.
        assertTrue(touch(container, MotionEvent.ACTION_DOWN, c[0], c[1]));
        touch(container, MotionEvent.ACTION_MOVE, c[0] + 30, c[1] + 20);
        touch(container, MotionEvent.ACTION_UP, c[0] + 30, c[1] + 20);
        float[] moved = centre(view, view.getContentBounds());
        assertEquals(c[0] + 30, moved[0], 0.01);
        assertEquals(c[1] + 20, moved[1], 0.01);

        // Two fingers 20 apart go to 40 apart, turned a quarter round: twice the size, turned 90°.
        float x = moved[0], y = moved[1];
        // Trace: the finger vector goes from (20,0) to (0,40), doubling in length and turning +90°
        // with y pointing down, so (1,0) maps to (0, 2*scale). The midpoint stays at (x,y), so the
        // centre does not move.
        touch(container, MotionEvent.ACTION_DOWN, x - 10, y);
        touch(container, SECOND_DOWN, x - 10, y, x + 10, y);
        touch(container, MotionEvent.ACTION_MOVE, x, y - 20, x, y + 20);
        touch(container, SECOND_DOWN + 1, x, y - 20, x, y + 20); // second finger up
        touch(container, MotionEvent.ACTION_UP, x, y - 20);
        float[] turned = {1, 0};
        view.getStickerData().getMatrix().mapVectors(turned);
        assertEquals(0, turned[0], 0.01);
        assertEquals(2 * scale, turned[1], 0.01);
        float[] still = centre(view, view.getContentBounds());
        assertEquals(x, still[0], 0.01);
        assertEquals(y, still[1], 0.01);

        // The touch-up recorded the picture's matrix: turning the picture turns the sticker with it.
        click(a, R.id.button_straighten_rotate_right);
        view.getStickerData().getMatrix().mapVectors(turned = new float[]{1, 0});
        assertEquals(-2 * scale, turned[0], 0.01);
        assertEquals(0, turned[1], 0.01);
        // The saved picture shows it where it stands.
        float[] at = centre(view, view.getContentBounds());
        // The sticker's middle pixel should match the saved picture at the sticker's centre.
        near(view.bitmap.getPixel(view.bitmap.getWidth() / 2, view.bitmap.getHeight() / 2), savedAt(a, at[0], at[1]));
    }

    @Test
    public void placedStickersComeBackWhenFrameActivityIsRecreated() {
        StickerView view = placeOne();
        // Shifting the matrix means the restore check cannot pass on a default placement.
        view.getStickerData().getMatrix().postTranslate(15, 0);
        // A copy, so later changes to the live matrix leave the expected value alone.
        Matrix placedAt = new Matrix(view.getStickerData().getMatrix());
        // The panel is left open so that recreation happens while its delayed work is pending.
        openPanel();
        a = recreate(c);
        // The old panel's delayed drawer opening finds its view gone and does nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        container = a.findViewById(R.id.sticker_view_container);
        // Only the restored sticker is present, not a duplicate.
        assertEquals(1, container.getChildCount());
        StickerView restored = (StickerView) container.getChildAt(0);
        assertEquals(view.getStickerData().resId, restored.getStickerData().resId);
        assertEquals(placedAt, restored.getStickerData().getMatrix());
        // The panel, open again, places into the new container.
        tap(StickerManager.find(a), 0);
        click(a, R.id.sticker_gallery_ok);
        assertEquals(2, container.getChildCount());
    }
}
