package com.norsato.android.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter with one highlighted item, which its owner can clear and redraw.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Forgets the highlighted item; views already bound keep their look until refresh().
     */
    public abstract void clearSelection();

    /**
     * Back to the first state, with no item highlighted.
     */
    public void reset() {
        clearSelection();
    }

    /**
     * Binds every item again, so the views show the current selection.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
