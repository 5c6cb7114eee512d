/*
 * Runs the collage screen. It reads the chosen photo ids and orientations from the starting intent
 * into a CollageView, offers a colour strip and a pattern grid through CollageIconAdapter and
 * PatternManager, and saves the collage. Colour choices call CollageView.setColor, which drops any
 * pattern, while pattern bitmaps and picked images arrive through the PatternManager callbacks and
 * go to setPattern. Saving first needs the storage permission, asked for here and resumed in
 * onRequestPermissionsResult. It then writes a JPEG, has it scanned and opens SaveActivity. Back
 * closes the pattern detail before leaving the screen.
 */
package com.norsato.android.collage;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.activity.SaveActivity;
import com.norsato.android.adapter.GridItem;
import com.norsato.android.common.AdsPolicy;
import com.norsato.android.gallery.GalleryItem;
import com.norsato.android.ui.PatternManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import permissions.dispatcher.PermissionUtils;

/**
 * The collage screen that the gallery starts: the chosen photos on a background colour or
 * pattern, saved as one picture.
 */
public class ArtActivity extends FragmentActivity implements PatternManager.PatternCallback,
        CollageIconAdapter.OnIconSelectedListener {
    static final int REQUEST_PICK_PATTERN = 1;
    static final int REQUEST_STORAGE = 2;
    static final int COLUMNS = 5;
    /**
     * Export height; at ratio 0.75 the saved picture is 768 by 1024, and a square one is 1024 by
     * 1024. Photos load at half of this height.
     */
    static final int EXPORT_HEIGHT = 1024;
    static final String[] PERMISSION_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    CollageView collageView;
    CollageIconAdapter colorAdapter;
    PatternManager patternManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collage);

        Intent intent = getIntent();
        long[] ids = intent.getLongArrayExtra("photo_id_list");
        int[] orientations = intent.getIntArrayExtra("photo_orientation_list");
        collageView = (CollageView) findViewById(R.id.collage_view);
        // The scrapbook and square flags come from the gallery's choices and default to off.
        collageView.scrapBook = intent.getBooleanExtra("is_scrap_book", false);
        collageView.square = intent.getBooleanExtra("is_shape", false);
        // Starts on the first swatch, the same colour onIconSelected(0) sets.
        collageView.backgroundColor = ContextCompat.getColor(this, GridItem.COLOR_IDS[0]);
        // With no id list there are no photos, and orientations needs at least as many entries as
        // ids. Photos that fail to load are left out, so the collage can hold fewer photos than
        // were chosen.
        for (int i = 0; ids != null && i < ids.length; i++) {
            Bitmap photo = GalleryItem.loadImage(this, ids[i], orientations[i], EXPORT_HEIGHT / 2);
            if (photo != null) {
                collageView.photos.add(photo);
            }
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        colorAdapter = new CollageIconAdapter(GridItem.COLOR_IDS, this,
                ContextCompat.getColor(this, R.color.collage_icon_default),
                ContextCompat.getColor(this, R.color.collage_icon_selected), false, true);
        RecyclerView colorList = (RecyclerView) findViewById(R.id.collage_color_list);
        colorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorList.setAdapter(colorAdapter);

        RecyclerView patternList = (RecyclerView) findViewById(R.id.pattern_item_list);
        patternList.setLayoutManager(new GridLayoutManager(this, COLUMNS));
        patternManager = new PatternManager(this, this, (LinearLayout) findViewById(R.id.pattern_container),
                patternList, COLUMNS, width);
        patternManager.setupPatterns(this, COLUMNS, width);
        RecyclerView groupList = (RecyclerView) findViewById(R.id.pattern_group_list);
        groupList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        groupList.setAdapter(patternManager.patternAdapter);
    }

    public void myClickHandler(View view) {
        if (view.getId() == R.id.collage_save) {
            // Without permission, saving resumes in onRequestPermissionsResult once it is granted;
            // a denial saves nothing.
            if (PermissionUtils.hasSelfPermissions(this, PERMISSION_STORAGE)) {
                saveCollage();
            } else {
                ActivityCompat.requestPermissions(this, PERMISSION_STORAGE, REQUEST_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE && PermissionUtils.verifyPermissions(grantResults)) {
            saveCollage();
        }
    }

    /**
     * Writes the collage as a JPEG under the directory string, has it scanned into MediaStore
     * and opens the save screen on it.
     */
    void saveCollage() {
        // The path is the external storage root, then the directory string, then a name made from
        // the current time in milliseconds.
        String fullPath = Environment.getExternalStorageDirectory().toString()
                + getString(R.string.directory) + System.currentTimeMillis() + ".jpg";
        // Creates the directory if it is missing; if it cannot be made, opening the stream fails
        // and the toast shows.
        new File(fullPath).getParentFile().mkdirs();
        Bitmap bitmap = collageView.export(EXPORT_HEIGHT);
        try (FileOutputStream out = new FileOutputStream(fullPath)) {
            // A false return from compress is turned into an IOException so it takes the same
            // toast path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException(fullPath);
        } catch (IOException e) {
            Toast.makeText(this, R.string.collage_save_failed, Toast.LENGTH_LONG).show();
            return;
        } finally {
            // The bitmap is recycled on success and on failure; the finally block runs even after
            // the return in the catch.
            bitmap.recycle();
        }
        // Scanning makes the file visible in MediaStore; no callback is waited for.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{fullPath}, null, null);
        Intent i = new Intent(this, SaveActivity.class);
        i.putExtra("imagePath", fullPath);
        i.putExtra("folder", getString(R.string.directory));
        i.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
        // The save screen shows ads unless the ad-free purchase is recorded.
        i.putExtra("should_show_ads", !AdsPolicy.isAdFree(this));
        i.putExtra("show_inter_ad", true);
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PATTERN) {
            // Only pattern picks are routed here, and PatternManager reads the result itself.
            patternManager.handlePickerResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the pattern detail; the screen is left only when none was open.
        if (!PatternManager.closePatternDetail(this)) {
            super.onBackPressed();
        }
    }

    /**
     * A colour swatch: the background becomes that colour.
     */
    @Override
    public void onIconSelected(int position) {
        // Swatch positions map straight onto COLOR_IDS.
        collageView.setColor(ContextCompat.getColor(this, GridItem.COLOR_IDS[position]));
    }

    @Override
    public void onPatternBitmapReady(int position, Bitmap bitmap) {
        collageView.setPattern(bitmap);
    }

    @Override
    public void onImageReady(Bitmap bitmap) {
        collageView.setPattern(bitmap);
    }

    /**
     * The colour grid: position 0 picks the user's own picture, the others set their colour.
     */
    @Override
    public void onPatternSelected(int selectedPattern) {
        if (selectedPattern == 0) {
            // Position 0 starts the system picker for any image, and its result comes back under
            // REQUEST_PICK_PATTERN.
            patternManager.openImagePicker();
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_PATTERN);
        } else {
            // Grid positions are shifted by one past the picker cell, so position 1 is
            // COLOR_IDS[0].
            collageView.setColor(ContextCompat.getColor(this, GridItem.COLOR_IDS[selectedPattern - 1]));
        }
    }

    @Override
    public void onDetailClosed() {
        PatternManager.closePatternDetail(this);
    }
}
