/*
 * ButterKnife view binding for StickerGalleryFragment: the constructor looks up each view by id in
 * the inflated layout and writes it into the fragment's matching field, and unbind nulls those
 * same fields. findRequiredView and findRequiredViewAsType throw when an id is missing, and the
 * description string names the field in that message. A binding can be cleared only once; a second
 * unbind throws IllegalStateException.
 */
package com.norsato.android.stickerlibrary;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class StickerGalleryFragment_ViewBinding implements Unbinder {
    private StickerGalleryFragment target;

    public StickerGalleryFragment_ViewBinding(StickerGalleryFragment target, View source) {
        this.target = target;

        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.layout_gallery_fragment_drawer, "field 'drawerLayout'", DrawerLayout.class);
        target.headerText = Utils.findRequiredViewAsType(source, R.id.textView_header, "field 'headerText'", TextView.class);
        target.navList = Utils.findRequiredViewAsType(source, R.id.sticker_nav_drawer, "field 'navList'", ListView.class);
        // progressBar is a plain View, so no type check is made.
        target.progressBar = Utils.findRequiredView(source, R.id.progress_download, "field 'progressBar'");
        target.toggleButton = Utils.findRequiredViewAsType(source, R.id.toggle_button, "field 'toggleButton'", ImageView.class);
        target.mLlBackground = Utils.findRequiredViewAsType(source, R.id.grid_content_layout, "field 'mLlBackground'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        StickerGalleryFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.drawerLayout = null;
        target.headerText = null;
        target.navList = null;
        target.progressBar = null;
        target.toggleButton = null;
        target.mLlBackground = null;
    }
}
