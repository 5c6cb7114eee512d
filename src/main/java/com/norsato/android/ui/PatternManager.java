/*
 * Drives a two-level pattern chooser plus a gallery image pick. patternAdapter lists groups
 * through NavigationListener; choosing a group swaps recyclerView to the matching adapter prebuilt
 * in adapters, and choosing an item there decodes its bitmap and passes it to PatternCallback.
 * setupPatterns must run before anything else, because buildAdapters reads patternAdapter.items.
 * Picking an image needs openImagePicker and then handlePickerResult; the decoded file is kept in
 * currentBitmap, which the next successful pick replaces.
 */
package com.norsato.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.norsato.android.adapter.GridItem;
import com.norsato.android.adapter.PatternAdapter;
import com.norsato.android.adapter.SelectableAdapter;
import com.norsato.android.fragment.PatternDetailFragment;
import com.norsato.android.model.PatternItem;
import com.norsato.android.pattern.PatternRepository;
import com.norsato.android.util.AppUtils;
import com.norsato.android.util.ImagePicker;

import java.util.ArrayList;

public class PatternManager {
    ImagePicker imagePicker;
    Activity activity;
    /**
     * The only bitmap this class owns and recycles; pattern bitmaps passed to onPatternBitmapReady
     * are not kept here.
     */
    public Bitmap currentBitmap;
    /**
     * Index i holds the adapter for navigation position i+1: index 0 is a GridItem, then one
     * adapter per user file group that loaded items, then one per resource group.
     */
    ArrayList<SelectableAdapter> adapters = new ArrayList<SelectableAdapter>();
    PatternCallback callback;
    ImagePicker.ImagePickerCallback pickerCallback = new PickerImageListener();
    public static ArrayList<String> selectedPaths = new ArrayList<String>();

    LinearLayout patternContainer;

    RecyclerView recyclerView;
    public PatternAdapter patternAdapter;

    public interface PatternCallback{
        void onPatternBitmapReady(int position, Bitmap bitmap);
        void onImageReady(final Bitmap bitmap);
        void onPatternSelected(final int selectedPattern);
        void onDetailClosed();
    }


    class PatternSelectListener implements PatternAdapter.PatternAdapterListener {

        @Override
        public void onPositionSelected(int position) {
            if(callback != null){
                //select pattern
                callback.onPatternSelected(position);
            }

        }

        @Override
        public void onItemSelected(PatternItem item) {

        }
    }

    /**
     * Listener còn lại để dẫn đường cho các cấp cha con
     */
    class NavigationListener implements PatternAdapter.PatternAdapterListener{

        @Override
        public void onPositionSelected(int position) {
            // onDetailClosed is called before any navigation handling, even for position 0.
            if(callback != null){
                callback.onDetailClosed();
                // Position 0 opens no group and reports -1 with a null bitmap instead.
                if(position == 0){
                    callback.onPatternBitmapReady(-1, null);
                }else if(position != 0 && adapters != null && !adapters.isEmpty()){
                    // The adapters are compared by reference. Choosing the group already displayed
                    // keeps the adapter and calls reset and then refresh on it, while choosing a
                    // different group installs it first.
                    if(adapters.get(position-1) != recyclerView.getAdapter()){
                        recyclerView.setAdapter(adapters.get(position-1));
                        adapters.get(position-1).reset();
                    }else{
                        adapters.get(position-1).reset();
                        adapters.get(position-1).refresh();
                    }
                    if(patternContainer != null){
                        patternContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void onItemSelected(PatternItem item) {
        }
    }

    /*
    * Listener ở cấp cuối cùng để chọn ảnh mẫu
    * */
    class PatternClickListener implements PatternAdapter.PatternAdapterListener{
        @Override
        public void onPositionSelected(int position) {
            if(callback != null){
                //select pattern
                callback.onPatternSelected(position);
            }
        }

        @Override
        public void onItemSelected(PatternItem item) {
        }

    }

    /***
     * Listener để chọn ảnh từ thư viện
     */
    class PickerImageListener implements ImagePicker.ImagePickerCallback{
        @Override
        public void onImagePicked() {
            // Without an activity the limit stays at 800 raw pixels; with one, 800 dp becomes
            // pixels, e.g. 1600 at a density factor of 2.
            int maxSize = 800;
            if(activity != null){
                maxSize = ScreenUtils.toPixels(activity, TypedValue.COMPLEX_UNIT_DIP, 800f);
            }
            Bitmap bitmap = decodeBitmap(imagePicker.imagePath, maxSize);
            if(bitmap == null){
                return;
            }
            // Nothing is reported when decoding fails, so the caller never gets a null image here.
            callback.onImageReady(bitmap);
        }
    }

    public PatternManager(FragmentActivity activity, PatternCallback mCallback,
                          LinearLayout patternContainer, RecyclerView recyclerView, int columns,
                          int width){
        this.callback = mCallback;
        this.patternContainer = patternContainer;
        this.recyclerView = recyclerView;
        // selectedPaths is static, so each new manager clears the list that every instance shares.
        selectedPaths = new ArrayList<String>();
        this.activity = activity;
    }
    /**
     * The previous bitmap is recycled once a new one has loaded; a failed load keeps it. Any bitmap
     * earlier passed to onImageReady must not be used after the next successful pick.
     */
    private Bitmap decodeBitmap(String path, final int maxSize){
        // Half of maxSize is passed as the size limit: 1600 becomes 800.
        Bitmap tempBmp = AppUtils.loadBitmap(path, maxSize / 2);
        if(tempBmp == null) return null;
        if(currentBitmap != null){
            currentBitmap.recycle();
        }
        currentBitmap = tempBmp;
        return currentBitmap;
    }

    private void buildAdapters(final Activity activity, final int columns, final int width){
        final int groupCount = PatternRepository.patternResources.length;

        // Clearing first lets a repeated setupPatterns rebuild the list from scratch instead of
        // appending duplicate groups.
        adapters.clear();
        adapters.add(new GridItem(new PatternClickListener(),
                columns, width));

        /*
        * Build ảnh mẫu người dùng(Nếu user có chọn ảnh người dùng) vào trong list
        * Rồi sau đó build các nhóm ảnh mẫu, rồi bỏ vào trong list
        * */
        //add user photo
        {
            final int size = patternAdapter.items.size();
            for(int i=0; i<size; i++){
                // Only file-backed entries of the group list create user-photo adapters, and a
                // group that loads as null or empty is skipped, which shifts the later groups down
                // one index.
                if(patternAdapter.items.get(i).isFile){
                    ArrayList<PatternItem> items =
                            PatternRepository.loadItems(patternAdapter.items.get(i).path);
                    if(items == null || items.isEmpty()) continue;
                    adapters.add(new PatternAdapter(items, new PatternAdapter.PatternAdapterListener(){
                        @Override
                        public void onPositionSelected(int position) {

                        }

                        @Override
                        public void onItemSelected(PatternItem data) {
                            //getBitmap and pass it to the callback
                            if(callback != null){
                                Bitmap bitmap;
                                if(data.isFile){
                                    bitmap = BitmapFactory.decodeFile(data.path);
                                }else{
                                    bitmap = BitmapFactory.decodeResource(
                                            activity.getResources(), data.resId);
                                }
                                // The position argument is always 0 here; the selected item
                                // travels only as the decoded bitmap, which BitmapFactory returns
                                // as null if decoding fails.
                                callback.onPatternBitmapReady(0, bitmap);
                            }

                        }
                    }, columns, width, true, true));
                }
            }
        }

        for(int i=0; i<groupCount; i++){
            ArrayList<PatternItem> items = new ArrayList<>();

            // Each resource id in a group becomes one PatternItem, in the order the repository
            // lists them.
            for(int res:PatternRepository.patternResources[i]){
               items.add(new PatternItem(res));
            }
            adapters.add(new PatternAdapter(items, new PatternAdapter.PatternAdapterListener(){
                @Override
                public void onPositionSelected(int position) {

                }

                @Override
                public void onItemSelected(PatternItem data) {
                    //getBitmap and pass it to the callback
                    Bitmap bitmap;
                    if(data.isFile){
                        bitmap = BitmapFactory.decodeFile(data.path);
                    }else{
                        bitmap = BitmapFactory.decodeResource(activity.getResources(), data.resId);
                    }
                    callback.onPatternBitmapReady(0, bitmap);

                }
            }, columns, width, true, true));
        }
        // The group list should hold one entry more than adapters, for position 0. E.g. 4 groups
        // give 4 adapters and 5 list entries. When a file group was skipped the counts differ, so
        // the group list is reloaded from the repository.
        if(patternAdapter.items.size() != adapters.size()+1){
            patternAdapter.setItems(PatternRepository.loadGroups(activity));
        }
    }

    public static boolean closePatternDetail(FragmentActivity activity){
        FragmentManager fm = activity.getSupportFragmentManager();
        PatternDetailFragment detailFragment = (PatternDetailFragment) fm.findFragmentByTag("PatternDetailFragmentTAG");
        // true is returned only when a fragment is found under the tag and isVisible() holds. Otherwise
        // nothing is changed and false is returned.
        if( detailFragment != null && detailFragment.isVisible()){
            FragmentTransaction t;
            t = fm.beginTransaction();
            t.remove(detailFragment);
            t.commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    public void openImagePicker(){
        if(activity != null){
            imagePicker = new ImagePicker(activity);
            imagePicker.setCallback(pickerCallback);
        }
    }

    public void handlePickerResult(int resultCode, Intent data){
        if(resultCode == Activity.RESULT_OK){
            // The picker is created here when none exists yet, so a result can still be handled if
            // openImagePicker was not called earlier.
            if(imagePicker == null){
                openImagePicker();
            }
            imagePicker.handleResult(data);
        }
    }

    public void setupPatterns(FragmentActivity activity, int columns, int width){

        // The group-level adapter routes taps to NavigationListener, which switches recyclerView
        // between the adapters built below.
        patternAdapter = new PatternAdapter(PatternRepository.loadGroups(activity), new NavigationListener(),
                columns, width, false, false);
        final int size = patternAdapter.items.size();
        for(int i=0; i<size; i++){
            if(patternAdapter.items.get(i).isFile){
            }
        }
        patternAdapter.reset();

        // Before any group is chosen, recyclerView shows a GridItem whose taps go straight to
        // onPatternSelected.
        recyclerView.setAdapter(new GridItem(new PatternSelectListener(), columns, width));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Runs last because it reads the items of patternAdapter, which was just created above.
        buildAdapters(activity, columns, width);
    }
}
