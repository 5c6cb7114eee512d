/*
 * Adds or re-shows the fullscreen, gallery and collection fragments in a FragmentActivity, each
 * found by a fixed tag. Each show method looks the fragment up by tag, creates it, adds it to the
 * given container and brings that container to the front when it is absent, and otherwise just
 * shows the existing one. New gallery and collection fragments get listeners that close them and
 * can show an interstitial ad. A gallery photo selection starts ArtActivity. The get methods read
 * the same tags, so a tag changed in one place must change in the other.
 */
package com.norsato.android.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.norsato.android.collage.ArtActivity;
import com.norsato.android.fragment.FullscreenFragment;
import com.norsato.android.gallery.CollectionFragment;
import com.norsato.android.gallery.GalleryFragment;
import com.norsato.android.gallery.GalleryItem;
import com.norsato.android.util.AppUtils;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class FragmentHelper {
    protected static final String TAG = "FragmentHelper";

    /**
     * When the fragment already exists, list and position are ignored and the existing instance is
     * shown with whatever content it already has.
     */
    public static FullscreenFragment  showFullscreenFragment(FragmentActivity activity,int id, ArrayList<GalleryItem> list, int position) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FullscreenFragment fullscreenFragment = (FullscreenFragment) fm.findFragmentByTag("FullscreenFragmentTag");
        FragmentTransaction t;
        if (fullscreenFragment == null) {
            fullscreenFragment = FullscreenFragment.newInstance(list,position);
            // Bringing the container to the front puts the new fragment above sibling views in the
            // same parent.
            activity.findViewById(id).bringToFront();
            t = fm.beginTransaction().add(id, fullscreenFragment, "FullscreenFragmentTag");
        } else {
            t = fm.beginTransaction().show(fullscreenFragment);
        }
        // commitAllowingStateLoss does not throw after the activity has saved its state, but the
        // change can then be lost on restore.
        t.commitAllowingStateLoss();
        return fullscreenFragment;
    }

    /**
     * The listener removes the fragment rather than hiding it, so the next showCollectionFragment
     * call finds no fragment under the tag and builds a new one.
     */
    public static CollectionFragment.CloseListener createCollectionCloseListener(final FragmentActivity activity, final CollectionFragment collectionFragment, final InterstitialAd adView, final boolean logClose) {
        return new CollectionFragment.CloseListener() {
            @Override
            public void onClose() {
                activity.getSupportFragmentManager().beginTransaction().remove(collectionFragment).commitAllowingStateLoss();

                // The ad is shown only when logClose is true and an ad object was passed, and it
                // is labelled with the gallery-closed event name.
                if(logClose && adView != null){
                    AppUtils.showAd(null,adView,activity,"COLLAGE_GALLERY_CLOSED");
                }
            }
        };
    }
    /**
     * Closing hides the gallery instead of removing it, so it keeps its state and is later brought
     * back by the show branch of showGalleryFragment.
     */
    public static GalleryFragment.GalleryListener createGalleryListener(final FragmentActivity activity, final GalleryFragment galleryFragment, final InterstitialAd adView, final boolean logClose){
        return new GalleryFragment.GalleryListener(){

            @Override
            public void onClose() {
                activity.getSupportFragmentManager().beginTransaction().hide(galleryFragment).commitAllowingStateLoss();
                if(logClose && adView != null){
                    AppUtils.showAd(null,adView,activity,"COLLAGE_GALLERY_CLOSED");
                }
            }

            @Override
            public void onPhotosSelected(long[] ids,int[] orientationList,boolean isScrapBook,boolean isSquareSelected) {
                // Start the collage activity with the selected photos
                Intent intent = new Intent(activity, ArtActivity.class);
                // These extra keys must match the names ArtActivity reads; the id and orientation
                // arrays are passed as separate parallel arrays.
                intent.putExtra("photo_id_list", ids);
                intent.putExtra("photo_orientation_list", orientationList);
                intent.putExtra("is_scrap_book", isScrapBook);
                intent.putExtra("is_shape",isSquareSelected);
                activity.startActivity(intent);
            }
        };
    }
    public static GalleryFragment getGalleryFragment(FragmentActivity activity) {
        return  (GalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("GalleryFragmentTag");
    }


    public static GalleryFragment showGalleryFragment(FragmentActivity activity, int id,InterstitialAd adView, boolean logClose) {
        FragmentManager fm = activity.getSupportFragmentManager();
        GalleryFragment galleryFragment;
        galleryFragment = (GalleryFragment) fm.findFragmentByTag("GalleryFragmentTag");
        if (galleryFragment == null){
            galleryFragment = new GalleryFragment();
            FragmentTransaction t = fm.beginTransaction();
            t.add(id, galleryFragment, "GalleryFragmentTag");
            t.commitAllowingStateLoss();
            // The listener is set only when the fragment is created, so adView and logClose from
            // later calls that find an existing fragment have no effect.
            galleryFragment.setListener(createGalleryListener(activity,galleryFragment,adView,logClose));
            activity.findViewById(id).bringToFront();
        }
        else{
            FragmentTransaction t;
            t = activity.getSupportFragmentManager().beginTransaction().show(galleryFragment);
            t.commitAllowingStateLoss();
        }
        return galleryFragment;
    }
    public static CollectionFragment getCollectionFragment(FragmentActivity activity) {
        return (CollectionFragment) activity.getSupportFragmentManager().findFragmentByTag("CollectionFragmentTag");
    }

    /**
     * Works like showGalleryFragment, but its close listener removes the fragment, so the listener
     * and ad settings of the newest call take effect once the fragment has been closed.
     */
    public static CollectionFragment showCollectionFragment(FragmentActivity activity,int id ,InterstitialAd adView, boolean logClose) {
        FragmentManager fm = activity.getSupportFragmentManager();
        CollectionFragment collectionFragment = (CollectionFragment) fm.findFragmentByTag("CollectionFragmentTag");
        if (collectionFragment == null) {
            collectionFragment = new CollectionFragment();
            FragmentTransaction t = fm.beginTransaction();
            t.add(id, collectionFragment, "CollectionFragmentTag");
            t.commitAllowingStateLoss();
            collectionFragment.setListener(createCollectionCloseListener(activity,collectionFragment,adView,logClose));
            activity.findViewById(id).bringToFront();

        } else {
            FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction().show(collectionFragment);
            t.commitAllowingStateLoss();
        }
        return collectionFragment;
    }
    public static FullscreenFragment getFullscreenFragment(FragmentActivity activity){
        return (FullscreenFragment) activity.getSupportFragmentManager().findFragmentByTag("FullscreenFragmentTag");
    }
}
