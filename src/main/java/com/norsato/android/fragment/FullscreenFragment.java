/*
 * Shows gallery items full screen in a ViewPager, one ImageView page per item, starting at a given
 * position. newInstance sets the items and position as fields rather than arguments, and the
 * retained instance keeps them across rotation. onDestroyView stores the current page back into
 * position for the next onCreateView, and close removes the fragment from its manager.
 */
package com.norsato.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norsato.android.gallery.GalleryItem;

import java.util.ArrayList;

/**
 * The pictures full screen, one page each, opened at a position; swipe goes to the others.
 */
public class FullscreenFragment extends Fragment {
    ArrayList<GalleryItem> items;
    int position;
    ViewPager pager;

    public static FullscreenFragment newInstance(ArrayList<GalleryItem> items, int position) {
        FullscreenFragment fragment = new FullscreenFragment();
        fragment.items = items;
        fragment.position = position;
        // Kept when the phone turns, with its pictures.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pager = new ViewPager(getActivity());
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setClickable(true);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index) {
                ImageView imageView = new ImageView(container.getContext());
                // Each page decodes its picture for the longer display side, so the same bitmap
                // fits either orientation.
                int size = Math.max(container.getResources().getDisplayMetrics().widthPixels,
                        container.getResources().getDisplayMetrics().heightPixels);
                GalleryItem item = items.get(index);
                imageView.setImageBitmap(GalleryItem.loadImage(container.getContext(), item.id, item.orientation, size));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int index, Object object) {
                // Pages leaving the pager's range are removed, and their pictures are decoded
                // again when they return.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its ImageView itself.
                return view == object;
            }
        });
        // Set after the adapter so the position applies to its pages.
        pager.setCurrentItem(position);
        return pager;
    }

    @Override
    public void onDestroyView() {
        // The picture shown comes back when the view is made again.
        position = pager.getCurrentItem();
        super.onDestroyView();
    }

    /**
     * Removes the page view, so the next picture opened gets a new one at its own position.
     */
    public void close() {
        // Allows state loss so closing still works after the activity has saved its state.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
