/*
 * Shows images whose MediaStore path contains the app's directory string as a two-column grid with
 * a banner ad, fullscreen viewing, sharing and delete on long press. Each onResume rebuilds the
 * album list from a MediaStore query. It then hands the first album's items to a new adapter and
 * restores the earlier scroll state after the view processes the change. Clicks, long presses and
 * shares come back through AlbumItemListener, which reads and edits that same first-album list.
 * Back presses close a visible fullscreen fragment first and otherwise go to the CloseListener.
 */
package com.norsato.android.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import beauty.plus.sweet.snap.camera.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.norsato.android.ads.AdConfig;
import com.norsato.android.adapter.CollectionAdapter;
import com.norsato.android.fragment.FullscreenFragment;
import com.norsato.android.ui.FragmentHelper;
import com.norsato.android.widget.GridSpacingDecoration;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollectionFragment extends Fragment {

    /* **** Variables **** */
    View.OnClickListener backClickListener = new BackButtonListener();

    /**
     * Created in onCreateView and read in onResume to save the scroll state, and in
     * RestoreScrollTask to restore it.
     */
    private GridLayoutManager layoutManager;

    @BindView(R.id.gallery_header_back_button)
    View buttonHeaderBack;

    @BindView(R.id.rcv_collection)
    RecyclerView mRcvList;

    /**
     * Instance of Activity which holds this Fragment.
     */
    Activity activity;
    /**
     * Scroll state captured at the start of onResume, before the adapter is replaced. It stays
     * null if saving threw.
     */
    Parcelable savedLayoutState;


    /**
     * Adapter which feeds the grid-view.
     */
    CollectionAdapter adapter;

    /**
     * Album data (if used or empty array).
     */
    List<Album> albums;

    private Unbinder unbinder;
    private AlertDialog deleteDialog;
    /**
     * Shared by every long press. Each press replaces the positive button, so the dialog that is
     * shown deletes the path and position of that press.
     */
    private AlertDialog.Builder deleteDialogBuilder;

    /**
     * Tied to the fragment lifecycle: resumed in onResume, paused in onPause and destroyed in
     * onDestroyView.
     */
    private AdView adView;  //广告

    /**
     * Called from handleBack when no visible fullscreen fragment takes the back press.
     */
    public interface CloseListener{

        void onClose();
    }

    /**
     * May stay null, in which case back presses outside fullscreen do nothing but are still
     * consumed.
     */
    CloseListener listener;

    public void setListener(CloseListener listener){
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_collection_image, container, false);

        // Binding must come before buttonHeaderBack and mRcvList are used below; the Unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this,view);

        // The negative button only dismisses. The positive (delete) button is added per long press
        // in AlbumItemListener.
        deleteDialogBuilder = new AlertDialog.Builder(getActivity());
        deleteDialogBuilder.setMessage(R.string.bp_collage_lib_delete_message);
        deleteDialogBuilder.setNegativeButton(R.string.bp_collage_lib_header_cancel,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing here.
            }
        });

        buttonHeaderBack.setOnClickListener(backClickListener);


        layoutManager = new GridLayoutManager(getActivity(), 2);
        // The 2 here matches the span count of the layout manager above; spacing is 10 dp turned
        // into pixels for this screen.
        mRcvList.addItemDecoration(new GridSpacingDecoration(2,dpToPx(10),true));
        mRcvList.setItemAnimator(new DefaultItemAnimator());
        mRcvList.setLayoutManager(layoutManager);

        // The banner is built in code, added to the placeholder frame and starts loading straight
        // away.
        adView = new AdView(getActivity());
        adView.setAdUnitId(AdConfig.getCollectionAdUnitId(getActivity()));
        adView.setAdSize(AdSize.SMART_BANNER);
        FrameLayout adUnitFrame = (FrameLayout) view.findViewById(R.id.adv_collection_fragment);
        adUnitFrame.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // loadAlbums gets its ContentResolver through this field, so the fragment must be attached
        // before onResume reloads.
        this.activity = getActivity();
    }

    class BackButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The listener is only attached to the header back button, so only that id acts.
            switch (view.getId()) {
                case R.id.gallery_header_back_button:
                    handleBack();
                    break;
                default:
                    break;
            }
        }
    }

    class AlbumItemListener implements CollectionAdapter.ItemListener {
        @Override
        public void onItemClick(View view, final int pos) {
            openFullscreen(pos);

        }
        @Override
        public void onItemLongClick(View view, final int pos, final String path) {
            // pos and path are final captures from this long press, so the dialog deletes the item
            // that was pressed.
            deleteDialogBuilder.setPositiveButton(R.string.bp_collage_lib_context_button_delete, new DialogInterface.OnClickListener() { // Delete the image
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Only the MediaStore row matching the file's path is removed. The item
                        // then leaves the first album's list, which is the list passed to the
                        // adapter in setupAdapter.
                        deleteFromMediaStore(getActivity().getContentResolver(), file);
                        albums.get(0).items.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            deleteDialog = deleteDialogBuilder.create();
            deleteDialog.show();
        }

        @Override
        public void onItemShare(View view, int position, String path) {
            try {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // NEW_TASK lets the chooser target start in its own task. A null path sends
                // nothing, and any exception, such as no app handling the intent, shows a toast.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("image/jpeg");
                if (path != null){
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    startActivity(shareIntent);
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), getString(R.string.no_share_intent), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * First deletes the row whose DATA column equals the canonical path. Only when nothing matched
     * and the absolute path differs, for example through a symlinked directory, does it retry with
     * the absolute path. If resolving the canonical path fails, both paths are the absolute one
     * and the retry is skipped.
     */
    private void deleteFromMediaStore(ContentResolver cr, File file) {
        String canonicalPath;

        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }

        Uri uri = MediaStore.Files.getContentUri("external");

        int result = cr.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });

        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();

            if (!absolutePath.equals(canonicalPath)) {
                cr.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { absolutePath });
            }
        }
    }


    public boolean onBackPressed() {
        return handleBack();
    }

    /**
     * Always returns true, so back is consumed even with no listener set. A fullscreen fragment
     * whose isVisible() is true is closed first; otherwise the listener is told.
     */
    boolean handleBack(){
        FullscreenFragment fullscreenFragment = FragmentHelper.getFullscreenFragment(getActivity());
        if (fullscreenFragment != null && fullscreenFragment.isVisible()) {
            fullscreenFragment.close();
        } else {
            if(listener != null)
                listener.onClose();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        int firstVisiblePos = this.layoutManager.findFirstVisibleItemPosition();
        // 保存RecyclerView当前位置
        if(this.layoutManager != null){
            try{
                this.savedLayoutState = this.layoutManager.onSaveInstanceState();
            }catch (Exception e){

            }
        }

        // 重新加载数据
        this.loadAlbums();
        this.setupAdapter();

        // 恢复RecyclerView位置
        if (this.albums != null && firstVisiblePos > 0 && mRcvList != null) {
            // Posting defers the restore until the view has handled the new adapter. It is skipped
            // when the list was already at the top (first visible position 0).
            mRcvList.post(new RestoreScrollTask());
        }
        adapter.notifyDataSetChanged();

        if(adView != null){
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause so it stops while the fragment is still fully set
        // up.
        if(adView != null){
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if(adView != null){
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroyView();
        // After this, buttonHeaderBack and mRcvList are null until the next onCreateView.
        unbinder.unbind();
    }

    class RestoreScrollTask implements Runnable {
        @Override
        public void run() {
            if (CollectionFragment.this.savedLayoutState != null) {
                CollectionFragment.this.layoutManager.onRestoreInstanceState(CollectionFragment.this.savedLayoutState);
            }
        }
    }

    private void setupAdapter() {
        // albums.get(0) is the bucket of the most recently modified image when the query returned
        // rows. With no rows, it is the single trailing album, whose items are the empty folder
        // list.
        if(albums.size() > 0){
            adapter = new CollectionAdapter(getActivity(), albums.get(0).items);
        }else{
            adapter = new CollectionAdapter(getActivity(), new ArrayList<GalleryItem>());
        }
        adapter.setItemListener(new AlbumItemListener());
        mRcvList.setAdapter(adapter);
    }


    /**
     * Groups the query rows into one Album per bucket, then appends a trailing Album whose items
     * are one folder GalleryItem per bucket. Finally it fills each bucket's items with its images.
     * Example: rows in buckets 7, 7, 9 give albums [7 (2 ids), 9 (1 id), folders (2 items)], with
     * bucket 7 holding 2 image items. Every path returns true.
     */
    private boolean loadAlbums() {
        albums = new ArrayList<Album>();
        List<Integer> bucketIdList = new ArrayList<Integer>();
        Album album = null;
        ContentResolver cr = activity.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.ImageColumns.DATA
        };
        // only return the photos taken by our application
        String selection = MediaStore.Images.ImageColumns.DATA + " like ? ";
        // The % on both sides makes LIKE match any path that contains the directory string
        // anywhere.
        String[] selectionArgs = new String[]{"%"+getString(R.string.directory)+"%"};
        // sort results from most recent to oldest
        String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC";
        Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        // moveToFirst is false for an empty result, which sends it to the else branch.
        if (cur != null && cur.moveToFirst()) {
            final int BUCKET_DISPLAY_NAME_COLUMN_INDEX = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            final int BUCKET_ID_COLUMN_INDEX = cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
            final int IMAGE_ID_COLUMN_INDEX = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            final int IMAGE_ORIENTATION_COLUMN_INDEX = cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            final int IMAGE_DATA_COLUMN_INDEX = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            do {
                album = new Album();
                album.bucketId = cur.getInt(BUCKET_ID_COLUMN_INDEX);
                // bucketIdList runs parallel to albums, so an index found in one addresses the
                // same bucket in the other.
                if (bucketIdList.contains(album.bucketId)) {
                    album = albums.get(bucketIdList.indexOf(album.bucketId));
                    album.ids.add(cur.getLong(IMAGE_ID_COLUMN_INDEX));
                } else {
                    String name = cur.getString(BUCKET_DISPLAY_NAME_COLUMN_INDEX);
                    bucketIdList.add(album.bucketId);
                    album.name = name;
                    // Rows come newest first, so each bucket's cover is its most recently modified
                    // image.
                    album.coverId = cur.getLong(IMAGE_ID_COLUMN_INDEX);
                    album.ids.add(album.coverId);
                    albums.add(album);
                }
                // An orientation and a path are appended for every row, keeping ids, orientations
                // and paths index-aligned for buildAlbumImages.
                album.orientations.add(cur.getInt(IMAGE_ORIENTATION_COLUMN_INDEX));
                album.paths.add(cur.getString(IMAGE_DATA_COLUMN_INDEX));
            } while (cur.moveToNext());

            List<GalleryItem> folders = new ArrayList<GalleryItem>();
            for (int i=0; i<albums.size(); i++) {
                // A folder item carries the bucket's image count and its cover's orientation,
                // which is the first one recorded for that bucket.
                folders.add(new GalleryItem(activity, albums.get(i).name, albums.get(i).ids.size(), true,
                        albums.get(i).coverId, albums.get(i).orientations.get(0)));
            }
            albums.add(new Album());
            albums.get(albums.size()-1).items = folders;
            // The bound size()-1 skips the trailing folder album, whose items are already set.
            for (int i = 0; i < albums.size() - 1; i++) {
                albums.get(i).items = buildAlbumImages(i);
            }
        }else{
            // albums is empty here, so both loops add nothing, and the result is one album holding
            // an empty folder list.
            List<GalleryItem> folders = new ArrayList<GalleryItem>();
            for (int i=0; i<albums.size(); i++) {
                folders.add(new GalleryItem(activity, albums.get(i).name, albums.get(i).ids.size(), true,
                        albums.get(i).coverId, albums.get(i).orientations.get(0)));
            }
            albums.add(new Album());
            albums.get(albums.size()-1).items = folders;
            for (int i = 0; i < albums.size() - 1; i++) {
                albums.get(i).items = buildAlbumImages(i);
            }
        }
        // Closed on both paths, including when the cursor had no rows.
        if (cur != null) {
            cur.close();
        }
        return true;
    }

    /**
     * Builds one GalleryItem per image of the album at albumIndex from its index-aligned ids,
     * orientations and paths.
     */
    private List<GalleryItem> buildAlbumImages(int albumIndex) {
        List<GalleryItem> items = new ArrayList<GalleryItem>();
        Album album = albums.get(albumIndex);
        List<Long> ids = album.ids;
        List<Integer> orientations = album.orientations;
        List<String> paths = album.paths;
        for (int i=0; i<ids.size(); i++) {
            items.add(new GalleryItem(activity, "", 0, false, ids.get(i), orientations.get(i), paths.get(i)));
        }
        return items;
    }


    /**
     * Open the fullscreen view for the image at the given position.
     */
    private void openFullscreen(int position) {
        // The cast holds because the first album's items are always built as an ArrayList in
        // loadAlbums or buildAlbumImages.
        FragmentHelper.showFullscreenFragment(getActivity(),R.id.fml_collection_fullscreen, (ArrayList<GalleryItem>) albums.get(0).items, position);
    }

    /**
     * helper method to convert dp to px
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Example: 10 dp at a display density of 2.0 gives 20 px, rounded to the nearest integer.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
        return px;
    }


}
