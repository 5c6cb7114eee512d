/*
 * Runs the start screen and routes its buttons. The frame button opens a system chooser for a
 * picture; once an ImagePicker resolves it, FrameActivity starts with its path. The collage and
 * collection buttons show a GalleryFragment or CollectionFragment in start_fragment_container, but
 * only after the read-storage permission is granted. One interstitial ad is created and loaded in
 * onCreate and handed to whichever fragment opens, along with whether ads may show. A permission
 * prompt re-enters myClickHandler through onRequestPermissionsResult, and back presses reach a
 * visible fragment first.
 */
package com.norsato.android.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norsato.android.ads.AdConfig;
import com.norsato.android.common.AdsPolicy;
import com.norsato.android.crop.BitmapLoader;
import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.gallery.CollectionFragment;
import com.norsato.android.gallery.GalleryFragment;
import com.norsato.android.ui.FragmentHelper;
import com.norsato.android.util.ImagePicker;

import beauty.plus.sweet.snap.camera.R;

import permissions.dispatcher.PermissionUtils;

/**
 * The app's start screen: its buttons open the frame editor on a photo the user picks, the
 * gallery that picks photos for a collage, and the collection of saved pictures.
 */
public class StartActivity extends FragmentActivity {
    /**
     * Code 1 tags the picture chooser result. Codes 2 and 3 tag the permission prompt and record
     * which button asked, so a grant can replay that click.
     */
    private static final int REQUEST_FRAME_PHOTO = 1;
    private static final int REQUEST_READ_FOR_GALLERY = 2;
    private static final int REQUEST_READ_FOR_COLLECTION = 3;
    static final String[] PERMISSION_READ = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Kept in a field so that the callback can read imagePath after handleResult has filled it in.
     */
    ImagePicker imagePicker;
    InterstitialAd interstitialAd;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Loaded once each time the activity is created; this one instance goes to every fragment
        // the screen opens.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdConfig.getInterstitialAdUnitId(this));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // A gallery or collection brought back after the phone turned gets its listener again.
        GalleryFragment gallery = FragmentHelper.getGalleryFragment(this);
        if (gallery != null) {
            gallery.setListener(FragmentHelper.createGalleryListener(this, gallery, interstitialAd,
                    !AdsPolicy.isAdFree(this)));
        }
        CollectionFragment collection = FragmentHelper.getCollectionFragment(this);
        if (collection != null) {
            collection.setListener(FragmentHelper.createCollectionCloseListener(this, collection, interstitialAd,
                    !AdsPolicy.isAdFree(this)));
        }
    }

    /**
     * Decides only by v.getId(), because onRequestPermissionsResult also calls it with a view
     * found by id. The frame button needs no permission and is checked first. Without permission,
     * any other id asks for it: the collage button with code 2, anything else with code 3.
     */
    public void myClickHandler(View v) {
        if (v.getId() == R.id.button_start_frame) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The chooser's answer comes back to onActivityResult under REQUEST_FRAME_PHOTO.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.start_select_photo)),
                    REQUEST_FRAME_PHOTO);
        } else if (!PermissionUtils.hasSelfPermissions(this, PERMISSION_READ)) {
            // The gallery and the collection read MediaStore: they open once the user allows it.
            ActivityCompat.requestPermissions(this, PERMISSION_READ, v.getId() == R.id.button_start_collage
                    ? REQUEST_READ_FOR_GALLERY : REQUEST_READ_FOR_COLLECTION);
        } else if (v.getId() == R.id.button_start_collage) {
            // The fragment gets the shared interstitial and a flag that is true unless the user is
            // ad-free.
            FragmentHelper.showGalleryFragment(this, R.id.start_fragment_container, interstitialAd,
                    !AdsPolicy.isAdFree(this));
        } else if (v.getId() == R.id.button_start_collection) {
            FragmentHelper.showCollectionFragment(this, R.id.start_fragment_container, interstitialAd,
                    !AdsPolicy.isAdFree(this));
        }
    }

    /**
     * An open gallery or collection handles back itself.
     */
    @Override public void onBackPressed() {
        // The gallery is tested first, so if both fragments were visible only the gallery would
        // get the press.
        GalleryFragment gallery = FragmentHelper.getGalleryFragment(this);
        CollectionFragment collection = FragmentHelper.getCollectionFragment(this);
        if (gallery != null && gallery.isVisible()) {
            gallery.onBackPressed();
        } else if (collection != null && collection.isVisible()) {
            collection.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only on a grant is the click replayed. For example, code 2 finds button_start_collage,
        // which now passes the permission check and shows the gallery. On denial nothing opens.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            myClickHandler(findViewById(requestCode == REQUEST_READ_FOR_GALLERY
                    ? R.id.button_start_collage : R.id.button_start_collection));
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser (any result other than RESULT_OK) leaves the screen as it is.
        if (requestCode == REQUEST_FRAME_PHOTO && resultCode == RESULT_OK) {
            // A new picker is made for each result. Its callback reads imagePicker.imagePath, so
            // handleResult must set the path before it calls onImagePicked.
            imagePicker = new ImagePicker(this);
            imagePicker.setCallback(new ImagePicker.ImagePickerCallback() {
                @Override public void onImagePicked() {
                    Intent intent = new Intent(StartActivity.this, FrameActivity.class);
                    intent.putExtra("selectedImagePath", imagePicker.imagePath);
                    // The size limit from BitmapLoader travels with the path, so the frame editor
                    // gets both in one intent.
                    intent.putExtra("MAX_SIZE", BitmapLoader.getMaxSize(StartActivity.this));
                    startActivity(intent);
                }
            });
            imagePicker.handleResult(data);
        }
    }
}
