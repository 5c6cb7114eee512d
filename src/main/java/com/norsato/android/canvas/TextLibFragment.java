/*
 * Drives the text editor panel. onCreateView binds the views, takes the TextStyle from the
 * arguments and fills three grids: fonts, text colours, and background colours with transparent
 * first. It then opens with the keyboard up. Each button or grid tap edits that style object
 * directly and calls applyStyle, so the input field previews the current font, colours and
 * alignment. showTab shows at most one grid and hides the keyboard whenever a grid is up. OK
 * copies the typed text into the style and hands the style and index to the TextListener.
 */
package com.norsato.android.canvas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.plus.sweet.snap.camera.R;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.norsato.android.widget.CustomEditText;

/**
 * The text panel: the input field, and tabs for the font, text colour and background colour
 * grids; the align button cycles centre, left, right; OK hands the text to the listener. Its
 * arguments hold the style it edits (changed in place, so it is saved with the fragment) and the
 * index of the placed text it edits (-1: a new text).
 */
public class TextLibFragment extends Fragment {
    /**
     * Both arguments must be set before the view is created: the style is read in onCreateView and
     * the index when OK is tapped.
     */
    static final String ARG_STYLE = "style";
    static final String ARG_INDEX = "index";
    /**
     * A font grid position maps straight to one of these paths, and the path is what the style
     * stores.
     */
    static final String[] FONTS = {"fonts/DejaVuSans.ttf", "fonts/DejaVuSerif.ttf", "fonts/DejaVuSansMono.ttf"};
    /**
     * style.align indexes this array, so it must stay from 0 to 2: centre, left, right.
     */
    static final int[] GRAVITIES = {Gravity.CENTER_HORIZONTAL, Gravity.LEFT, Gravity.RIGHT};

    ImageView buttonAlign;
    ImageView buttonBgColor;
    ImageView buttonColor;
    ImageView buttonFont;
    ImageView buttonKeyboard;
    ImageView buttonOk;
    View containerBgColor;
    CustomEditText editText;
    GridView gridViewBgColors;
    View gridViewColorContainer;
    GridView gridViewColors;
    GridView gridViewFont;
    private Unbinder unbinder;
    /**
     * May be null; OK then only updates the style.
     */
    TextListener listener;
    TextStyle style;
    /**
     * Filled from the text_lib_colors resource; bgColors holds the same colours shifted up by one.
     */
    int[] colors;
    int[] bgColors;

    public interface TextListener {
        void onTextDone(TextStyle style, int index);
    }

    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.text_lib_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);
        style = getArguments().getParcelable(ARG_STYLE);
        // The typeface is rebuilt from fontFile every time the view is created.
        style.typeface = TypefaceCache.loadTypeface(getActivity(), style.fontFile);
        TypedArray array = getResources().obtainTypedArray(R.array.text_lib_colors);
        colors = new int[array.length()];
        // For example, 8 colours give a 9-slot array [TRANSPARENT, c0 … c7]. Background grid
        // position p then maps to colour p-1, and position 0 clears the background.
        bgColors = new int[colors.length + 1];
        for (int i = 0; i < colors.length; i++) {
            // White is used for an entry that holds no colour.
            colors[i] = array.getColor(i, Color.WHITE);
            bgColors[i + 1] = colors[i];
        }
        // A TypedArray must be recycled after reading; all values are copied out first.
        array.recycle();
        bgColors[0] = Color.TRANSPARENT;
        gridViewFont.setAdapter(new FontGridAdapter(getActivity(), R.layout.item_row_gridview, FONTS));
        gridViewColors.setAdapter(new ColorAdapter(colors));
        gridViewBgColors.setAdapter(new ColorAdapter(bgColors));
        // One listener serves all three grids and tells them apart by the parent view.
        GridClickListener gridListener = new GridClickListener();
        gridViewFont.setOnItemClickListener(gridListener);
        gridViewColors.setOnItemClickListener(gridListener);
        gridViewBgColors.setOnItemClickListener(gridListener);
        ButtonClickListener buttonListener = new ButtonClickListener();
        for (View button : new View[]{buttonAlign, buttonBgColor, buttonColor, buttonFont, buttonKeyboard, buttonOk}) {
            button.setOnClickListener(buttonListener);
        }
        editText.setText(style.text);
        applyStyle();
        // Null shows no grid and raises the keyboard, so typing can start at once.
        showTab(null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    void applyStyle() {
        editText.setTypeface(style.typeface);
        editText.setTextColor(style.textColor);
        editText.setBackgroundColor(style.bgColor);
        // Alignment affects only the input field here; the value lives in style.align.
        editText.setGravity(GRAVITIES[style.align]);
    }

    /** Shows one grid (null: none, with the keyboard up instead; any other view: none). */
    void showTab(View tab) {
        gridViewFont.setVisibility(tab == gridViewFont ? View.VISIBLE : View.GONE);
        gridViewColorContainer.setVisibility(tab == gridViewColorContainer ? View.VISIBLE : View.GONE);
        containerBgColor.setVisibility(tab == containerBgColor ? View.VISIBLE : View.GONE);
        // The keyboard is shown or hidden through the system input service.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (tab == null) {
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        } else {
            // Hiding uses the field's window token.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == buttonKeyboard) {
                showTab(null);
            } else if (v == buttonFont) {
                showTab(gridViewFont);
            } else if (v == buttonColor) {
                showTab(gridViewColorContainer);
            } else if (v == buttonBgColor) {
                showTab(containerBgColor);
            } else if (v == buttonAlign) {
                // Wraps around; for example, 2 (right) becomes (2 + 1) % 3 = 0 (centre).
                style.align = (style.align + 1) % GRAVITIES.length;
                applyStyle();
            } else if (v == buttonOk) {
                style.text = editText.getText().toString();
                // buttonOk matches none of the grids, so all of them hide and the keyboard closes.
                showTab(buttonOk);
                // The style object built from the arguments is passed back and already holds every
                // change made here.
                if (listener != null) listener.onTextDone(style, getArguments().getInt(ARG_INDEX));
            }
        }
    }

    class GridClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the font tap reloads a typeface; the colour taps just copy an int.
            if (parent == gridViewFont) {
                style.fontFile = FONTS[position];
                style.typeface = TypefaceCache.loadTypeface(getActivity(), style.fontFile);
            } else if (parent == gridViewColors) {
                style.textColor = colors[position];
            } else {
                style.bgColor = bgColors[position];
            }
            applyStyle();
        }
    }

    /** Swatches of a colour grid. */
    class ColorAdapter extends BaseAdapter {
        int[] swatches;

        ColorAdapter(int[] swatches) {
            this.swatches = swatches;
        }

        @Override
        public int getCount() {
            return swatches.length;
        }

        @Override
        public Object getItem(int i) {
            return swatches[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // GridView hands back recycled views; only a new one gets its size, and every view
            // gets its colour.
            if (view == null) {
                view = new View(getActivity());
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.text_lib_swatch_size)));
            }
            view.setBackgroundColor(swatches[i]);
            return view;
        }
    }
}
