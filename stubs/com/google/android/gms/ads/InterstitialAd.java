/*
 * Plain stand-in for the ad SDK's interstitial (ad services are not rebuilt here): once loaded,
 * show() opens a plain dialog that says "Ad"; no network, no ads.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setText("Ad");
        dialog.setContentView(text);
        dialog.show();
    }
}
