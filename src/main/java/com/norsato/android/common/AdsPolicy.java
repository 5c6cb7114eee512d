package com.norsato.android.common;

import android.content.Context;

/**
 * Whether the remove-ads purchase was made. Nothing in this app sells it, so it answers "not
 * bought" unless a test sets it.
 */
public class AdsPolicy {
    private static boolean adFree;

    public static boolean isAdFree(Context context) {
        return adFree;
    }

    /** For tests only. */
    public static void setAdFree(boolean value) {
        adFree = value;
    }
}
