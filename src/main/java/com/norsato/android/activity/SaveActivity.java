/*
 * Builds the save screen in code, with no layout file: a vertical LinearLayout holds the path
 * label, the picture scaled to the screen width, a share button and, only when the caller asks for
 * ads, a banner. Everything comes from the starting intent's extras. They are read in onCreate and
 * again when share is tapped, so the intent must carry "imagePath" for the picture and the share
 * to work.
 */
package com.norsato.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.norsato.android.ads.AdConfig;
import com.norsato.android.util.AppUtils;

import java.io.File;

import beauty.plus.sweet.snap.camera.R;

/**
 * The save screen: shows the saved picture (extra "imagePath") and where it was written, offers it
 * to any app that shares pictures (with the "twitter_message" text), and shows a banner when
 * "should_show_ads" is set.
 */
public class SaveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Final so that the share listener can capture it; the same path feeds the label, the
        // bitmap and the shared file URI.
        final String imagePath = getIntent().getStringExtra("imagePath");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView pathText = new TextView(this);
        pathText.setText(imagePath);
        layout.addView(pathText);

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(AppUtils.loadBitmap(imagePath, getResources().getDisplayMetrics().widthPixels));
        // Height 0 with weight 1: the picture takes whatever height the label, the button and the
        // optional banner leave, and those keep their natural height.
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button share = new Button(this);
        share.setText(R.string.save_screen_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("image/*");
                // The picture goes out as a file URI built from the raw path; the message text is
                // read from the intent only when share is tapped.
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                send.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("twitter_message"));
                startActivity(Intent.createChooser(send, getString(R.string.save_screen_share)));
            }
        });
        layout.addView(share);

        // A missing extra counts as false: no banner view and no ad request.
        if (getIntent().getBooleanExtra("should_show_ads", false)) {
            AdView adView = new AdView(this);
            adView.setAdUnitId(AdConfig.getBannerAdUnitId(this));
            adView.setAdSize(AdSize.SMART_BANNER);
            // Added last, so the banner sits under the share button; the ad request is sent only
            // after the view is in the layout.
            layout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }
        setContentView(layout);
    }
}
