/*
 * Reads the three ad unit ids from string resources, so each lookup needs a Context. The banner id
 * serves the save screen and the interstitial id the start screen.
 */
package com.norsato.android.ads;

import android.content.Context;

import beauty.plus.sweet.snap.camera.R;

/** The ad unit ids, kept in the app's resources. */
public class AdConfig {
    public static String getBannerAdUnitId(Context context) {
        return context.getString(R.string.banner_ad_unit_id);
    }

    public static String getInterstitialAdUnitId(Context context) {
        return context.getString(R.string.interstitial_ad_unit_id);
    }

    public static String getCollectionAdUnitId(Context context) {
        return context.getString(R.string.collection_ad_unit_id);
    }
}
