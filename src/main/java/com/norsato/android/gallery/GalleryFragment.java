/*
 * Builds an album list from MediaStore, shows it or one album's photos in a single GridView, and
 * keeps the tapped photos in selection order. openAlbum decides what a grid tap means: on the
 * album list it opens that album, and inside an album it toggles the photo. Continue passes the
 * selected ids and orientations, with the scrapbook and square check boxes, to the listener. Back
 * leaves an album first and only then asks the listener to close.
 */
package com.norsato.android.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks photos for a collage: the albums (MediaStore buckets), then an album's photos; tapped
 * photos are selected, and continue hands them on with the square and scrapbook choices.
 */
public class GalleryFragment extends Fragment {

    /**
     * Set by the host through setListener; without one, continue and back from the album list do
     * nothing.
     */
    public interface GalleryListener {
        void onClose();

        void onPhotosSelected(long[] ids, int[] orientationList, boolean isScrapBook, boolean isSquareSelected);
    }

    GalleryListener listener;
    List<Album> albums = new ArrayList<Album>();
    List<GalleryItem> folders = new ArrayList<GalleryItem>();
    /**
     * Kept in tap order, which is the order the ids are passed on in; each item's selectedCount
     * mirrors whether it is in this list.
     */
    final List<GalleryItem> selected = new ArrayList<GalleryItem>();
    /**
     * Index of the album whose photos are shown, or -1 for the album list.
     */
    int openAlbum = -1;
    GridView gridView;
    TextView title;
    TextView selectedCount;
    CheckBox squareBox;
    CheckBox scrapBookBox;

    public void setListener(GalleryListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        gridView = (GridView) view.findViewById(R.id.gallery_grid);
        title = (TextView) view.findViewById(R.id.gallery_title);
        selectedCount = (TextView) view.findViewById(R.id.gallery_selected_count);
        squareBox = (CheckBox) view.findViewById(R.id.gallery_square);
        scrapBookBox = (CheckBox) view.findViewById(R.id.gallery_scrapbook);
        view.findViewById(R.id.gallery_header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        view.findViewById(R.id.gallery_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueWithSelection();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position is an album index on the album list and a photo index inside an album.
                if (openAlbum < 0) {
                    showAlbum(position);
                } else {
                    toggle(albums.get(openAlbum).items.get(position));
                }
            }
        });
        // Albums must load before showAlbum(-1), which shows the folder items built from them.
        loadAlbums();
        showAlbum(-1);
        updateCount();
        return view;
    }

    /**
     * Every MediaStore image, newest first, grouped by bucket in order of each bucket's newest
     * image; the newest image is the album's cover.
     */
    void loadAlbums() {
        // Columns are read back by index: 0 is the id, 1 the bucket id, 2 the bucket name, 3 the
        // orientation.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION};
        Cursor cur = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        List<Integer> bucketIds = new ArrayList<Integer>();
        albums.clear();
        folders.clear();
        // A null cursor leaves both lists empty.
        while (cur != null && cur.moveToNext()) {
            int bucketId = cur.getInt(1);
            // bucketIds runs parallel to albums, so a match gives the album's index; the lookup is
            // linear in the number of albums.
            int index = bucketIds.indexOf(bucketId);
            if (index < 0) {
                Album album = new Album();
                album.bucketId = bucketId;
                album.name = cur.getString(2);
                album.coverId = cur.getLong(0);
                album.items = new ArrayList<GalleryItem>();
                bucketIds.add(bucketId);
                albums.add(album);
                index = albums.size() - 1;
            }
            Album album = albums.get(index);
            album.ids.add(cur.getLong(0));
            album.orientations.add(cur.getInt(3));
            album.items.add(new GalleryItem(getActivity(), "", 0, false, cur.getLong(0), cur.getInt(3)));
        }
        if (cur != null) {
            cur.close();
        }
        for (Album album : albums) {
            // Each album gets its first image when it is made, so get(0) exists and is the cover's
            // orientation.
            folders.add(new GalleryItem(getActivity(), album.name, album.ids.size(), true, album.coverId,
                    album.orientations.get(0)));
        }
    }

    /**
     * Shows the photos of the album at index, or the album list for -1.
     */
    void showAlbum(int index) {
        openAlbum = index;
        // The folder items and each album's items are kept between calls, so selection marks stay
        // while moving between albums.
        List<GalleryItem> items = index < 0 ? folders : albums.get(index).items;
        title.setText(index < 0 ? getString(R.string.gallery_title) : albums.get(index).name);
        gridView.setAdapter(new GalleryAdapter(getActivity(), items, gridView));
    }

    /**
     * A tap selects a photo, a second tap drops it again.
     */
    void toggle(GalleryItem item) {
        // selectedCount is used as a flag here: 1 for selected, 0 for not.
        if (item.selectedCount > 0) {
            item.selectedCount = 0;
            selected.remove(item);
        } else {
            item.selectedCount = 1;
            selected.add(item);
        }
        ((GalleryAdapter) gridView.getAdapter()).notifyDataSetChanged();
        updateCount();
    }

    void updateCount() {
        selectedCount.setText(getString(R.string.gallery_selected_count, selected.size()));
    }

    void continueWithSelection() {
        // Nothing happens when no photo is selected or no listener is set.
        if (selected.isEmpty() || listener == null) return;
        long[] ids = new long[selected.size()];
        int[] orientations = new int[selected.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = selected.get(i).id;
            orientations[i] = selected.get(i).orientation;
        }
        // Scrapbook comes before square, in the order GalleryListener declares them.
        listener.onPhotosSelected(ids, orientations, scrapBookBox.isChecked(), squareBox.isChecked());
    }

    /**
     * From an album back to the album list, else the gallery closes. Always true.
     */
    public boolean onBackPressed() {
        if (openAlbum >= 0) {
            showAlbum(-1);
        } else if (listener != null) {
            listener.onClose();
        }
        return true;
    }
}
