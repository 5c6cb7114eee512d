package com.norsato.android.util;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.android.gms.ads.InterstitialAd;
import com.norsato.android.crop.BitmapLoader;

public class AppUtils {

    /**
     * Decodes the file subsampled so that its longer side is at most maxSize (no limit when
     * maxSize is 0 or less); null when it does not decode.
     */
    public static Bitmap loadBitmap(String path, int maxSize) {
        return BitmapLoader.loadBitmap(path, maxSize, new int[1], new int[1]);
    }

    /**
     * Shows the interstitial when one has loaded, then runs afterAd (when given). The event names
     * where in the app the ad was asked for.
     */
    public static void showAd(Runnable afterAd, InterstitialAd interstitialAd, Activity activity, String event) {
        if (interstitialAd != null && interstitialAd.isLoaded() && !activity.isFinishing()) {
            interstitialAd.show();
        }
        if (afterAd != null) afterAd.run();
    }
}
