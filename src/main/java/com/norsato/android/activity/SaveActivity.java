package com.norsato.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.norsato.android.ads.AdConfig;
import com.norsato.android.util.AppUtils;

/**
 * The save screen: shows the saved picture (extra "imagePath") and where it was written, with a
 * banner when "should_show_ads" is set.
 */
public class SaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String imagePath = getIntent().getStringExtra("imagePath");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView pathText = new TextView(this);
        pathText.setText(imagePath);
        layout.addView(pathText);

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(AppUtils.loadBitmap(imagePath, getResources().getDisplayMetrics().widthPixels));
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        if (getIntent().getBooleanExtra("should_show_ads", false)) {
            AdView adView = new AdView(this);
            adView.setAdUnitId(AdConfig.getBannerAdUnitId(this));
            adView.setAdSize(AdSize.SMART_BANNER);
            layout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        setContentView(layout);
    }
}
