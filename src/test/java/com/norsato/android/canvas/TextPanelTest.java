/*
 * Exercises the text feature through FrameActivity's own controls under Robolectric with native
 * graphics. setUp gives each test a started activity and its sticker container. panel() looks the
 * text panel up on every call, so null means it has closed. type and placeText enter text and
 * press OK, and placeText returns the container's newest child. The checks read the placed
 * TextView2 views' TextStyle, compare the pixels of two drawing paths, and recreate the activity
 * to see what comes back.
 */
package com.norsato.android.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norsato.android.framelibrary.FrameTest.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.norsato.android.framelibrary.FrameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import beauty.plus.sweet.snap.camera.R;

/** The text jobs, from FrameActivity's text button (TextManager, TextLibFragment). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPanelTest {
    ActivityController<FrameActivity> c;
    FrameActivity a;
    FrameLayout container;

    @Before
    public void setUp() {
        c = start(photo("p.png", 100, 100, 0));
        a = c.get();
        container = a.findViewById(R.id.sticker_view_container);
    }

    TextLibFragment panel() {
        return TextManager.find(a);
    }

    /** Types text into the open panel and presses OK. */
    void type(String text) {
        panel().editText.setText(text);
        panel().buttonOk.performClick();
        idle();
    }

    TextView2 placeText(String text) {
        click(a, R.id.button_pip_text);
        type(text);
        // Placed texts are appended, so the text just added is the container's last child.
        return (TextView2) container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void panelStylesTypedTextAndOkPlacesIt() {
        click(a, R.id.button_pip_text);
        TextLibFragment panel = panel();
        assertEquals(R.id.pip_text_view_fragment_container, panel.getId());
        // Each button's content description must equal the word FrameTest's word helper finds for
        // it within the panel's view.
        for (View b : new View[]{panel.buttonKeyboard, panel.buttonFont, panel.buttonColor, panel.buttonBgColor, panel.buttonAlign, panel.buttonOk})
            assertEquals(b.getContentDescription().toString(), word(panel.getView(), b));
        assertTrue(panel.editText.hasFocus());
        panel.editText.setText("Hello");
        panel.buttonFont.performClick();
        assertEquals(View.VISIBLE, panel.gridViewFont.getVisibility());
        // Three fonts are offered; item 1, chosen next, is the one later asserted as
        // fonts/DejaVuSerif.ttf.
        assertEquals(3, panel.gridViewFont.getAdapter().getCount());
        panel.gridViewFont.performItemClick(null, 1, 1);
        panel.buttonColor.performClick();
        assertEquals(View.GONE, panel.gridViewFont.getVisibility());
        panel.gridViewColors.performItemClick(null, 3, 3);
        panel.buttonBgColor.performClick();
        panel.gridViewBgColors.performItemClick(null, 2, 2);
        panel.buttonAlign.performClick();
        // Two presses of align lead to the align of 2 asserted on the placed style.
        panel.buttonAlign.performClick();
        assertEquals(0xFFE53935, panel.editText.getCurrentTextColor());
        panel.buttonOk.performClick();
        idle();
        // OK closes the panel and places exactly one view that carries every choice made above.
        assertNull(panel());
        assertEquals(1, container.getChildCount());
        TextStyle style = ((TextView2) container.getChildAt(0)).getTextData();
        assertEquals("Hello", style.text);
        assertEquals("fonts/DejaVuSerif.ttf", style.fontFile);
        assertNotNull(style.typeface);
        assertEquals(0xFFE53935, style.textColor);
        assertEquals(Color.BLACK, style.bgColor);
        assertEquals(2, style.align);
        // Empty text adds nothing.
        placeText("");
        assertEquals(1, container.getChildCount());
        assertNull(panel());
    }

    @Test
    public void placedTextMovesAndATapOnItOpensItForEditing() {
        TextView2 view = placeText("Hi");
        // "Other" is placed after "Hi", and the taps below expect "Hi" to start unselected.
        placeText("Other");
        float[] c = centre(view, view.getContentBounds());
        // A tap first selects it; a drag moves it; a tap on the selected text opens the editor.
        touch(view, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(view, MotionEvent.ACTION_UP, c[0], c[1]);
        touch(view, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(view, MotionEvent.ACTION_MOVE, c[0] - 20, c[1] + 10);
        // This UP ends a drag, so it must not open the editor even though the text was selected at
        // DOWN.
        touch(view, MotionEvent.ACTION_UP, c[0] - 20, c[1] + 10);
        assertNull(panel());
        float[] moved = centre(view, view.getContentBounds());
        // A one-finger drag of (−20, +10) shifts the content centre by exactly that, within 0.01.
        assertEquals(c[0] - 20, moved[0], 0.01);
        assertEquals(c[1] + 10, moved[1], 0.01);
        touch(view, MotionEvent.ACTION_DOWN, moved[0], moved[1]);
        // A still tap on the selected text opens the editor, filled with the text's current words.
        touch(view, MotionEvent.ACTION_UP, moved[0], moved[1]);
        idle();
        assertEquals("Hi", panel().editText.getText().toString());
        type("Yo");
        // Editing changes the same view: the count stays at two and its x position is kept.
        assertEquals(2, container.getChildCount());
        assertEquals("Yo", view.getTextData().text);
        assertEquals(moved[0], centre(view, view.getContentBounds())[0], 0.01);
    }

    /**
     * Renders a style on a square bitmap as wide as the screen, either through a laid-out
     * TextView2 or by putting the style's matrix on the canvas and calling TextManager.drawText
     * with that width.
     */
    Bitmap draw(TextStyle style, boolean viaView) {
        int width = a.getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (viaView) {
            TextView2 view = new TextView2(a, style);
            view.layout(0, 0, width, width);
            view.draw(canvas);
        } else {
            canvas.setMatrix(style.getMatrix());
            TextManager.drawText(canvas, style, width);
        }
        return bitmap;
    }

    /** Leftmost column holding a pixel of the text colour in the text's rows (a third to half down), or -1. */
    static int firstTextColumn(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = bitmap.getHeight() / 3; y < bitmap.getHeight() / 2; y++) {
                if (bitmap.getPixel(x, y) == color) return x;
            }
        }
        return -1;
    }

    @Test
    public void drawTextDrawsAsTheScreenShowsIt() {
        TextStyle style = new TextStyle();
        style.text = "Ab";
        style.textColor = Color.RED;
        style.bgColor = Color.BLUE;
        style.align = 1;
        style.getMatrix().setRotate(10);
        // Rotating by 10° and then moving by (15, 25) makes the comparison cover the matrix as
        // well as the text.
        style.getMatrix().postTranslate(15, 25);
        Bitmap exported = draw(style, false);
        assertTrue(exported.sameAs(draw(style, true)));
        style.getMatrix().reset();
        Bitmap left = draw(style, false);
        int width = left.getWidth();
        // The background reaches close to the left edge; on a 400-pixel width this reads pixel
        // (10, 133).
        assertEquals(Color.BLUE, left.getPixel(width / 40, width / 3));
        int leftColumn = firstTextColumn(left, Color.RED);
        // With align 1 the text starts inside the left quarter but not at column 0; align 2 moves
        // its start past the middle.
        assertTrue(leftColumn > 0 && leftColumn < width / 4);
        style.align = 2;
        assertTrue(firstTextColumn(draw(style, false), Color.RED) > width / 2);
        style.align = 0;
        style.typeface = TypefaceCache.loadTypeface(a, "fonts/DejaVuSansMono.ttf");
        Bitmap mono = draw(style, false);
        style.typeface = TypefaceCache.loadTypeface(a, "fonts/DejaVuSerif.ttf");
        // Different typefaces must change the export, so drawText has to use style.typeface.
        assertFalse(mono.sameAs(draw(style, false)));
    }

    @Test
    public void closeEditorPanelAndClearSelectionAnswerWhetherSomethingWasOpen() {
        TextManager manager = new TextManager();
        assertFalse(manager.closeTextEditor(a));
        assertFalse(manager.closeTextPanel(a));
        assertFalse(TextManager.clearSelection(container));
        TextView2 view = placeText("Hi");
        assertTrue(view.isSelected());
        click(a, R.id.button_pip_text);
        // A panel opened for new text is not the editor: only closeTextPanel closes it, and a
        // second call finds nothing open.
        assertFalse(manager.closeTextEditor(a));
        assertTrue(manager.closeTextPanel(a));
        assertFalse(manager.closeTextPanel(a));
        view.performClick();
        // Clicking a placed text opens the editor, which only closeTextEditor reports and closes;
        // the text stays unchanged.
        assertFalse(manager.closeTextPanel(a));
        assertTrue(manager.closeTextEditor(a));
        assertNull(panel());
        assertEquals("Hi", view.getTextData().text);
        // clearSelection answers true only while a text is selected.
        assertTrue(TextManager.clearSelection(container));
        assertFalse(view.isSelected());
        assertFalse(TextManager.clearSelection(container));
    }

    @Test
    public void placedTextsAndOpenPanelComeBackWhenFrameActivityIsRecreated() {
        TextView2 view = placeText("Saved");
        // A matrix set straight on the data must come back value for value after recreation.
        view.getTextData().getMatrix().setTranslate(12, 34);
        click(a, R.id.button_pip_text);
        panel().editText.setText("Typed");
        panel().buttonColor.performClick();
        // Colour item 6 is the one expected as 0xFF43A047 on the text typed after recreation.
        panel().gridViewColors.performItemClick(null, 6, 6);

        // Recreation yields a new activity, so the container is looked up again from it.
        a = recreate(c);
        container = a.findViewById(R.id.sticker_view_container);
        assertEquals(1, container.getChildCount());
        TextStyle restored = ((TextView2) container.getChildAt(0)).getTextData();
        assertEquals("Saved", restored.text);
        assertEquals(view.getTextData().getMatrix(), restored.getMatrix());
        assertEquals("Typed", panel().editText.getText().toString());
        panel().buttonOk.performClick();
        idle();
        assertEquals(2, container.getChildCount());
        TextStyle typed = ((TextView2) container.getChildAt(1)).getTextData();
        assertEquals("Typed", typed.text);
        assertEquals(0xFF43A047, typed.textColor);
    }
}
