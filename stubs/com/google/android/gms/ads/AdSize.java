/*
 * Plain stand-in for the ad SDK's AdSize (ad services are not rebuilt here): a banner height.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
