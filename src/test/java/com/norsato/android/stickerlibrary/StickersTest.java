package com.norsato.android.stickerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.norsato.android.widget.PanelHost.centre;
import static com.norsato.android.widget.PanelHost.idle;
import static com.norsato.android.widget.PanelHost.touch;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.canvas.TextData;
import com.norsato.android.pattern.PatternCatalog;
import com.norsato.android.widget.PanelHost;
import com.norsato.android.widget.TextStickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The sticker jobs as the frame editor joins them (StickerManager, StickerGalleryFragment). */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    PanelHost host;
    FragmentActivity activity;
    FrameLayout container;
    StickerManager manager = new StickerManager();

    void start(Bundle state) {
        host = new PanelHost(state);
        activity = host.activity;
        container = host.container;
    }

    StickerGalleryFragment openPanel() {
        manager.showStickerPanel(activity, container, PanelHost.PANEL_ID);
        idle();
        return StickerManager.find(activity);
    }

    static void tap(StickerGalleryFragment gallery, int i) {
        GridView grid = gallery.gridView;
        grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, i);
    }

    static void chooseCategory(StickerGalleryFragment gallery, int position) {
        gallery.navList.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void panelOpensOnFirstCategoryAndDrawerRowsSitBelowTheHeader() {
        start(null);
        StickerGalleryFragment gallery = openPanel();
        assertEquals(PanelHost.PANEL_ID, gallery.getId());
        assertEquals(1 + 8 + 11, gallery.navList.getCount());
        assertEquals(6, gallery.gridView.getAdapter().getCount());
        // Row 3 is category 2 (eye), row 9 the first fixed category.
        chooseCategory(gallery, 3);
        assertEquals(19, gallery.gridView.getAdapter().getCount());
        assertEquals(R.drawable.sticker_eye_001, gallery.gridAdapter.stickers[0].resId);
        chooseCategory(gallery, 9);
        assertEquals(PatternCatalog.patterns[0][1], gallery.gridAdapter.stickers[1].resId);
    }

    @Test
    public void tapsSelectAndTheTwelfthPickBlocksTheThirteenth() {
        start(null);
        StickerGalleryFragment gallery = openPanel();
        chooseCategory(gallery, 3);
        GridView grid = gallery.gridView;
        tap(gallery, 0);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.image_view_item_selected).getVisibility());
        assertEquals("1/12 selected", gallery.headerText.getText().toString());
        tap(gallery, 0);
        assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.image_view_item_selected).getVisibility());
        for (int i = 0; i < 12; i++) tap(gallery, i);
        assertEquals("12/12 selected", gallery.headerText.getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        tap(gallery, 12);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, gallery.gridAdapter.stickers[12].selectionCount);
        assertEquals(12, gallery.selectedStickers.size());
    }

    @Test
    public void okPlacesOneDecodedStickerViewEachAndMenuOnOpenDrawerClears() {
        start(null);
        StickerGalleryFragment gallery = openPanel();
        chooseCategory(gallery, 3);
        tap(gallery, 0);
        tap(gallery, 1);
        gallery.getView().findViewById(R.id.sticker_gallery_ok).performClick();
        idle();
        assertEquals(2, container.getChildCount());
        assertTrue(gallery.isHidden());
        for (int i = 0; i < 2; i++) {
            StickerView view = (StickerView) container.getChildAt(i);
            int resId = i == 0 ? R.drawable.sticker_eye_001 : R.drawable.sticker_eye_002;
            assertEquals(resId, view.getStickerData().resId);
            assertEquals(BitmapFactory.decodeResource(activity.getResources(), resId).getPixel(0, 0), view.bitmap.getPixel(0, 0));
        }

        // Back in the panel the two placed count against the cap; the menu with the drawer
        // closed keeps the picks (it opens the drawer), with the drawer open it drops them.
        assertSame(gallery, openPanel());
        assertEquals("2/12 selected", gallery.headerText.getText().toString());
        tap(gallery, 2);
        View menu = gallery.getView().findViewById(R.id.imb_fragment_sticker_menu);
        menu.performClick();
        assertEquals(1, gallery.selectedStickers.size());
        gallery.drawerLayout.openDrawer(gallery.navList, false);
        menu.performClick();
        assertEquals(0, gallery.selectedStickers.size());
        assertEquals(0, gallery.gridAdapter.stickers[2].selectionCount);
        assertEquals("2/12 selected", gallery.headerText.getText().toString());
        gallery.getView().findViewById(R.id.sticker_gallery_ok).performClick();
        assertEquals(2, container.getChildCount());
    }

    StickerView placeOne() {
        StickerGalleryFragment gallery = openPanel();
        tap(gallery, 0);
        gallery.getView().findViewById(R.id.sticker_gallery_ok).performClick();
        idle();
        return (StickerView) container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void placedStickerMovesScalesTurnsAndReportsTouchUp() {
        start(null);
        StickerView view = placeOne();
        final TextData[] reported = new TextData[1];
        view.setOnDecorateViewTouchUp(new TextStickerView.DecorateTouchListener() {
            @Override
            public void onTouchUp(TextData data) {
                reported[0] = data;
            }
        });
        float[] c = centre(view);
        float[] v = {1, 0};
        view.getStickerData().getMatrix().mapVectors(v);
        float scale = v[0];
        // A touch beside the sticker is not its.
        assertFalse(container.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1)));

        assertTrue(container.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c[0], c[1])));
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c[0] + 30, c[1] + 20));
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c[0] + 30, c[1] + 20));
        assertSame(view.getStickerData(), reported[0]);
        float[] moved = centre(view);
        assertEquals(c[0] + 30, moved[0], 0.01);
        assertEquals(c[1] + 20, moved[1], 0.01);

        // Two fingers 20 apart go to 40 apart, turned a quarter round: twice the size, turned 90°.
        float x = moved[0], y = moved[1];
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 10, y));
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10, y));
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 20, x, y + 20));
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 20, x, y + 20));
        container.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y - 20));
        float[] turned = {1, 0};
        view.getStickerData().getMatrix().mapVectors(turned);
        assertEquals(0, turned[0], 0.01);
        assertEquals(2 * scale, turned[1], 0.01);
        float[] still = centre(view);
        assertEquals(x, still[0], 0.01);
        assertEquals(y, still[1], 0.01);

        // The data keeps its place relative to the picture's matrix of the touch-up.
        Matrix picture = new Matrix();
        picture.setTranslate(5, 7);
        view.getStickerData().setGlobalMatrix(picture);
        Matrix back = new Matrix(view.getStickerData().getLocalMatrix());
        back.postConcat(picture);
        assertEquals(view.getStickerData().getMatrix(), back);
    }

    @Test
    public void backClosesThePanelAndRestoreBringsStickersBack() {
        start(null);
        assertFalse(manager.handleBackPressed());
        StickerView view = placeOne();
        view.getStickerData().getMatrix().postTranslate(15, 0);
        Matrix placedAt = new Matrix(view.getStickerData().getMatrix());
        assertFalse(manager.handleBackPressed());
        openPanel();
        assertTrue(manager.handleBackPressed());
        assertTrue(StickerManager.find(activity).isHidden());
        assertFalse(manager.handleBackPressed());

        start(host.finish(new Bundle()));
        manager = new StickerManager();
        manager.restoreStickers(activity, container);
        assertEquals(1, container.getChildCount());
        StickerView restored = (StickerView) container.getChildAt(0);
        assertEquals(view.getStickerData().resId, restored.getStickerData().resId);
        assertEquals(placedAt, restored.getStickerData().getMatrix());
        // The restored panel places into the new container.
        placeOne();
        assertEquals(2, container.getChildCount());
    }
}
