/*
 * Grid adapter over PatternItem entries; each cell is an inflated item_recycler view resized to a
 * square of width / columns pixels. A tap reports the position, then the item, to the
 * PatternAdapterListener. When selectable is set, the tap first stores the position and rebinds,
 * so the highlight colour moves. Items are drawn from their resource id, or, for file items with
 * resId 0, from the file loaded at cell size. setItems swaps the list and rebinds, but keeps the
 * stored selection.
 */
package com.norsato.android.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.model.PatternItem;
import com.norsato.android.util.AppUtils;

import java.util.List;

/**
 * A grid of pattern images (or of pattern groups). A tap reports the position and the item;
 * selectable lists highlight the tapped one.
 */
public class PatternAdapter extends SelectableAdapter {

    public interface PatternAdapterListener {
        void onPositionSelected(int position);

        void onItemSelected(PatternItem item);
    }

    /**
     * Held by reference; getItemCount and taps read whatever list is assigned at that moment.
     */
    public List<PatternItem> items;
    PatternAdapterListener listener;
    int cellSize;
    /**
     * Read only when a cell is created, so it applies to the whole grid.
     */
    boolean centerCrop;
    boolean selectable;
    /**
     * Changes on taps only when selectable is true, so a non-selectable grid keeps every cell at
     * the default colour.
     */
    int selectedPosition = -1;

    public PatternAdapter(List<PatternItem> items, PatternAdapterListener listener, int columns,
                          int width, boolean centerCrop, boolean selectable) {
        this.items = items;
        this.listener = listener;
        // For example, a width of 1080 over 3 columns gives 360 px cells.
        this.cellSize = width / columns;
        this.centerCrop = centerCrop;
        this.selectable = selectable;
    }

    public void setItems(List<PatternItem> items) {
        this.items = items;
        // The selection index is kept, so the same position stays highlighted in the new list;
        // reset() beforehand drops it.
        refresh();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler, parent, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));
        if (centerCrop) {
            ((ImageView) view.findViewById(R.id.image_view_collage_icon)).setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Taps on rows that are being removed are dropped before any state changes.
                if (position == RecyclerView.NO_POSITION) return;
                if (selectable) {
                    selectedPosition = position;
                    refresh();
                }
                listener.onPositionSelected(position);
                // The listener must not be null: both calls run unchecked, position first.
                listener.onItemSelected(items.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PatternItem item = items.get(position);
        ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.image_view_collage_icon);
        // A file item without its own icon shows the file itself, scaled down to the cell.
        if (item.isFile && item.resId == 0) {
            imageView.setImageBitmap(AppUtils.loadBitmap(item.path, cellSize));
        } else {
            imageView.setImageResource(item.resId);
        }
        // Only the background marks the selection, using the selected or the default colour
        // resource.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                position == selectedPosition ? R.color.collage_icon_selected : R.color.collage_icon_default));
    }

    @Override
    public void clearSelection() {
        selectedPosition = -1;
    }
}
