/*
 * Builds the text panel fragment, places finished texts as TextView2 children of a frame
 * container, and lays out and draws each text the same way for the view and the export.
 * showTextPanel opens the panel for a new text (index -1). A tap on a placed text opens it through
 * EditClickListener, with that text's index in texts(container). The panel reports back through
 * PanelListener.onTextDone, which adds or updates the text and then closes the panel of the
 * matching kind. Placed styles survive recreation through saveInstanceState and
 * restoreInstanceState, and restoreFragments gives a kept panel a listener again.
 */
package com.norsato.android.canvas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;

import com.norsato.android.widget.TextStickerView;

import java.util.ArrayList;

/**
 * Opens the text panel for the frame editor, puts its texts (TextView2) into the container, and
 * draws them, on screen and in the export alike. The panel edits a new text, or (the "editor") a
 * placed one that was tapped again.
 */
public class TextManager {
    /**
     * openPanel removes any panel already under this tag before adding its own, so find and close
     * see the current one.
     */
    static final String TAG = "text_lib_fragment";
    static final String KEY_TEXTS = "placed_texts";
    /**
     * Indexed by TextStyle.align; a value outside 0 to 2 makes layout throw
     * ArrayIndexOutOfBoundsException.
     */
    static final Layout.Alignment[] ALIGNMENTS = {Layout.Alignment.ALIGN_CENTER,
            Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_OPPOSITE};

    public void showTextPanel(FragmentActivity activity, FrameLayout container, int containerId) {
        openPanel(activity, container, containerId, -1);
    }

    /**
     * index is a position in texts(container), not a child index of the container, since stickers
     * share the container; -1 starts from an empty TextStyle for a new text.
     */
    void openPanel(FragmentActivity activity, FrameLayout container, int containerId, int index) {
        TextStyle style = new TextStyle();
        if (index >= 0) {
            // The panel works on a copy, so closing it leaves the placed text as it was.
            Parcel parcel = Parcel.obtain();
            texts(container).get(index).getTextData().writeToParcel(parcel, 0);
            // The parcel is rewound before the style is read back; typeface is not written to the
            // parcel, so the copy starts with a null typeface.
            parcel.setDataPosition(0);
            style = TextStyle.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removing any open panel in the same transaction keeps a single panel under TAG, so
        // opening another text while one is being edited drops that edit.
        if (find(activity) != null) transaction.remove(find(activity));
        TextLibFragment fragment = new TextLibFragment();
        Bundle args = new Bundle();
        args.putParcelable(TextLibFragment.ARG_STYLE, style);
        args.putInt(TextLibFragment.ARG_INDEX, index);
        fragment.setArguments(args);
        fragment.setListener(new PanelListener(activity, container, containerId));
        // commitNow makes the panel findable by TAG as soon as this returns, and the state-loss
        // variant still commits after the activity has saved its state.
        transaction.add(containerId, fragment, TAG).commitNowAllowingStateLoss();
    }

    public boolean closeTextEditor(FragmentActivity activity) {
        return close(activity, true);
    }

    public boolean closeTextPanel(FragmentActivity activity) {
        return close(activity, false);
    }

    /**
     * Closes the panel only if its kind matches: editor true wants one editing a placed text
     * (index 0 or more), false wants one for a new text. A false return, with no panel or the
     * other kind open, lets the caller handle the event itself.
     */
    static boolean close(FragmentActivity activity, boolean editor) {
        TextLibFragment fragment = find(activity);
        if (fragment == null || (fragment.getArguments().getInt(TextLibFragment.ARG_INDEX) >= 0) != editor) {
            return false;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        return true;
    }

    static TextLibFragment find(FragmentActivity activity) {
        return (TextLibFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * Collects only TextView2 children, in child order; these are the indices that openPanel and
     * onTextDone use.
     */
    static ArrayList<TextView2> texts(FrameLayout container) {
        ArrayList<TextView2> texts = new ArrayList<TextView2>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextView2) texts.add((TextView2) container.getChildAt(i));
        }
        return texts;
    }

    /** Unselects every placed text and sticker; true if one was selected. */
    public static boolean clearSelection(FrameLayout container) {
        boolean selected = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextStickerView && child.isSelected()) {
                child.setSelected(false);
                child.invalidate();
                selected = true;
            }
        }
        return selected;
    }

    /**
     * Text is a tenth of the screen width high and wraps at nine tenths of it; for a width of 1080
     * that is size 108 and wrap width 972. The view and the export both build it from the screen
     * width, so they break lines alike.
     */
    static StaticLayout layout(TextStyle style, int screenWidth) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(style.textColor);
        paint.setTextSize(screenWidth / 10f);
        paint.setTypeface(style.typeface);
        return new StaticLayout(style.text, paint, screenWidth - screenWidth / 10, ALIGNMENTS[style.align], 1f, 0f, false);
    }

    /**
     * The text block spans the width less a margin of a twentieth on each side, its top a third of
     * the width down; the background covers the lines with half a margin around them.
     */
    static RectF textBounds(StaticLayout layout, int screenWidth) {
        // margin comes from an integer division of the width; left and right start at opposite
        // extremes so the loop narrows them to the outermost line edges.
        float margin = screenWidth / 20, left = layout.getWidth(), right = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            left = Math.min(left, layout.getLineLeft(i));
            right = Math.max(right, layout.getLineRight(i));
        }
        float top = screenWidth / 3f;
        // With width 1080: margin 54 and top 360, and the text is drawn from x 54. The background
        // runs from 27 plus the leftmost line start to 81 plus the rightmost line end, and from
        // 333 to 387 plus the layout height, which is half a margin around the text.
        return new RectF(margin / 2 + left, top - margin / 2, margin * 3 / 2 + right, top + layout.getHeight() + margin / 2);
    }

    public static void drawText(Canvas canvas, TextStyle style, int screenWidth) {
        StaticLayout layout = layout(style, screenWidth);
        Paint background = new Paint();
        background.setColor(style.bgColor);
        // The background goes first so the text lies over it.
        canvas.drawRect(textBounds(layout, screenWidth), background);
        canvas.save();
        // Uses the same offsets that textBounds assumes; save and restore leave the canvas
        // transform as the caller set it.
        canvas.translate(screenWidth / 20, screenWidth / 3f);
        layout.draw(canvas);
        canvas.restore();
    }

    /** Keeps the placed texts under key (null: the default key). */
    public void saveInstanceState(Bundle outState, FrameLayout container, String key) {
        ArrayList<TextStyle> styles = new ArrayList<TextStyle>();
        for (TextView2 text : texts(container)) styles.add(text.getTextData());
        // A null key falls back to KEY_TEXTS, matching restoreInstanceState.
        outState.putParcelableArrayList(key == null ? KEY_TEXTS : key, styles);
    }

    public void restoreInstanceState(FragmentActivity activity, Bundle savedInstanceState, FrameLayout container,
                                     int containerId, String key) {
        // With nothing saved under the key there is nothing to restore; each saved style is placed
        // again through addText, which reloads its font and tap listener.
        ArrayList<TextStyle> styles = savedInstanceState.getParcelableArrayList(key == null ? KEY_TEXTS : key);
        if (styles == null) return;
        for (TextStyle style : styles) addText(activity, container, containerId, style);
    }

    /** Joins a panel that the fragment manager brought back to this manager and container. */
    public void restoreFragments(FragmentActivity activity, FrameLayout container, int containerId) {
        TextLibFragment fragment = find(activity);
        // The listener holds the activity and container, so it is rebuilt here for the current
        // ones.
        if (fragment != null) fragment.setListener(new PanelListener(activity, container, containerId));
    }

    TextView2 addText(FragmentActivity activity, FrameLayout container, int containerId, TextStyle style) {
        TextView2 view = new TextView2(activity, style);
        // A tap on the placed text opens the editor on it.
        view.setOnClickListener(new EditClickListener(activity, container, containerId));
        container.addView(view);
        return view;
    }

    class EditClickListener implements View.OnClickListener {
        FragmentActivity activity;
        FrameLayout container;
        int containerId;

        EditClickListener(FragmentActivity activity, FrameLayout container, int containerId) {
            this.activity = activity;
            this.container = container;
            this.containerId = containerId;
        }

        @Override
        public void onClick(View v) {
            // indexOf gives -1 if v is no longer in the container, and that opens a panel for a
            // new text.
            openPanel(activity, container, containerId, texts(container).indexOf(v));
        }
    }

    /**
     * Extends EditClickListener only to share its activity, container and container id.
     */
    class PanelListener extends EditClickListener implements TextLibFragment.TextListener {

        PanelListener(FragmentActivity activity, FrameLayout container, int containerId) {
            super(activity, container, containerId);
        }

        /** Empty text changes nothing; index -1 is a new text, else the index-th placed one. */
        @Override
        public void onTextDone(TextStyle style, int index) {
            if (style.text.length() > 0) {
                if (index < 0) {
                    // The new text becomes the only selected one.
                    clearSelection(container);
                    addText(activity, container, containerId, style).setSelected(true);
                } else if (index < texts(container).size()) {
                    TextView2 view = texts(container).get(index);
                    TextStyle placed = view.getTextData();
                    // Fields are copied onto the placed style rather than replacing it, so its
                    // position and matrix from TextData stay as they were.
                    placed.text = style.text;
                    placed.fontFile = style.fontFile;
                    placed.typeface = style.typeface;
                    placed.textColor = style.textColor;
                    placed.bgColor = style.bgColor;
                    placed.align = style.align;
                    view.invalidate();
                }
            }
            // Closes the panel of the kind it was opened as, whether or not anything changed.
            close(activity, index >= 0);
        }
    }
}
