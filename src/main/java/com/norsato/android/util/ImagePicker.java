package com.norsato.android.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the result of an ACTION_GET_CONTENT pick into a file path (imagePath) and tells the
 * callback. Content the app cannot read as a file is copied into the cache first.
 */
public class ImagePicker {

    public interface ImagePickerCallback {
        void onImagePicked();
    }

    public String imagePath;

    private final Activity activity;
    private ImagePickerCallback callback;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    /** A result without a readable picture leaves imagePath as it was and calls nothing. */
    public void handleResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) return;
        String path = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : copyToCache(uri);
        if (path == null) return;
        imagePath = path;
        if (callback != null) callback.onImagePicked();
    }

    private String copyToCache(Uri uri) {
        // A file per pick: a later pick must not change a path an editor was opened with.
        File file = new File(activity.getCacheDir(), "picked_image_" + System.currentTimeMillis());
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
