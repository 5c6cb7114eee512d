/*
 * Drives ArtActivity the way a user would and checks the result through pixels of the collage
 * view's exported bitmap. Before each test, two photos are put into a fake media store. start
 * passes their ids to the gallery listener of a plain FragmentActivity, then builds ArtActivity
 * from the intent that activity started. Tests click items in the activity's recycler lists and
 * sample the background, the layout and the saved file. After each launch and click, the main
 * looper is advanced by 100 ms so posted work has finished before any assertion.
 */
package com.norsato.android.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.norsato.android.activity.SaveActivity;
import com.norsato.android.framelibrary.FrameTest;
import com.norsato.android.gallery.FakeMediaStore;
import com.norsato.android.ui.FragmentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import beauty.plus.sweet.snap.camera.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {
    /**
     * Expected backgrounds of the first and second patterns in the dots group.
     */
    static final int DOTS_1 = Color.rgb(244, 143, 177), DOTS_2 = Color.rgb(206, 147, 216);
    /**
     * Media-store ids of the two photos; start pairs them by index with the rotations {90, 0}.
     */
    long[] ids;
    /**
     * App files directory, where the photos, user pattern folders and the picked picture are
     * written.
     */
    File files;

    @Before
    public void putPhotos() {
        files = RuntimeEnvironment.getApplication().getFilesDir();
        FakeMediaStore store = FakeMediaStore.register();
        // Left half red, right half green; stored turned by 90 degrees.
        Bitmap turned = FakeMediaStore.solid(40, 40, Color.RED);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // Covers x 20..40 in green, so before any turn the left half is red and the right half is
        // green.
        new Canvas(turned).drawRect(20, 0, 40, 40, green);
        ids = new long[]{store.add(files + "/a.png", turned, 1, "A", 90, 2),
                store.add(files + "/b.png", FakeMediaStore.solid(40, 40, Color.BLUE), 1, "A", 0, 1)};
    }

    /**
     * scrapBook and square are passed straight to onPhotosSelected. A square grid exports 100
     * pixels wide and a non-square one 75, for the same requested size of 100. ArtActivity is
     * built from the intent the host started, so it receives exactly the extras the listener put
     * there.
     */
    ArtActivity start(boolean scrapBook, boolean square) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        FragmentHelper.createGalleryListener(host, null, null, false)
                .onPhotosSelected(ids, new int[]{90, 0}, scrapBook, square);
        ArtActivity activity = Robolectric.buildActivity(ArtActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        idle();
        return activity;
    }

    /**
     * Runs main-looper tasks posted with delays of up to 100 ms, so delayed layout and adapter
     * updates land before the test reads views.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Scrolls first, because findViewHolderForAdapterPosition only finds positions that are bound.
     * Returns the clicked item so callers can check its size and highlight.
     */
    static View click(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        list.scrollToPosition(position);
        idle();
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        item.performClick();
        idle();
        return item;
    }

    static int background(ArtActivity activity) {
        // The gap between the two grid cells shows the background.
        return activity.collageView.export(100).getPixel(50, 50);
    }

    @Test
    public void photosAreLaidOutTurnedAsGridSquareOrScrapbook() {
        // After the 90 degree turn, the first photo's red left half ends up at the top of the left
        // cell (25, 15) and its green half at the bottom (25, 85). The blue photo fills the right
        // cell.
        Bitmap grid = start(false, true).collageView.export(100);
        assertEquals(100, grid.getWidth());
        assertEquals(Color.RED, grid.getPixel(25, 15));
        assertEquals(Color.GREEN, grid.getPixel(25, 85));
        assertEquals(Color.BLUE, grid.getPixel(75, 50));
        assertEquals(Color.WHITE, grid.getPixel(50, 50));
        assertEquals(75, start(false, false).collageView.export(100).getWidth());
        // Scrapbook prints are larger than their cells and overlap in the middle.
        CollageView scrapBook = start(true, true).collageView;
        assertEquals(Color.BLUE, scrapBook.export(100).getPixel(50, 50));
        // On screen as in the file, nothing is drawn past the collage's edge.
        Bitmap screen = Bitmap.createBitmap(scrapBook.getWidth(), scrapBook.getHeight(), Bitmap.Config.ARGB_8888);
        scrapBook.draw(new Canvas(screen));
        // (width - height) / 2 is where a centred square as tall as the view would begin. Two
        // pixels left of that, the on-screen bitmap must stay fully transparent (0), so prints
        // that overlap are clipped to the collage.
        assertEquals(0, screen.getPixel((scrapBook.getWidth() - scrapBook.getHeight()) / 2 - 2, scrapBook.getHeight() / 2));
    }

    @Test
    public void aColourSwatchRecoloursTheBackgroundAndIsHighlighted() {
        ArtActivity activity = start(false, true);
        // Clicks swatch 1 before swatch 2, so the last check can see that the highlight leaves the
        // earlier choice.
        View first = click(activity, R.id.collage_color_list, 1);
        View swatch = click(activity, R.id.collage_color_list, 2);
        // The swatch size is 48 dp converted to pixels; at density 1 this is 48, at density 2 it
        // is 96.
        int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
        assertEquals(size, swatch.getWidth());
        assertEquals(size, swatch.getHeight());
        assertEquals(activity.getResources().getColor(R.color.collage_bg_red), background(activity));
        // The swatch shows the colour it gives.
        assertEquals(background(activity), ((ColorDrawable) ((ImageView) swatch.findViewById(
                R.id.image_view_collage_icon)).getDrawable()).getColor());
        assertEquals(activity.getResources().getColor(R.color.collage_icon_selected),
                ((ColorDrawable) swatch.getBackground()).getColor());
        // Only the swatch picked last keeps the selected colour; the first one returns to the
        // default.
        assertEquals(activity.getResources().getColor(R.color.collage_icon_default),
                ((ColorDrawable) first.getBackground()).getColor());
    }

    @Test
    public void patternPanelSetsColourPatternAndPickedPicture() throws Exception {
        ArtActivity activity = start(false, true);
        // With no user folders, group 1 holds the plain colours and group 2 the dots; item 3 of
        // the colours gives red.
        click(activity, R.id.pattern_group_list, 1);
        click(activity, R.id.pattern_item_list, 3);
        assertEquals(activity.getResources().getColor(R.color.collage_bg_red), background(activity));
        click(activity, R.id.pattern_group_list, 2);
        click(activity, R.id.pattern_item_list, 0);
        assertEquals(DOTS_1, background(activity));
        // Group 0 leaves the pattern and shows the last chosen colour again, which is red rather
        // than the dots.
        click(activity, R.id.pattern_group_list, 0);
        assertEquals(activity.getResources().getColor(R.color.collage_bg_red), background(activity));

        click(activity, R.id.pattern_group_list, 1);
        // Item 0 of the colours group opens a GET_CONTENT picker instead of setting a colour.
        click(activity, R.id.pattern_item_list, 0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(files, "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            FakeMediaStore.solid(8, 8, Color.YELLOW).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the pending picker request with the 8x8 yellow file, which then fills the
        // background.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(Color.YELLOW, background(activity));

        // A pick that does not decode keeps the picture shown.
        click(activity, R.id.pattern_item_list, 0);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(FrameTest.notAPicture())));
        assertEquals(Color.YELLOW, background(activity));
    }

    @Test
    public void groupListLeavesOutEmptyUserFoldersAndEachGroupOpensItsOwnPatterns() throws Exception {
        File dir = new File(files, "patterns");
        // Folder names sort a_empty before b_mine, so if a_empty were listed, b_mine would not
        // land at index 2.
        new File(dir, "a_empty").mkdirs();
        new File(dir, "b_mine").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "b_mine/p.png"))) {
            FakeMediaStore.solid(8, 8, Color.CYAN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArtActivity activity = start(false, true);
        // The empty folder stays on disk but is not listed: no pattern, colours, b_mine, dots, paper, wood.
        assertEquals(6, activity.patternManager.patternAdapter.getItemCount());
        assertTrue(activity.patternManager.patternAdapter.items.get(2).path.endsWith("b_mine"));
        assertTrue(new File(dir, "a_empty").exists());

        // b_mine is group 2 and pushes dots to 3 and wood to 5. Each group's item list holds only
        // its own patterns: the cyan file, then the second dots and wood patterns.
        click(activity, R.id.pattern_group_list, 2);
        click(activity, R.id.pattern_item_list, 0);
        assertEquals(Color.CYAN, background(activity));
        click(activity, R.id.pattern_group_list, 3);
        click(activity, R.id.pattern_item_list, 1);
        assertEquals(DOTS_2, background(activity));
        click(activity, R.id.pattern_group_list, 5);
        click(activity, R.id.pattern_item_list, 1);
        assertEquals(Color.rgb(121, 85, 72), background(activity));
    }

    @Test
    public void saveWritesTheCollageUnderTheDirectoryAndOpensTheSaveScreen() {
        // The non-square layout exports 3:4, so the saved file is 768 x 1024.
        ArtActivity activity = start(false, false);
        // Write permission is granted first, so the click saves at once and no permission request
        // comes between.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.collage_save).performClick();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        String path = save.getStringExtra("imagePath");
        assertTrue(path.contains(activity.getString(R.string.directory)));
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(768, saved.getWidth());
        assertEquals(1024, saved.getHeight());
        // x 576 is three quarters of 768, the middle of the right cell, which is blue. Channel
        // thresholds allow for the saved file not matching the exact colours.
        assertTrue(Color.blue(saved.getPixel(576, 512)) > 200 && Color.red(saved.getPixel(576, 512)) < 50);
        // x 192 is a quarter of 768, in the left cell, near its top, where the turned photo is
        // red.
        assertTrue(Color.red(saved.getPixel(192, 200)) > 200 && Color.green(saved.getPixel(192, 200)) < 50);
    }
}
