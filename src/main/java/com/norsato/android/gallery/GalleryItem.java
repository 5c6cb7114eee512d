package com.norsato.android.gallery;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * One cell of a gallery grid: an album (its name, photo count and cover image) or a photo (its
 * MediaStore id, orientation, file path and how often it is selected).
 */
public class GalleryItem {
    static final int THUMBNAIL_SIZE = 256;

    Context context;
    String name;
    public int photoCount;
    public long id;
    public int orientation;
    public String filePath;
    public int selectedCount;

    public GalleryItem(Context context, String name, int count, boolean isFolder, long id, int orientation) {
        this(context, name, count, isFolder, id, orientation, null);
    }

    public GalleryItem(Context context, String name, int count, boolean isFolder, long id, int orientation,
                       String path) {
        this.context = context;
        this.name = name;
        this.photoCount = count;
        this.id = id;
        this.orientation = orientation;
        this.filePath = path;
    }

    /**
     * The label of the cell: the album's name; a photo has none.
     */
    public String getPath() {
        return name;
    }

    public Bitmap getThumbnail() {
        return loadImage(context, id, orientation, THUMBNAIL_SIZE);
    }

    /**
     * The MediaStore image with this id, scaled down by powers of two until its longer side is
     * below twice maxSize, and turned by orientation degrees; null when it cannot be read.
     */
    public static Bitmap loadImage(Context context, long id, int orientation, int maxSize) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null || orientation == 0) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            return null;
        }
    }
}
