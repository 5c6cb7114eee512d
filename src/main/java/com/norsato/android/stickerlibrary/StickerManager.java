/*
 * Uses the tagged gallery fragment's arguments as the store of placed stickers. showStickerPanel
 * creates or reshows the fragment, the confirm callback adds sticker views and records their data
 * in that list, and restoreStickers rebuilds the views from it. showStickerPanel or
 * restoreStickers must run first, since handleBackPressed and the confirm callback read the
 * activity field they set.
 */
package com.norsato.android.stickerlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Opens the sticker gallery for the frame editor and puts the picked stickers into its container.
 * The placed stickers' data is kept in the gallery fragment's arguments, which the fragment
 * manager saves and restores with the activity.
 */
public class StickerManager {
    static final String TAG = "sticker_gallery_fragment";
    static final String KEY_STICKERS = "placed_stickers";

    FragmentActivity activity;

    public void showStickerPanel(FragmentActivity activity, FrameLayout container, int containerId) {
        this.activity = activity;
        FragmentManager fm = activity.getSupportFragmentManager();
        StickerGalleryFragment fragment = (StickerGalleryFragment) fm.findFragmentByTag(TAG);
        // A first opening stores an empty list, so placed() has a list for any fragment created
        // here.
        if (fragment == null) {
            fragment = new StickerGalleryFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList(KEY_STICKERS, new ArrayList<StickerData>());
            fragment.setArguments(args);
            fm.beginTransaction().add(containerId, fragment, TAG).commitAllowingStateLoss();
        } else {
            fm.beginTransaction().show(fragment).commitAllowingStateLoss();
        }
        // A new listener is bound on each call so it refers to the container passed now.
        fragment.setSelectionListener(new PanelListener(fragment, container));
        // Stickers already on the picture count against the gallery's cap.
        fragment.setSelectedCount(placed(fragment).size());
    }

    public boolean handleBackPressed() {
        if (activity == null) return false;
        StickerGalleryFragment fragment = find(activity);
        // False lets the caller handle back itself when there is no gallery or it is already
        // hidden.
        if (fragment == null || !fragment.isVisible()) return false;
        activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNowAllowingStateLoss();
        return true;
    }

    /**
     * Rebinds the listener to the new container and re-adds one view per saved StickerData.
     */
    public void restoreStickers(FragmentActivity activity, FrameLayout container) {
        this.activity = activity;
        StickerGalleryFragment fragment = find(activity);
        if (fragment == null) return;
        fragment.setSelectionListener(new PanelListener(fragment, container));
        for (StickerData data : placed(fragment)) {
            addSticker(container, data);
        }
    }

    static StickerGalleryFragment find(FragmentActivity activity) {
        return (StickerGalleryFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * onSelectionConfirmed adds to the list this returns, and that is how a sticker gets recorded.
     */
    static ArrayList<StickerData> placed(StickerGalleryFragment fragment) {
        return fragment.getArguments().getParcelableArrayList(KEY_STICKERS);
    }

    /**
     * The new view becomes the container's last child, which onSelectionConfirmed relies on to
     * read its bitmap.
     */
    static void addSticker(FrameLayout container, StickerData data) {
        Bitmap bitmap = BitmapFactory.decodeResource(container.getResources(), data.resId);
        container.addView(new StickerView(container.getContext(), bitmap, data));
    }

    class PanelListener implements StickerGalleryFragment.SelectionListener {
        StickerGalleryFragment fragment;
        FrameLayout container;

        PanelListener(StickerGalleryFragment fragment, FrameLayout container) {
            this.fragment = fragment;
            this.container = container;
        }

        @Override
        public void onSelectionCleared() {
            fragment.setSelectedCount(placed(fragment).size());
            fragment.gridAdapter.notifyDataSetChanged();
        }

        /**
         * Each sticker starts centred in the container at a quarter of its width, the next ones
         * a little lower right of the previous.
         */
        @Override
        public void onSelectionConfirmed(Sticker[] selection) {
            // Before layout the container reports 0, so the screen width stands in and the height
            // falls back to the width.
            int width = container.getWidth() > 0 ? container.getWidth() : container.getResources().getDisplayMetrics().widthPixels;
            int height = container.getHeight() > 0 ? container.getHeight() : width;
            for (int i = 0; i < selection.length; i++) {
                StickerData data = new StickerData(selection[i].resId);
                addSticker(container, data);
                Bitmap bitmap = ((StickerView) container.getChildAt(container.getChildCount() - 1)).bitmap;
                // Example: a 1080 px container and a 540 px bitmap give scale 0.5, a 270 px
                // sticker at x (1080-270)/2 = 405, and for i = 1 it sits 27 px further right and
                // down.
                float scale = width / 4f / bitmap.getWidth();
                data.getMatrix().postScale(scale, scale);
                data.getMatrix().postTranslate((width - scale * bitmap.getWidth()) / 2 + i * width / 40f,
                        (height - scale * bitmap.getHeight()) / 2 + i * width / 40f);
                placed(fragment).add(data);
            }
            // The count is refreshed before hiding, so a reopened gallery starts from the placed
            // total.
            fragment.setSelectedCount(placed(fragment).size());
            activity.getSupportFragmentManager().beginTransaction().hide(fragment).commitNowAllowingStateLoss();
        }
    }
}
