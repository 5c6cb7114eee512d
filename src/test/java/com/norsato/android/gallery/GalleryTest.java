/*
 * Drives the launcher's gallery and collection screens in Robolectric against FakeMediaStore,
 * which each test fills with solid-colour PNGs before opening a screen. setUp registers the
 * provider, makes AsyncTask work run inline and grants storage read access. open then builds
 * StartActivity and presses a launcher button, and turn recreates it as a rotation would. idle
 * advances the main looper after each UI action, so posted work such as thumbnail results lands
 * before the assertions. Cells are checked by their text and by the colour of their thumbnail's
 * pixel.
 */
package com.norsato.android.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsato.android.activity.StartActivity;
import com.norsato.android.collage.ArtActivity;
import com.norsato.android.ui.FragmentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import beauty.plus.sweet.snap.camera.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    FakeMediaStore store;
    String root;
    StartActivity activity;
    ActivityController<StartActivity> controller;

    @Before
    public void setUp() {
        // A fresh provider per test, so rows and ids never carry over from one test to the next.
        store = FakeMediaStore.register();
        root = Environment.getExternalStorageDirectory().getPath();
        // Runs each AsyncTask's background step at once on the calling thread; the result still
        // goes through the main looper, so idle is needed to deliver it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front, so the tests run as if the user had already allowed storage reads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void idle() {
        // Runs main-looper work due within the next 100 ms, such as posted task results and
        // fragment transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void open(int buttonId) {
        // setup takes the activity through create, start, resume and visible, so its buttons can
        // be clicked straight away.
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        activity.findViewById(buttonId).performClick();
        idle();
    }

    /** Turns the phone: the launcher is recreated with what it had open. */
    void turn() {
        // recreate tears the activity down and builds a new one from saved state; the field is
        // reassigned because the old instance is gone.
        activity = controller.recreate().get();
        idle();
    }

    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    static int thumbnailColor(View cell, int id) {
        // Reads pixel (1, 1) of the cell's bitmap; each test photo is one solid colour, so any
        // pixel tells which picture is shown.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(id)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    void tap(GridView grid, int position) {
        // The position doubles as the item id; the child at that index must already be laid out,
        // so only visible cells can be tapped.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void galleryListsAlbumsSelectsPhotosAndStartsTheCollage() {
        // t1 has the later modified time (3 against 1) and orientation 90; both values show up
        // again in the collage intent.
        long t1 = store.add(root + "/DCIM/t1.png", FakeMediaStore.solid(8, 8, Color.RED), 1, "Trips", 90, 3);
        long t2 = store.add(root + "/DCIM/t2.png", FakeMediaStore.solid(8, 8, Color.GREEN), 1, "Trips", 0, 1);
        store.add(root + "/Pets/p1.png", FakeMediaStore.solid(8, 8, Color.BLUE), 2, "Pets", 0, 2);
        // Turning right after opening checks that the gallery survives recreation with its album
        // list.
        open(R.id.button_start_collage);
        turn();
        View view = FragmentHelper.getGalleryFragment(activity).getView();
        GridView grid = (GridView) view.findViewById(R.id.gallery_grid);
        // Two bucket ids give two album cells, not three picture cells.
        assertEquals(2, grid.getChildCount());
        // Every cell is 120 dp high, whatever its thumbnail's height.
        assertEquals(Math.round(120 * activity.getResources().getDisplayMetrics().density), grid.getChildAt(1).getHeight());
        assertEquals("Trips", text(grid.getChildAt(0), R.id.textView_path));
        assertEquals("2 photos", text(grid.getChildAt(0), R.id.textViewCount));
        // Cell 1 is the Pets album, whose only picture is blue.
        assertEquals(Color.BLUE, thumbnailColor(grid.getChildAt(1), R.id.imageView));

        // The first tap opens the Trips album; the next two tap its first and second pictures,
        // which the intent below shows to be t1 and then t2.
        tap(grid, 0);
        tap(grid, 0);
        tap(grid, 1);
        assertEquals("1", text(grid.getChildAt(1), R.id.textViewSelectedItemCount));
        // The footer counts both picks, while each cell shows only its own count.
        assertEquals("2 selected", text(view, R.id.gallery_selected_count));
        // Square is pressed before continue; the intent is then expected to carry is_shape true
        // and is_scrap_book false.
        view.findViewById(R.id.gallery_square).performClick();
        view.findViewById(R.id.gallery_continue).performClick();

        Intent collage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtActivity.class.getName(), collage.getComponent().getClassName());
        // Ids and orientations arrive as parallel arrays in pick order: t1 with 90, then t2 with
        // 0.
        assertArrayEquals(new long[]{t1, t2}, collage.getLongArrayExtra("photo_id_list"));
        assertArrayEquals(new int[]{90, 0}, collage.getIntArrayExtra("photo_orientation_list"));
        assertTrue(collage.getBooleanExtra("is_shape", false));
        assertFalse(collage.getBooleanExtra("is_scrap_book", true));
    }

    @Test
    public void galleryBackGoesToTheAlbumListThenCloses() {
        store.add(root + "/DCIM/t1.png", FakeMediaStore.solid(8, 8, Color.RED), 1, "Trips", 0, 3);
        open(R.id.button_start_collage);
        turn();
        GalleryFragment gallery = FragmentHelper.getGalleryFragment(activity);
        GridView grid = (GridView) gallery.getView().findViewById(R.id.gallery_grid);
        // Tapping the only album opens it, so the title switches from Albums to the bucket name.
        tap(grid, 0);
        assertEquals("Trips", text(gallery.getView(), R.id.gallery_title));
        gallery.getView().findViewById(R.id.gallery_header_back_button).performClick();
        idle();
        assertEquals("Albums", text(gallery.getView(), R.id.gallery_title));
        // Back in the album list, the count keeps the plain plural form even for one picture.
        assertEquals("1 photos", text(grid.getChildAt(0), R.id.textViewCount));
        // From the album list, back hides the gallery fragment instead of finishing the launcher.
        activity.onBackPressed();
        idle();
        assertTrue(gallery.isHidden());
        assertFalse(activity.isFinishing());
        // Closing shows the launcher's interstitial (the ad stand-in's dialog).
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    CollectionFragment openCollection() {
        // DCIM holds the newest picture (time 9) but lies outside PhotoEditor, and the expected
        // albums below leave it out; c1 and c2 share bucket 7, while the older bucket old sits in
        // a sub-folder.
        store.add(root + "/DCIM/x.png", FakeMediaStore.solid(8, 8, Color.BLACK), 9, "DCIM", 0, 9);
        store.add(root + "/PhotoEditor/old/o.png", FakeMediaStore.solid(8, 8, Color.GRAY), 8, "old", 0, 4);
        store.add(root + "/PhotoEditor/c2.png", FakeMediaStore.solid(8, 8, Color.GREEN), 7, "PhotoEditor", 0, 3);
        store.add(root + "/PhotoEditor/c1.png", FakeMediaStore.solid(8, 8, Color.RED), 7, "PhotoEditor", 0, 5);
        open(R.id.button_start_collection);
        return FragmentHelper.getCollectionFragment(activity);
    }

    @Test
    public void collectionListsTheNewestSavedBucketNewestFirstWithThumbnails() {
        CollectionFragment collection = openCollection();
        // Buckets in order of their newest picture, then the folder entries.
        assertEquals(3, collection.albums.size());
        // Bucket 7 comes first with its paths newest first: c1 (time 5) before c2 (time 3).
        assertEquals(Arrays.asList(root + "/PhotoEditor/c1.png", root + "/PhotoEditor/c2.png"),
                collection.albums.get(0).paths);
        assertEquals("old", collection.albums.get(1).name);
        // The third entry lists folders; PhotoEditor counts 2, meaning c1 and c2 but not the
        // picture inside old.
        assertEquals("PhotoEditor", collection.albums.get(2).items.get(0).getPath());
        assertEquals(2, collection.albums.get(2).items.get(0).photoCount);

        RecyclerView list = (RecyclerView) collection.getView().findViewById(R.id.rcv_collection);
        // The list shows the two pictures of the first album.
        assertEquals(2, list.getChildCount());
        // Two columns, 10 dp apart and from the edge.
        int gap = Math.round(10 * activity.getResources().getDisplayMetrics().density);
        assertEquals(gap, list.getChildAt(0).getLeft());
        assertEquals(gap, list.getChildAt(1).getLeft() - list.getChildAt(0).getRight());
        assertEquals(Color.RED, thumbnailColor(list.getChildAt(0), R.id.img_collection_item));
        assertEquals(Color.GREEN, thumbnailColor(list.getChildAt(1), R.id.img_collection_item));
    }

    @Test
    public void aTapOpensFullScreenAndBackClosesItThenTheCollection() {
        CollectionFragment collection = openCollection();
        RecyclerView list = (RecyclerView) collection.getView().findViewById(R.id.rcv_collection);
        // Clicking the second cell, c2, opens the full-screen pager at page 1.
        list.getChildAt(1).performClick();
        idle();
        ViewPager pager = (ViewPager) FragmentHelper.getFullscreenFragment(activity).getView();
        assertEquals(1, pager.getCurrentItem());
        // Swiping to page 0 before turning checks that the page swiped to is restored, not the one
        // first tapped.
        pager.setCurrentItem(0);
        turn();
        // Turned, the picture swiped to is still open; back closes it, then the collection.
        assertEquals(0, ((ViewPager) FragmentHelper.getFullscreenFragment(activity).getView()).getCurrentItem());
        activity.onBackPressed();
        idle();
        assertNull(FragmentHelper.getFullscreenFragment(activity));
        activity.onBackPressed();
        idle();
        assertNull(FragmentHelper.getCollectionFragment(activity));
    }

    @Test
    public void longPressAsksAndDeleteRemovesThePictureCancelKeepsIt() {
        CollectionFragment collection = openCollection();
        RecyclerView list = (RecyclerView) collection.getView().findViewById(R.id.rcv_collection);
        // A long press opens a confirmation dialog; its negative button is pressed first, and the
        // list must keep both pictures.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // This time the deletion is confirmed: red c1 goes and green c2 moves up to position 0.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Color.GREEN, thumbnailColor(list.getChildAt(0), R.id.img_collection_item));
        // The provider drops from four rows to three, so the deletion reaches the media store and
        // not just the list.
        assertEquals(3, store.query(null, null, null, null, null).getCount());
    }

    @Test
    public void shareSendsThePictureOrSaysNoAppCanShare() {
        CollectionFragment collection = openCollection();
        // As Android does for an app that targets API 24 or more, file:// URIs may not leave it.
        if (activity.getApplicationInfo().targetSdkVersion >= 24) StrictMode.enableDeathOnFileUriExposure();
        RecyclerView list = (RecyclerView) collection.getView().findViewById(R.id.rcv_collection);
        // Shares c1, the picture in the first cell.
        list.getChildAt(0).findViewById(R.id.btn_collection_share).performClick();
        // No toast so far means the share found an app and went out.
        assertNull(ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(root + "/PhotoEditor/c1.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // From here Robolectric refuses to start an activity that nothing installed resolves, so
        // the same share finds no app and a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.getChildAt(0).findViewById(R.id.btn_collection_share).performClick();
        assertEquals(activity.getString(R.string.no_share_intent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThumbnailLoadIsReplacedUnlessTheSameIdIsAlreadyRunning() {
        long id = store.add(root + "/DCIM/t.png", FakeMediaStore.solid(8, 8, Color.RED), 1, "DCIM", 0, 1);
        // An item for the stored picture's id; the other constructor arguments are left empty,
        // zero or false.
        GalleryItem item = new GalleryItem(RuntimeEnvironment.getApplication(), "", 0, false, id, 0);
        // A no-op executor queues the task but never runs it, so the task stays pending.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        GalleryAdapter adapter = new GalleryAdapter(RuntimeEnvironment.getApplication(), new ArrayList<GalleryItem>(), null);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // loadImage puts an AsyncDrawable holding the task on the view, which is how
        // cancelPotentialWork finds the task later.
        adapter.loadImage(0, view, item);
        GalleryAdapter.ThumbnailLoadTask waiting = ((GalleryAdapter.AsyncDrawable) view.getDrawable()).getTask();
        // A task that has not started yet is cancelled even for the same id.
        assertTrue(GalleryAdapter.cancelPotentialWork(0, view));
        assertTrue(waiting.isCancelled());

        // Now the background step runs at once, but its result waits on the main looper until
        // idle, so the task still counts as running.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        adapter.loadImage(5, view, item);
        GalleryAdapter.ThumbnailLoadTask running = ((GalleryAdapter.AsyncDrawable) view.getDrawable()).getTask();
        // The same id 5 with a running task is not cancelled, so that load is kept.
        assertFalse(GalleryAdapter.cancelPotentialWork(5, view));
        assertFalse(running.isCancelled());
        // A different id cancels the running load and returns true, so a new load can start.
        assertTrue(GalleryAdapter.cancelPotentialWork(6, view));
        assertTrue(running.isCancelled());
        idle();
        // The cancelled task leaves its placeholder in place.
        assertTrue(view.getDrawable() instanceof GalleryAdapter.AsyncDrawable);
    }
}
