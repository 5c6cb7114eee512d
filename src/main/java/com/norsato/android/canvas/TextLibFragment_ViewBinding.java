/*
 * Connects TextLibFragment's view fields to the views inside a root view, and later disconnects
 * them. The constructor looks up each ID in source and assigns the result to the matching field on
 * the fragment. unbind sets those same fields back to null. A binding can be unbound only once,
 * and afterwards the fragment's view fields are null.
 */
package com.norsato.android.canvas;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import beauty.plus.sweet.snap.camera.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norsato.android.widget.CustomEditText;

public class TextLibFragment_ViewBinding implements Unbinder {
  private TextLibFragment target;

  public TextLibFragment_ViewBinding(TextLibFragment target, View source) {
    this.target = target;

    // Each required lookup throws if the ID is absent from source. The typed lookups also throw if
    // the view is of another class, and the quoted field name goes into that error message.
    target.buttonAlign = Utils.findRequiredViewAsType(source, R.id.text_lib_align, "field 'buttonAlign'", ImageView.class);
    target.buttonBgColor = Utils.findRequiredViewAsType(source, R.id.text_lib_bg_color, "field 'buttonBgColor'", ImageView.class);
    target.buttonColor = Utils.findRequiredViewAsType(source, R.id.text_lib_color, "field 'buttonColor'", ImageView.class);
    target.buttonFont = Utils.findRequiredViewAsType(source, R.id.text_lib_font, "field 'buttonFont'", ImageView.class);
    target.buttonKeyboard = Utils.findRequiredViewAsType(source, R.id.text_lib_keyboard, "field 'buttonKeyboard'", ImageView.class);
    target.buttonOk = Utils.findRequiredViewAsType(source, R.id.text_lib_ok, "field 'buttonOk'", ImageView.class);
    // The two containers are bound as plain Views with no type check.
    target.containerBgColor = Utils.findRequiredView(source, R.id.gridViewBackgroundColorContainer, "field 'containerBgColor'");
    target.editText = Utils.findRequiredViewAsType(source, R.id.text_lib_edittext, "field 'editText'", CustomEditText.class);
    target.gridViewBgColors = Utils.findRequiredViewAsType(source, R.id.gridViewBackgroundColor, "field 'gridViewBgColors'", GridView.class);
    target.gridViewColorContainer = Utils.findRequiredView(source, R.id.gridViewColorContainer, "field 'gridViewColorContainer'");
    target.gridViewColors = Utils.findRequiredViewAsType(source, R.id.gridViewColor, "field 'gridViewColors'", GridView.class);
    target.gridViewFont = Utils.findRequiredViewAsType(source, R.id.gridview_font, "field 'gridViewFont'", GridView.class);
  }

  @Override
  public void unbind() {
    TextLibFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields makes a second unbind hit the check above and
    // throw, rather than running again.
    this.target = null;

    target.buttonAlign = null;
    target.buttonBgColor = null;
    target.buttonColor = null;
    target.buttonFont = null;
    target.buttonKeyboard = null;
    target.buttonOk = null;
    target.containerBgColor = null;
    target.editText = null;
    target.gridViewBgColors = null;
    target.gridViewColorContainer = null;
    target.gridViewColors = null;
    target.gridViewFont = null;
  }
}
