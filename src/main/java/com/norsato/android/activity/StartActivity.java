package com.norsato.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.norsato.android.crop.BitmapLoader;
import com.norsato.android.framelibrary.FrameActivity;
import com.norsato.android.util.ImagePicker;

import beauty.plus.sweet.snap.camera.R;

/**
 * The app's start screen: its button opens the frame editor on a photo the user picks.
 */
public class StartActivity extends FragmentActivity {
    private static final int REQUEST_FRAME_PHOTO = 1;

    ImagePicker imagePicker;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }

    public void myClickHandler(View v) {
        if (v.getId() == R.id.button_start_frame) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, getString(R.string.start_select_photo)),
                    REQUEST_FRAME_PHOTO);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FRAME_PHOTO && resultCode == RESULT_OK) {
            imagePicker = new ImagePicker(this);
            imagePicker.setCallback(new ImagePicker.ImagePickerCallback() {
                @Override public void onImagePicked() {
                    Intent intent = new Intent(StartActivity.this, FrameActivity.class);
                    intent.putExtra("selectedImagePath", imagePicker.imagePath);
                    intent.putExtra("MAX_SIZE", BitmapLoader.getMaxSize(StartActivity.this));
                    startActivity(intent);
                }
            });
            imagePicker.handleResult(data);
        }
    }
}
