package com.norsato.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ScreenUtils {

    /** value in the given TypedValue unit, in whole pixels. */
    public static int toPixels(Context context, int unit, float value) {
        return Math.round(TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics()));
    }

    /** Counts the user's editing actions in the app's preferences. */
    public static void registerAction(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("screen_utils", Context.MODE_PRIVATE);
        prefs.edit().putInt("action_count", prefs.getInt("action_count", 0) + 1).apply();
    }

    /** The longer side of an export: maxSize, or the screen's longer side when none is given. */
    public static int getMaxExportSize(Context context, int maxSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return maxSize > 0 ? maxSize : Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
