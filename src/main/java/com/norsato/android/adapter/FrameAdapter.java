/*
 * Lists Frame entries as square image thumbnails built in code and tracks one selected index. A
 * tap and a call to selectItem take the same path: store the index, rebind every row to move the
 * highlight, then tell the FrameSelectListener. Taps pass force as false. Until something is
 * selected the index is -1, so no row is highlighted.
 */
package com.norsato.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norsato.android.framelibrary.Frame;

import java.util.List;

import beauty.plus.sweet.snap.camera.R;

/**
 * The frame strip: one thumbnail per frame, the chosen one on a highlight. Entry 0 is "no frame".
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder> {
    public interface FrameSelectListener {
        /**
         * force is whatever the caller of selectItem passed; taps always send false.
         */
        void onItemSelected(int position, boolean force);
    }

    private final List<Frame> frames;
    private FrameSelectListener listener;
    private int selectedPosition = -1;

    public FrameAdapter(List<Frame> frames) {
        this.frames = frames;
    }

    public void setOnFrameSelectListener(FrameSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the item as chosen and tells the listener, which decides whether to redraw.
     */
    public void selectItem(int position, boolean force) {
        selectedPosition = position;
        // Rebinds every row, because both the old and the new highlighted rows change.
        notifyDataSetChanged();
        if (listener != null) listener.onItemSelected(position, force);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = parent.getResources().getDimensionPixelSize(R.dimen.frame_thumb_size);
        // The padding is a tenth of the side, so the background shows as a border; for example, 80
        // px cells get 8 px on each edge.
        int pad = size / 10;
        ImageView view = new ImageView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setPadding(pad, pad, pad, pad);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        // Each frame is drawn from its frameRes drawable, so the strip's order is the order of the
        // frames list.
        view.setImageResource(frames.get(position).frameRes);
        view.setBackgroundResource(position == selectedPosition
                ? R.color.frame_item_selected : R.color.frame_item_normal);
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION (a row being removed or not yet laid out) is ignored, so no stale index
            // gets selected.
            if (position != RecyclerView.NO_POSITION) selectItem(position, false);
        }
    }
}
