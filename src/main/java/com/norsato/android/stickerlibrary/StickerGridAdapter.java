/*
 * Feeds a GridView one cell per Sticker and reuses recycled views; each cell shows the sticker's
 * drawable, and its tick is visible when selectionCount is above zero.
 */
package com.norsato.android.stickerlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.plus.sweet.snap.camera.R;

/**
 * Square cells of one category's stickers; a picked sticker shows its tick.
 */
public class StickerGridAdapter extends BaseAdapter {
    Context context;
    Sticker[] stickers;
    GridView gridView;

    public StickerGridAdapter(Context context, Sticker[] stickers, GridView gridView) {
        this.context = context;
        this.stickers = stickers;
        this.gridView = gridView;
    }

    /**
     * Only swaps the array; the grid redraws once the caller calls notifyDataSetChanged.
     */
    public void setStickers(Sticker[] stickers) {
        this.stickers = stickers;
    }

    @Override
    public int getCount() {
        return stickers.length;
    }

    @Override
    public Object getItem(int i) {
        return stickers[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_sticker_grid, parent, false);
        }
        // Cells are made as tall as a column is wide to stay square; before layout the width is 0,
        // so the inflated height is kept.
        int size = gridView.getColumnWidth();
        if (size > 0) {
            view.getLayoutParams().height = size;
        }
        ((ImageView) view.findViewById(R.id.image_view_item)).setImageResource(stickers[i].resId);
        view.findViewById(R.id.image_view_item_selected)
                .setVisibility(stickers[i].selectionCount > 0 ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
