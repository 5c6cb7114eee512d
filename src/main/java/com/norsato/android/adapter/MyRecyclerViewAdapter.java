/*
 * Shows an array of drawable ids as square ImageViews, width pixels on a side, with one selected
 * index that starts at 0. The background serves as the frame: each unselected row gets colorRes
 * flat, and the selected row gets a TransitionDrawable whose fade starts each time the row is
 * bound. setSelectedPosition rebinds all rows, so a change from outside also replays the fade. A
 * tap makes the same call, then notifies the select listener and the click listener.
 */
package com.norsato.android.adapter;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A row of square thumbnails, one selected. The selected item's frame fades from colorRes to
 * selectedColorRes over duration ms. A tap selects the item, then tells the select listener and
 * the click listener, in that order.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * The array order gives the positions; the row count is its length.
     */
    int[] thumbIds;
    ItemClickListener clickListener;
    ItemSelectListener selectListener;
    int colorRes;
    int selectedColorRes;
    int duration;
    int width;
    /**
     * 0, so the first item shows as selected before any tap.
     */
    int selectedPosition = 0;

    public MyRecyclerViewAdapter(int[] thumbIds, ItemClickListener clickListener, int colorRes, int selectedColorRes, int duration, int width) {
        this.thumbIds = thumbIds;
        this.clickListener = clickListener;
        this.colorRes = colorRes;
        this.selectedColorRes = selectedColorRes;
        this.duration = duration;
        this.width = width;
    }

    public void setOnItemSelectListener(ItemSelectListener listener) {
        selectListener = listener;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return thumbIds.length;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(width, width));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A twelfth of the side on each edge shows as the frame; for example, a 96 px width gives
        // 8 px.
        int pad = width / 12;
        imageView.setPadding(pad, pad, pad, pad);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageView imageView = (ImageView) holder.itemView;
        imageView.setImageResource(thumbIds[position]);
        // Colours are resolved from resources on each bind, through the view's context.
        int color = ContextCompat.getColor(imageView.getContext(), colorRes);
        if (position == selectedPosition) {
            int selectedColor = ContextCompat.getColor(imageView.getContext(), selectedColorRes);
            // A new drawable on every bind, fading from the normal colour to the selected one over
            // duration ms. The fade restarts whenever this row is rebound.
            TransitionDrawable fade = new TransitionDrawable(new Drawable[]{new ColorDrawable(color), new ColorDrawable(selectedColor)});
            imageView.setBackground(fade);
            fade.startTransition(duration);
        } else {
            imageView.setBackgroundColor(color);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Taps on a row that is being removed or is not yet placed are dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Stored before the listeners run, so a listener that reads getSelectedPosition sees
            // the new index.
            setSelectedPosition(position);
            if (selectListener != null) {
                selectListener.onItemSelected(position);
            }
            if (clickListener != null) {
                clickListener.onItemClicked(position);
            }
        }
    }
}
