/*
 * Serves one images table from an in-memory SQLite database under the MediaStore authority, so app
 * code that queries media or opens an image by id inside a Robolectric test reaches this provider.
 * Tests call register first, then add, which writes a real PNG file and inserts a row pointing at
 * it. query and delete run straight against that table, and openFile maps a URI's last path
 * segment to a row's _data path. The other provider writes do nothing.
 */
package com.norsato.android.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test stand-in for the host's MediaStore: one in-memory images table, image data from the files. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Created in onCreate; every other method assumes it exists, so the provider has to be
     * created, as register does, before any call.
     */
    SQLiteDatabase db;

    public static FakeMediaStore register() {
        // Builds and creates the provider through Robolectric under MediaStore.AUTHORITY, so
        // content resolvers in the test application route that authority here.
        return Robolectric.buildContentProvider(FakeMediaStore.class).create(MediaStore.AUTHORITY).get();
    }

    @Override public boolean onCreate() {
        // Passing null gives a database held only in memory, so each newly registered provider
        // starts with an empty table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id INTEGER, bucket_display_name TEXT,"
                + " orientation INTEGER, _data TEXT, date_modified INTEGER)");
        return true;
    }

    /** Writes bitmap as a PNG at path and lists it; returns its id. */
    public long add(String path, Bitmap bitmap, int bucketId, String bucket, int orientation, long modified) {
        // Parent folders are made first, so a path under a folder that does not exist yet can
        // still be written.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues v = new ContentValues();
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucket);
        v.put("orientation", orientation);
        v.put("_data", path);
        v.put("date_modified", modified);
        // Returns the new row id, which openFile expects as the URI's last path segment.
        return db.insert("images", null, v);
    }

    public static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The URI is ignored: every query reads the one images table, with the caller's
        // projection, selection and order.
        return db.query("images", projection, selection, args, null, null, order);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        return db.delete("images", selection, args);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Finds the row whose _id equals the URI's last segment, then opens that row's file
        // read-only.
        Cursor c = db.query("images", new String[]{"_data"}, "_id=?", new String[]{uri.getLastPathSegment()},
                null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
