/*
 * Supplies a grid with one row per font file, each row showing a text view drawn in that font. The
 * constructor turns the file names into Typefaces through TypefaceCache once. getCount and getView
 * then read only that list, not ArrayAdapter's own storage, which is left empty.
 */
package com.norsato.android.canvas;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

import java.util.ArrayList;

public class FontGridAdapter extends ArrayAdapter<Typeface> {

    Context context;
    int layoutResourceId;
    ArrayList<Typeface> typefaces = new ArrayList<Typeface>();

    public FontGridAdapter(Context context, int layoutResourceId, String[] fontFiles) {
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        this.context = context;

        // A file that fails to load is skipped, so positions need not match indices in fontFiles:
        // with three files where the second fails, position 1 is the third file.
        for (String fontFile : fontFiles) {
            Typeface typeFace = TypefaceCache.loadTypeface(context, fontFile);
            if (typeFace != null) {
                typefaces.add(typeFace);
            }
        }
    }

    @Override
    public int getCount() {
        return typefaces.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_row_gridview, parent, false);
        }

        TextView textView = (TextView)row.findViewById(R.id.item_text);
        textView.setTypeface(typefaces.get(position));

        return row;
    }
}
