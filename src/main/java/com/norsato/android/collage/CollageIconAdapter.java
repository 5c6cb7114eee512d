/*
 * Shows a list of icon resources in a RecyclerView, reports taps to a listener and can highlight
 * the tapped tile. createHolder inflates each tile and makes this adapter its click handler.
 * bindHolder sets the icon and picks the background from mSelectedPosition, and onClick moves that
 * highlight. onClick looks up positions through the RecyclerView saved in
 * onAttachedToRecyclerView, so the adapter must be attached before taps arrive.
 */
package com.norsato.android.collage;

import android.annotation.SuppressLint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import beauty.plus.sweet.snap.camera.R;
import com.norsato.android.adapter.SelectableAdapter;

/**
 * collage color card and collage backgroundIcon
 */
@SuppressLint("InflateParams")
public class CollageIconAdapter extends SelectableAdapter implements View.OnClickListener {
    public int[] mIconResIds; // Icon resource ids
    OnIconSelectedListener mListener; // The listener for icon taps
    int mDefaultColor; // Color of inactive elements
    int mSelectedColor; // Color of selected elements
    View mSelectedView;
    RecyclerView mRecyclerView;
    /**
     * Starts at 0, so the first tile is drawn highlighted until a tap or clearSelection changes
     * it; -1 means no tile is highlighted.
     */
    int mSelectedPosition;
    boolean mCenterCrop = false;
    boolean mSelectable = true;

    public CollageIconAdapter(int[] resIds, OnIconSelectedListener listener, int defaultColor, int selectedColor, boolean centerCrop, boolean canSelectable) {
        mIconResIds = resIds;
        mListener = listener;
        mDefaultColor = defaultColor;
        mSelectedColor = selectedColor;
        mCenterCrop = centerCrop;
        mSelectable = canSelectable;
    }

    @Override
    public int getItemCount() {
        return mIconResIds.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((IconViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void bindHolder(IconViewHolder holder, int position) {
        holder.setIcon(mIconResIds[position]);
        // Both branches are needed because holders are recycled, so a view that was once
        // highlighted would otherwise keep mSelectedColor at another position.
        if (mSelectedPosition == position) {
            holder.itemView.setBackgroundColor(mSelectedColor);
        } else {
            holder.itemView.setBackgroundColor(mDefaultColor);
        }
    }

    /**
     * Does not call notifyDataSetChanged, so tiles already on screen keep their old icons until
     * they are bound again.
     */
    public void setIconResIds(int[] resIds) {
        mIconResIds = resIds;
    }

    public IconViewHolder createHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler, null);
        IconViewHolder holder = new IconViewHolder(view, mCenterCrop);
        view.setOnClickListener(this);
        return holder;
    }

    @Override
    public void clearSelection() {
        mSelectedView = null;
        // Only resets state; backgrounds already drawn keep their colors until they are bound
        // again.
        mSelectedPosition = -1;
    }

    @Override
    public void onClick(View view) {
        int position = mRecyclerView.getChildAdapterPosition(view);
        // The previous tile's holder is null when it is scrolled off screen or mSelectedPosition
        // is -1, and then only bindHolder can reset its color.
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(mSelectedPosition);
        if (viewHolder != null) {
            View prevChild = viewHolder.itemView;
            if (prevChild != null)
                prevChild.setBackgroundColor(mDefaultColor);
        }
        View prevView = mSelectedView;
        // The same flag that sets the scale type also picks the payload: with centerCrop the
        // listener gets the resource id, for example mIconResIds[2], otherwise the position 2.
        if (mCenterCrop)
            mListener.onIconSelected(mIconResIds[position]);
        else mListener.onIconSelected(position);
        // When selection is off, the old highlight is still cleared above but no new one is set.
        if (mSelectable) {
            mSelectedPosition = position;
            view.setBackgroundColor(mSelectedColor);
            mSelectedView = view;
        }
    }

    // ViewHolder that contains a single image

    public static class IconViewHolder extends RecyclerView.ViewHolder {
        private static final String TAG = "IconViewHolder";

        public ImageView mImageView;
        private int mIconResId;

        public IconViewHolder(View itemView, boolean centerCrop) {
            super(itemView);

            mImageView = (ImageView) itemView.findViewById(R.id.image_view_collage_icon);
            if (centerCrop)
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }

        public void setIcon(int resId) {
            mIconResId = resId;
            mImageView.setImageResource(mIconResId);
        }


    }

    // "Consumer" interface to communicate when a tile is tapped

    public interface OnIconSelectedListener {
        /**
         * The value is either a resource id or an adapter position, depending on the adapter's
         * centerCrop flag.
         */
        void onIconSelected(int iconResId);
    }

}
