/*
 * Butter Knife binding. The constructor finds three required views under source by id and assigns
 * them to the fragment's fields; a missing view makes the Utils lookup throw. unbind nulls those
 * fields and drops the target. A second unbind throws IllegalStateException, so each binding can
 * be unbound once.
 */
package com.norsato.android.squareartlibrary;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FullEffectFragment_ViewBinding implements Unbinder {
    private FullEffectFragment target;

    public FullEffectFragment_ViewBinding(FullEffectFragment target, View source) {
        this.target = target;
        target.header = Utils.findRequiredView(source, R.id.full_fragment_apply_filter_header, "field 'header'");
        target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'imageView'", ImageView.class);
        target.mTxtTitle = Utils.findRequiredViewAsType(source, R.id.txt_fragment_effect_title, "field 'mTxtTitle'", TextView.class);
    }

    @Override
    public void unbind() {
        FullEffectFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.header = null;
        target.imageView = null;
        target.mTxtTitle = null;
    }
}
