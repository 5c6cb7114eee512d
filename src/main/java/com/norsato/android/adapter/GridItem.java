/*
 * Grid adapter for the pattern panel's colour choices, built entirely in code: each cell is a
 * square TextView with a side of width / columns pixels. A tap stores its position, rebinds the
 * grid so the mark moves, and passes the position to the PatternAdapterListener; this adapter
 * calls only onPositionSelected on it. Cell 0 never shows the selected mark. clearSelection only
 * forgets the index, and the grid redraws at the next refresh().
 */
package com.norsato.android.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

/**
 * The colour grid of the pattern panel: position 0 is the entry that picks the user's own
 * picture, position n the colour COLOR_IDS[n-1]. A tap reports its position.
 */
public class GridItem extends SelectableAdapter {
    /**
     * The background colours, shared with the collage's colour swatches.
     */
    public static final int[] COLOR_IDS = {R.color.collage_bg_white, R.color.collage_bg_black,
            R.color.collage_bg_red, R.color.collage_bg_orange, R.color.collage_bg_yellow,
            R.color.collage_bg_green, R.color.collage_bg_blue, R.color.collage_bg_purple};

    PatternAdapter.PatternAdapterListener listener;
    int cellSize;
    /**
     * -1 marks no cell; the picture cell at 0 can be stored but never shows the mark.
     */
    int selectedPosition = -1;

    public GridItem(PatternAdapter.PatternAdapterListener listener, int columns, int width) {
        this.listener = listener;
        // Integer division, so leftover pixels are dropped; for example, 1080 / 4 gives 270 px
        // cells.
        this.cellSize = width / columns;
    }

    @Override
    public int getItemCount() {
        // One more than the number of colours, for the picture entry at 0.
        return COLOR_IDS.length + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.collage_grid_text));
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                selectedPosition = position;
                refresh();
                // Called without a null check, so the constructor must be given a listener.
                listener.onPositionSelected(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        if (position == 0) {
            view.setText(R.string.collage_pick_picture);
            view.setBackgroundResource(R.color.collage_pick_cell);
        } else {
            view.setText(position == selectedPosition
                    ? view.getContext().getString(R.string.collage_selected_mark) : "");
            // Shifted by one for the picture cell: position 1 gives COLOR_IDS[0], white.
            view.setBackgroundResource(COLOR_IDS[position - 1]);
        }
    }

    @Override
    public void clearSelection() {
        selectedPosition = -1;
    }
}
