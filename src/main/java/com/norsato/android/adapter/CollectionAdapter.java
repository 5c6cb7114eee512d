/*
 * Shows a list of GalleryItems as a grid of item_collection thumbnails, binding each item's
 * getThumbnail() bitmap. Listeners are attached once per holder in onCreateViewHolder and read the
 * position at tap time through getAdapterPosition, so a recycled holder reports the item it shows
 * now. The adapter keeps the list it was given, not a copy, so changes to that list appear after a
 * notify call.
 */
package com.norsato.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.gallery.GalleryItem;

import java.util.List;

/**
 * The saved pictures as thumbnails; a tap, a long press and the share button go to the
 * ItemListener with the picture's position and file path.
 */
public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.Holder> {

    public interface ItemListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position, String path);

        void onItemShare(View view, int position, String path);
    }

    Context context;
    List<GalleryItem> items;
    /**
     * May stay null: every callback checks it, and taps then do nothing.
     */
    ItemListener listener;

    public CollectionAdapter(Context context, List<GalleryItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.item_collection, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap passes only the position; the long press and share callbacks also
                // pass the item's file path.
                if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null) listener.onItemLongClick(v, position, items.get(position).filePath);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (listener != null) listener.onItemShare(v, position, items.get(position).filePath);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The thumbnail is fetched again on every bind, including when a holder is recycled.
        holder.imageView.setImageBitmap(items.get(position).getThumbnail());
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView imageView;
        View shareButton;

        Holder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder, not on each bind.
            imageView = (ImageView) itemView.findViewById(R.id.img_collection_item);
            shareButton = itemView.findViewById(R.id.btn_collection_share);
        }
    }
}
