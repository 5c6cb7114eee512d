/*
 * Binds FrameActivity's view fields from an inflated hierarchy and clears them again. The
 * constructor looks up five required views by id and casts each one to its field's type. unbind()
 * nulls the same five fields and drops the target, so it can succeed only once.
 */
package com.norsato.android.framelibrary;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import beauty.plus.sweet.snap.camera.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FrameActivity_ViewBinding implements Unbinder {
    private FrameActivity target;

    public FrameActivity_ViewBinding(FrameActivity target, View source) {
        this.target = target;

        // A missing id or a view of another type makes the lookup throw, with the quoted field
        // name in the message.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.pip_recyler, "field 'mRecyclerView'", RecyclerView.class);
        target.mainLayout = Utils.findRequiredViewAsType(source, R.id.layout_pip_main, "field 'mainLayout'", RelativeLayout.class);
        target.textAndStickerViewContainer = Utils.findRequiredViewAsType(source, R.id.sticker_view_container, "field 'textAndStickerViewContainer'", FrameLayout.class);
        target.viewFlipper = Utils.findRequiredViewAsType(source, R.id.pip_view_flipper, "field 'viewFlipper'", ViewFlipper.class);
        target.blurText = Utils.findRequiredViewAsType(source, R.id.pip_blur_text_view, "field 'blurText'", TextView.class);
    }

    @Override
    public void unbind() {
        FrameActivity target = this.target;
        // A second unbind() call ends here, because the first one already set the target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mainLayout = null;
        target.textAndStickerViewContainer = null;
        target.viewFlipper = null;
        target.blurText = null;
    }
}
