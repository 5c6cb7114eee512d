/*
 * Tests DialogHelper.showDialog on a plain activity by reading each dialog back through
 * ShadowAlertDialog. The two calls show that with the fifth argument false the dialog is not
 * cancelable, that the sixth argument true shows a Cancel button and false leaves it GONE, and
 * that the listener hears only the positive button.
 */
package com.norsato.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void showsTheViewAndCallsBackOnlyForThePositiveButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records every which value the listener receives; final so the anonymous listeners can
        // add to it.
        final List<Integer> clicks = new ArrayList<>();
        TextView content = new TextView(activity);
        DialogHelper.showDialog(activity, content, "Name", "Save", false, true, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Name", shadowOf(dialog).getTitle().toString());
        assertEquals(content, shadowOf(dialog).getView());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the dismissal that the click posts before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The Cancel button closes the dialog without reaching the listener.
        assertTrue(clicks.isEmpty());

        DialogHelper.showDialog(activity, new TextView(activity), "", "Save", true, false, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                clicks.add(which);
            }
        });
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty title is kept as empty rather than replaced.
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry, BUTTON_POSITIVE, for both dialogs together.
        assertEquals("[" + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());
    }
}
