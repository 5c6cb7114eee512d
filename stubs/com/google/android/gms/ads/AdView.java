/*
 * Plain stand-in for the ad SDK's banner view (ad services are not rebuilt here): an empty strip of
 * the banner's height once an ad is requested; no network, no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        if (adSize != null) {
            setMinimumHeight(adSize.getHeightInPixels(getContext()));
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
