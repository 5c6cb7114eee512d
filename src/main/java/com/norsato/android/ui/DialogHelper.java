/*
 * Shows an AlertDialog that wraps a caller-supplied view, with an optional title, a positive
 * button that runs the caller's listener, and an optional negative button. The builder is shown at
 * once, so the caller gets no dialog reference back.
 */
package com.norsato.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import beauty.plus.sweet.snap.camera.R;

public class DialogHelper {
    public static void showDialog(Activity activity, View view, String title, String positiveText, boolean cancelable, boolean showNegative, DialogInterface.OnClickListener onSubmitClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null or empty title leaves the title area unset.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setView(view);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(positiveText, onSubmitClickListener);
        if (showNegative) {
            // The listener does nothing, so the button only dismisses the dialog, which
            // AlertDialog does by default after any button click.
            builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
        }
        builder.show();
    }
}
