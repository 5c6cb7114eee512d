/*
 * Runs a photo-editing panel as a support Fragment: the user edits a FilterSettings held in params
 * through four thumbnail lists, one shared seek bar and a tilt-shift child fragment, and each
 * change ends in startRender. A RenderTask then redraws sourceBitmap into previewBitmap,
 * optionally overlays a sharpened 40% copy and the tilt-shift blur, and runs applyFilterChain
 * (base filter, colour adjustments, box blur, pattern, texture and border) before handing the
 * bitmap to resultCallback. defaultParams holds a snapshot that commitChangesIfModified copies
 * back into params, which is how cancel and back undo edits. onActivityCreated must finish before
 * setParams, refreshControls or myClickHandler run, because they use the params, views and
 * adapters it sets up. The static helpers rewrite bitmaps in place, so those bitmaps must be
 * mutable.
 */
package com.norsato.android.squareartlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.adapter.MyRecyclerViewAdapter;
import com.norsato.android.adapter.MyRecyclerViewAdapter.ItemClickListener;
import com.norsato.android.adapter.MyRecyclerViewAdapter.ItemSelectListener;
import com.norsato.android.task.BackgroundTask;
import com.norsato.android.task.BackgroundTask.TaskStatus;
import com.norsato.android.tiltshift.EffectModel;
import com.norsato.android.tiltshift.EffectModel.EffectType;
import com.norsato.android.tiltshift.TiltRenderer;
import com.norsato.android.tiltshift.TiltShiftFragment;
import com.norsato.android.lightfilter.LightFilterHelper;
import com.norsato.android.pattern.PatternTables;
import com.norsato.android.pattern.PatternTables.PatternCache;
import com.norsato.android.pattern.PatternTables.PatternLoader;
import com.norsato.android.widget.CustomSeekBarHint;

public class EffectFragment extends Fragment
{
    /**
     * Static, so it outlives any one instance; when set, onCreate has PatternTables release its
     * patterns before anything else is built.
     */
    static boolean pendingPatternRelease;
    /**
     * Called with true when the tilt-shift child fragment is applied or cancelled.
     */
    FullEffectFragment.OnEffectDoneListener doneListener;
    /**
     * Told the tab index by showPanelForTab, but only once onActivityCreated has finished.
     */
    FullEffectFragment.OnEffectChangeListener changeListener;
    /**
     * Created by the first RenderTask, shown for each render, and dismissed when the render ends
     * or the fragment pauses.
     */
    public ProgressDialog progressDialog;
    Context context;
    PatternLoader patternLoader;
    PatternCache patternCache;
    Activity activity;
    /**
     * The working settings that every control writes and every render reads; it stays null until
     * onActivityCreated, and setParams copies into it rather than replacing it.
     */
    public FilterSettings params;
    LightFilterHelper lightFilterHelper;
    int refreshCounter;

    View autoSetButton;

    MyRecyclerViewAdapter borderAdapter;
    MyRecyclerViewAdapter overlayAdapter;
    MyRecyclerViewAdapter textureAdapter;
    MyRecyclerViewAdapter filterAdapter;
    AdjustSeekListener seekBarListener;

    /**
     * True from onPreExecute until onPostExecute, or until doInBackground takes one of its early
     * exits.
     */
    boolean rendering;
    TextView currentLabel;
    /**
     * Filled lazily by setLabelForTab and indexed by tab number, so slot 5 holds the temperature
     * button and slot 6 the contrast button.
     */
    Button[] buttons;
    /**
     * Child 4 is shared by the nine slider tabs (4–12), and myClickHandler shows child 5 for
     * tilt-shift.
     */
    ViewFlipper controlContainer;
    SeekBar adjustSeekBar;
    TextView seekbarHint;
    LinearLayout.LayoutParams hintLayoutParams;

    RenderTask renderTask;

    /**
     * Snapshot of params taken by takeSnapshot and by each myClickHandler id except cancel;
     * commitChangesIfModified copies it back into params.
     */
    FilterSettings defaultParams;

    /**
     * The four statistics from measureAdjustments, kept across autoSetParameters calls until
     * hasMeasuredValues rejects them.
     */
    float[] adjustValues;

    int thumbSize;
    /**
     * Length of adjustValues; it must stay 4, the number of slots measureAdjustments fills.
     */
    int channelCount;

    TiltShiftFragment tiltFragment;
    /**
     * Reused for every progress change of the seek bar hint, so no Rect is allocated per event.
     */
    Rect textBounds;
    private ViewSwitcher viewSwitcher;
    EffectFragment.ResultCallback resultCallback;

    /**
     * When non-null, it replaces BorderClickListener on the border list, is told the restored
     * grain index on cancel, and stops applyFilterChain from drawing the border itself.
     */
    ItemClickListener borderCallback = null;

    /**
     * Tab 0–13 to show; setSelectedTab may set it before the view exists.
     */
    int selectedTab;
    /**
     * True from construction until the end of onActivityCreated; while it is true, showPanelForTab
     * does not call changeListener, so the initial tab is never reported.
     */
    private boolean initialized;
    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;
    /**
     * Passed to each MyRecyclerViewAdapter as it is built.
     */
    private int thumbDuration;
    /**
     * Read only in onCreateView, so setNavigationVisible has an effect only when called before the
     * view is inflated.
     */
    private boolean navigationVisible;
    /**
     * The image each render starts from; this class copies and scales it but never draws into it.
     */
    private Bitmap sourceBitmap;

    /**
     * Cached by setSourceBitmap for loadPatternBitmap's orientation test.
     */
    int sourceWidth;
    int sourceHeight;

    BlurProcessor imageProcessor;
    /**
     * Mutable ARGB_8888 copy of the source that each render redraws in place. resultCallback
     * therefore receives the same object every time, and its pixels change on the next render; the
     * tilt-shift fragment is handed it as well.
     */
    Bitmap previewBitmap;
    /**
     * Blurred source for tilt-shift, built once by prepareBlurredBitmap and dropped by
     * applyThenReleaseBlur.
     */
    Bitmap blurredBitmap;

    /**
     * Built by initPaints; applySepia and applyGrayscale read them.
     */
    public static Paint sepiaPaint;
    public static Paint grayscalePaint;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; params
     * is not created here.
     */
    public EffectFragment()
    {
        refreshCounter = 0;
        rendering = false;
        seekBarListener = new AdjustSeekListener();
        borderCallback = null;
        selectedTab = 0;
        initialized = true;
        thumbDuration = 1000;

        defaultParams = new FilterSettings();
        channelCount = 4;
        textBounds = new Rect();
    }

    // Effect indices start at 1; 0 and anything from 34 up mean no effect
    public static void applyEffectById(int effectIndex, Bitmap bitmap)
    {
        if (effectIndex >= 34)
        {
            effectIndex = 0;
        }

        // After the shift, input 1 selects grayscale, 2 sepia, 3 applyEffectC and 33 applyLookR;
        // inputs 0 and 34+ become -1 and return unchanged.
        effectIndex -= 1;
        // The bitmap is also left unchanged on API level 7 (ECLAIR_MR1).
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || effectIndex == -1)
        {
            return;
        }

        // The chain does not follow letter order; the index, not the method name, decides which
        // look a thumbnail position gets.
        if (effectIndex == 0)
        {
            applyGrayscale(bitmap);
        }
        else if (effectIndex == 1)
        {
            applySepia(bitmap);
        }
        else if (effectIndex == 2)
        {
            applyEffectC(bitmap);
        }
        else if (effectIndex == 3)
        {
            applyLookF(bitmap);
        }
        else if (effectIndex == 4)
        {
            applyLookG(bitmap);
        }
        else if (effectIndex == 5)
        {
            applyEffectI(bitmap);
        }
        else if (effectIndex == 6)
        {
            applyEffectJ(bitmap);
        }
        else if (effectIndex == 7)
        {
            applyEffectB(bitmap);
        }
        else if (effectIndex == 8)
        {
            applyLookJ(bitmap);
        }
        else if (effectIndex == 9)
        {
            applyLookK(bitmap);
        }
        else if (effectIndex == 10)
        {
            applyLookI(bitmap);
        }
        else if (effectIndex == 11)
        {
            applyLookH(bitmap);
        }
        else if (effectIndex == 12)
        {
            applyEffectD(bitmap);
        }
        else if (effectIndex == 13)
        {
            applyEffectE(bitmap);
        }
        else if (effectIndex == 14)
        {
            applyEffectF(bitmap);
        }
        else if (effectIndex == 15)
        {
            applyEffectG(bitmap);
        }
        else if (effectIndex == 16)
        {
            applyLookM(bitmap);
        }
        else if (effectIndex == 17)
        {
            applyLookS(bitmap);
        }
        else if (effectIndex == 18)
        {
            applyLookL(bitmap);
        }
        else if (effectIndex == 19)
        {
            applyLookT(bitmap);
        }
        else if (effectIndex == 20)
        {
            applyLookU(bitmap);
        }
        else if (effectIndex == 21)
        {
            applyLookV(bitmap);
        }
        else if (effectIndex == 22)
        {
            applyLookW(bitmap);
        }
        else if (effectIndex == 23)
        {
            applyLookX(bitmap);
        }
        else if (effectIndex == 24)
        {
            applyLookY(bitmap);
        }
        else if (effectIndex == 25)
        {
            applyLookZ(bitmap);
        }
        else if (effectIndex == 26)
        {
            applyEffectA(bitmap);
        }
        else if (effectIndex == 27)
        {
            applyEffectH(bitmap);
        }
        else if (effectIndex == 28)
        {
            applyLookN(bitmap);
        }
        else if (effectIndex == 29)
        {
            applyLookO(bitmap);
        }
        else if (effectIndex == 30)
        {
            applyLookP(bitmap);
        }
        else if (effectIndex == 31)
        {
            applyLookQ(bitmap);
        }
        else if (effectIndex == 32)
        {
            applyLookR(bitmap);
        }
    }

    /**
     * Draws the bitmap onto itself, like applySepia, through a colour matrix: saturation first,
     * then a scale per channel and one offset (0–255 units) added to all three.
     */
    private static void applyColorLook(Bitmap bitmap, float saturation, float red, float green, float blue, float offset)
    {
        // The colour matrix is built so that saturation is applied first and the per-channel scale
        // and offset after it.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturation);
        // The offset sits in the fifth column of each colour row, and the alpha row is the
        // identity. With applyEffectA, a grey pixel 100,100,100 keeps its value through the
        // saturation step, then becomes 130,120,100 (100·1.1+20, 100·1.0+20, 100·0.8+20).
        colorMatrix.postConcat(new ColorMatrix(new float[]{red, 0, 0, 0, offset, 0, green, 0, 0, offset, 0, 0, blue, 0, offset, 0, 0, 0, 1, 0}));
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        // A Canvas can only wrap a mutable bitmap, so the bitmap passed in must be mutable.
        new Canvas(bitmap).drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }

    private static void applyEffectA(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.6f, 1.1f, 1.0f, 0.8f, 20);
    }

    private static void applyEffectB(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.9f, 0.85f, 1.0f, 1.15f, 0);
    }

    private static void applyEffectC(Bitmap bitmap)
    {
        // Only raises saturation (1.6) and applies no tint or offset.
        applyColorLook(bitmap, 1.6f, 1.0f, 1.0f, 1.0f, 0);
    }

    private static void applyEffectD(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.7f, 0.85f, 0.85f, 0.85f, 35);
    }

    private static void applyEffectE(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.0f, 1.25f, 0.95f, 0.95f, 0);
    }

    private static void applyEffectF(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.0f, 0.9f, 1.2f, 0.9f, 0);
    }

    private static void applyEffectG(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.0f, 0.9f, 0.95f, 1.25f, 0);
    }

    private static void applyEffectH(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.8f, 0.8f, 0.8f, 0.85f, -10);
    }

    private static void applyEffectI(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.1f, 1.15f, 1.15f, 1.15f, 10);
    }

    private static void applyEffectJ(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.5f, 0.85f, 1.05f, 1.05f, 10);
    }

    /**
     * The sharpen layer: an unsharp mask over each pixel's 3x3 neighbourhood, index / 10 times the
     * difference from the neighbourhood mean added back. Index 0 or less leaves the bitmap as is.
     */
    public static void applyLayer(Bitmap bitmap, int index)
    {
        if (index <= 0)
        {
            return;
        }
        // Index 5 gives amount 0.5; 10 adds back the full difference from the mean.
        float amount = index / 10.0f;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        // Results go to a separate array so sharpened values never feed into a neighbour's
        // average.
        int[] dst = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int c = src[y * w + x];
                // Alpha is copied unchanged; only the three colour channels are sharpened.
                int out = c & 0xFF000000;
                // Shifts 0, 8 and 16 select blue, green and red.
                for (int shift = 0; shift <= 16; shift += 8)
                {
                    int sum = 0;
                    for (int dy = -1; dy <= 1; dy++)
                    {
                        for (int dx = -1; dx <= 1; dx++)
                        {
                            // Clamping the coordinates repeats edge pixels, so border pixels still
                            // average nine samples.
                            int xx = Math.min(w - 1, Math.max(0, x + dx));
                            int yy = Math.min(h - 1, Math.max(0, y + dy));
                            sum += (src[yy * w + xx] >> shift) & 0xFF;
                        }
                    }
                    int v = (c >> shift) & 0xFF;
                    // Example: v = 100, neighbourhood sum 810 (mean 90), amount 0.5 gives 100 +
                    // 0.5·10 = 105. A pixel equal to its mean stays unchanged.
                    int sharp = Math.round(v + amount * (v - sum / 9.0f));
                    out |= Math.min(255, Math.max(0, sharp)) << shift;
                }
                dst[y * w + x] = out;
            }
        }
        bitmap.setPixels(dst, 0, w, 0, 0, w, h);
    }

    private static void applyLookF(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.3f, 1.1f, 1.05f, 0.9f, 0);
    }

    private static void applyLookG(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.4f, 1.0f, 0.95f, 0.9f, 15);
    }

    private static void applyLookH(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.2f, 0.95f, 1.1f, 1.1f, -5);
    }

    private static void applyLookI(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.8f, 1.2f, 1.1f, 0.8f, 5);
    }

    private static void applyLookJ(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.0f, 1.05f, 0.9f, 1.15f, 0);
    }

    private static void applyLookK(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.3f, 1.1f, 1.1f, 1.0f, 0);
    }

    private static void applyLookL(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.4f, 0.9f, 0.9f, 1.2f, 0);
    }

    private static void applyLookM(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.9f, 1.3f, 1.2f, 1.0f, -20);
    }

    private static void applyLookN(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.2f, 1.05f, 1.0f, 0.95f, 25);
    }

    private static void applyLookO(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.5f, 1.1f, 0.9f, 0.9f, 0);
    }

    private static void applyLookP(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.7f, 0.9f, 1.1f, 1.2f, 20);
    }

    private static void applyLookQ(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.1f, 1.0f, 1.0f, 0.75f, 10);
    }

    private static void applyLookR(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.0f, 0.75f, 1.0f, 1.0f, 10);
    }

    private static void applyLookS(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.6f, 1.2f, 1.0f, 1.2f, -10);
    }

    private static void applyLookT(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.25f, 1.0f, 1.2f, 0.85f, -5);
    }

    private static void applyLookU(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.85f, 1.1f, 0.85f, 1.0f, 15);
    }

    private static void applyLookV(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.0f, 0.8f, 0.8f, 0.8f, 40);
    }

    private static void applyLookW(Bitmap bitmap)
    {
        applyColorLook(bitmap, 1.8f, 1.05f, 1.05f, 1.05f, -15);
    }

    private static void applyLookX(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.5f, 0.95f, 1.1f, 1.25f, 0);
    }

    private static void applyLookY(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.0f, 1.2f, 1.05f, 0.85f, 0);
    }

    private static void applyLookZ(Bitmap bitmap)
    {
        applyColorLook(bitmap, 0.0f, 0.85f, 1.0f, 1.2f, 0);
    }

    /**
     * Fills the four statistics autoSetParameters reads: [0] how dull the colours are (1 minus
     * the mean saturation), [1] how flat the tones are (1 minus twice the luminance standard
     * deviation), [2] the mean luminance (0–1, 0.5 is balanced) and [3] the red to blue ratio
     * (1 is neutral). Each is above 0 on an ordinary photo.
     */
    public static void measureAdjustments(Bitmap bitmap, float[] results)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // results must have at least four entries.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        double saturation = 0;
        double lum = 0;
        double lumSquares = 0;
        double red = 0;
        double blue = 0;
        for (int c : pixels)
        {
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            // HSV-style saturation; pure black counts as 0. For example, 200,100,100 gives
            // (200−100)/200 = 0.5.
            saturation += max == 0 ? 0 : (max - min) / (double) max;
            // Rec. 601 luma weights, scaled to 0–1.
            double l = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
            lum += l;
            lumSquares += l * l;
            red += r;
            blue += b;
        }
        int n = pixels.length;
        double meanLum = lum / n;
        results[0] = (float) (1.0 - saturation / n);
        // Variance is taken as E[l²] − mean²; Math.max guards against a tiny negative value from
        // rounding. A luminance standard deviation of 0.25 gives 0.5, and 0.5 or more gives 0 or
        // less.
        results[1] = (float) (1.0 - 2.0 * Math.sqrt(Math.max(0.0, lumSquares / n - meanLum * meanLum)));
        results[2] = (float) meanLum;
        // Adding 1 to both means keeps an image with no blue from dividing by zero. Example: mean
        // red 120 and blue 80 give 121/81 ≈ 1.49.
        results[3] = (float) ((red / n + 1.0) / (blue / n + 1.0));
    }

    /**
     * Rebuilds both static paints on every call. onActivityCreated calls it, so sepia and
     * grayscale filtering rely on some fragment having reached that point.
     */
    public static void initPaints()
    {
        sepiaPaint = new Paint();
        grayscalePaint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        // Row-major 4×5 sepia weights; the alpha row passes alpha through.
        colorMatrix.set(new float[]{0.393f, 0.769f, 0.189f, 0.0f, 0.0f, 0.349f, 0.686f, 0.168f, 0.0f, 0.0f, 0.272f, 0.534f, 0.131f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f});
        sepiaPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.0f);
        grayscalePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    /**
     * Needs getView() and a non-null params, so it runs from onActivityCreated after params is
     * restored.
     */
    private void setupRecyclerViews()
    {
        ItemClickListener callback = new BorderClickListener();
        if (borderCallback != null)
        {
            // An external border handler takes over clicks on the border list.
            callback = borderCallback;
        }

        // In each list, a click re-renders through saveAdapterSelections and a selection writes
        // one params field.
        borderAdapter = new MyRecyclerViewAdapter(PatternTables.borderThumbIds, callback, R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDuration, PatternTables.computeThumbWidth(activity));
        borderAdapter.setOnItemSelectListener(new BorderSelectListener());

        textureAdapter = new MyRecyclerViewAdapter(PatternTables.textureThumbIds, new TextureClickListener(), R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDuration, PatternTables.computeThumbWidth(activity));
        textureAdapter.setOnItemSelectListener(new TextureSelectListener());

        overlayAdapter = new MyRecyclerViewAdapter(PatternTables.overlayThumbIds, new OverlayClickListener(), R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDuration, PatternTables.computeThumbWidth(activity));
        overlayAdapter.setOnItemSelectListener(new OverlaySelectListener());

        filterAdapter = new MyRecyclerViewAdapter(PatternTables.filterThumbIds, new FilterClickListener(), R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbDuration, PatternTables.computeThumbWidth(activity));
        filterAdapter.setOnItemSelectListener(new FilterSelectListener());

        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.border_RecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(borderAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView = (RecyclerView) getView().findViewById(R.id.texture_RecyclerView);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(textureAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView = (RecyclerView) getView().findViewById(R.id.overlay_RecyclerView);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(overlayAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView = (RecyclerView) getView().findViewById(R.id.filter_RecyclerView);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(filterAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The mapping used throughout: texture list ↔ vignette, border ↔ grain, overlay ↔ fade,
        // filter ↔ blur.
        textureAdapter.setSelectedPosition(params.vignette);
        borderAdapter.setSelectedPosition(params.grain);
        overlayAdapter.setSelectedPosition(params.fade);
        // A saved filter index past the end of the list falls back to 0, which applyEffectById
        // treats as no effect.
        if (params.blur >= filterAdapter.getItemCount())
        {
            params.blur = 0;
        }
        filterAdapter.setSelectedPosition(params.blur);
    }

    /**
     * Reverts rather than saves: params takes back the defaultParams snapshot, the four lists are
     * re-highlighted, and a render runs. When nothing differs, it returns without rendering.
     */
    private void commitChangesIfModified()
    {
        if (!params.differsFrom(defaultParams))
        {
            return;
        }
        // copyFrom fills the receiver from its argument, so params takes the snapshot's values.
        params.copyFrom(defaultParams);

        textureAdapter.setSelectedPosition(params.vignette);
        borderAdapter.setSelectedPosition(params.grain);
        if (borderCallback != null)
        {
            // Lets the external border handler redraw the restored border.
            borderCallback.onItemClicked(params.grain);
        }
        overlayAdapter.setSelectedPosition(params.fade);
        if (params.blur >= filterAdapter.getItemCount())
        {
            params.blur = 0;
        }
        filterAdapter.setSelectedPosition(params.blur);
        startRender();
    }

    private void removeTiltFragment()
    {
        // commit() only schedules the removal; the fragment goes when the manager runs its pending
        // transactions.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.remove(tiltFragment);
        transaction.commit();
    }

    /**
     * Box blur, across then down, with a radius of maxStep * radiusPercent rounded; a radius under
     * 1 leaves the bitmap as is. The bitmap must be mutable.
     */
    private static void applyBlur(Bitmap bitmap, int maxStep, float radiusPercent)
    {
        // applyBlurDefault's 18·0.1 = 1.8 rounds to 2, a 5-pixel window; opacity 0.5 gives radius
        // 9, a 19-pixel window.
        int radius = Math.round(maxStep * radiusPercent);
        if (radius < 1)
        {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] out = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++)
        {
            // Pass 0 runs along rows, pass 1 along columns.
            int lines = pass == 0 ? h : w;
            int length = pass == 0 ? w : h;
            int step = pass == 0 ? 1 : w;
            for (int line = 0; line < lines; line++)
            {
                int start = pass == 0 ? line * w : line;
                for (int i = 0; i < length; i++)
                {
                    // Windows are cut off at the edges, so edge pixels average fewer samples
                    // (count) rather than padded ones.
                    int a = 0, r = 0, g = 0, b = 0, count = 0;
                    for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++)
                    {
                        int c = pixels[start + k * step];
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        count++;
                    }
                    // Integer division truncates; alpha is averaged like the colour channels.
                    out[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                }
            }
            // Swapping makes the column pass read the row pass's output and leaves the final
            // result in pixels.
            int[] swap = pixels;
            pixels = out;
            out = swap;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Applies the nine sliders' colour settings, each parameter named after its slider: contrast
     * (-100..100), brightness (-150..250), negatedTemperature (the temperature slider negated,
     * -100..100, negative is warmer), saturation (0..2, 1 neutral), tint (-50..50, positive
     * towards magenta), highlights and shadows (each about -0.2..0.2).
     */
    private static void applyAdjustments(Bitmap bitmap, int contrast, int brightness, int negatedTemperature, float saturation, int tint, float highlights, float shadows)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Brightness 100 adds 40 to each channel before contrast is applied.
        float offset = brightness * 0.4f;
        // Contrast 100 gives factor 1.5, so 200 becomes (200−128)·1.5+128 = 236; contrast −100
        // gives factor 0.5.
        float factor = 1.0f + contrast / 200.0f;
        // A value of −100 adds 30 to red and takes 30 from blue.
        float warmth = -negatedTemperature * 0.3f;
        // Positive values take green away, 0.6 per unit.
        float magenta = tint * 0.6f;
        float[] rgb = new float[3];
        for (int i = 0; i < pixels.length; i++)
        {
            int c = pixels[i];
            for (int k = 0; k < 3; k++)
            {
                float v = ((c >> (16 - 8 * k)) & 0xFF) + offset;
                rgb[k] = (v - 128.0f) * factor + 128.0f;
            }
            float lum = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
            for (int k = 0; k < 3; k++)
            {
                // Saturation 0 sets every channel to the pixel's luma, and 1 leaves the channels
                // as they are.
                rgb[k] = lum + (rgb[k] - lum) * saturation;
            }
            rgb[0] += warmth;
            rgb[2] -= warmth;
            rgb[1] -= magenta;
            // The level comes from the already adjusted colour, clamped to 0–1.
            float level = Math.min(1.0f, Math.max(0.0f, (0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]) / 255.0f));
            // 510 is 2·255. Highlights weigh by level² and shadows by (1−level)², so highlights
            // 0.2 add 102 on white and 25.5 at level 0.5.
            float lift = 510.0f * (highlights * level * level + shadows * (1.0f - level) * (1.0f - level));
            int out = c & 0xFF000000;
            for (int k = 0; k < 3; k++)
            {
                // Rounding and clamping to 0–255 happen only here, so intermediate values may
                // leave that range.
                out |= Math.min(255, Math.max(0, Math.round(rgb[k] + lift))) << (16 - 8 * k);
            }
            pixels[i] = out;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static Bitmap blendBitmaps(Bitmap source, Bitmap overlay, int blendMode)
    {
        return null;
    }

    /**
     * Needs initPaints to have run; the bitmap must be mutable.
     */
    private static void applySepia(Bitmap bitmap)
    {
        new Canvas(bitmap).drawBitmap(bitmap, 0.0f, 0.0f, sepiaPaint);
    }

    static int resolveIndex(int border)
    {
        return 0;
    }

    /**
     * Needs initPaints to have run; saturation 0 turns the bitmap grey in place.
     */
    private static void applyGrayscale(Bitmap bitmap)
    {
        new Canvas(bitmap).drawBitmap(bitmap, 0.0f, 0.0f, grayscalePaint);
    }

    static int resolveBlendMode(int patternIndex)
    {
        // Pattern 2 maps to 2, which blendLayers draws with no xfermode; every other index maps to
        // 1, drawn with SCREEN.
        return patternIndex == 2 ? 2 : 1;
    }

    /**
     * Tab −1, used for tilt-shift, fills the button cache but leaves the label unchanged.
     */
    private void setLabelForTab(int tabIndex)
    {
        if (buttons == null)
        {
            // Fourteen slots, one per tab 0–13.
            buttons = new Button[14];
            buttons[0] = (Button) getView().findViewById(R.id.button_fx);
            buttons[1] = (Button) getView().findViewById(R.id.button_frame);
            buttons[2] = (Button) getView().findViewById(R.id.button_light);
            buttons[3] = (Button) getView().findViewById(R.id.button_texture);
            buttons[4] = (Button) getView().findViewById(R.id.button_brightness);
            buttons[6] = (Button) getView().findViewById(R.id.button_contrast);
            buttons[5] = (Button) getView().findViewById(R.id.button_temperature);
            buttons[7] = (Button) getView().findViewById(R.id.button_saturation);
            buttons[8] = (Button) getView().findViewById(R.id.button_tint);
            buttons[9] = (Button) getView().findViewById(R.id.button_sharpen);
            buttons[10] = (Button) getView().findViewById(R.id.button_blur);
            buttons[11] = (Button) getView().findViewById(R.id.button_highlights);
            buttons[12] = (Button) getView().findViewById(R.id.button_shadows);
            buttons[13] = (Button) getView().findViewById(R.id.button_tilt_shift);
        }

        if (tabIndex >= 0)
        {
            currentLabel.setText(buttons[tabIndex].getText());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Read before inflation; thumbSize is not used elsewhere in this class.
        thumbSize = (int) getResources().getDimension(R.dimen.lib_thumb_save_size);
        View rootView = inflater.inflate(R.layout.layout_horizontal_fragment, container, false);
        ((LinearLayout) rootView.findViewById(R.id.ll_fragment_effect_navigation)).setVisibility(navigationVisible ? View.VISIBLE : View.GONE);
        return rootView;
    }

    /**
     * Used by autoSetParameters. Each value goes to a params setter, shift goes back to 50 (0x32,
     * the value autoSetParameters uses for no change), and refreshControls then moves the slider
     * and the lists and starts a render.
     */
    public void setAdjustmentValues(int brightness, int saturation, int contrast, int temperature)
    {
        params.setTemperature(brightness);
        params.setTint(contrast);
        params.setScale(saturation);
        params.setHighlight(temperature);
        params.setShift(0x32);
        refreshControls();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Both fields point at the attaching activity; onActivityCreated sets them again.
        context = getActivity();
        this.activity = getActivity();
    }

    public void setSourceBitmap(Bitmap bitmap)
    {
        sourceBitmap = bitmap;
        sourceWidth = sourceBitmap.getWidth();
        sourceHeight = sourceBitmap.getHeight();
        // Dropping the preview makes the next render allocate a copy at the new size.
        // blurredBitmap is kept; applyThenReleaseBlur clears both.
        previewBitmap = null;
    }

    /**
     * Synchronized on the fragment. Border 0 means none, and the index must be below
     * borderIds.length. The border is stretched, possibly unevenly, to fill dst, and thumb selects
     * the thumbnail drawable.
     */
    public synchronized void drawPatternOverlay(Bitmap dst, int border, boolean thumb)
    {
        if (isAdded() && border != 0 && PatternTables.borderIds.length > border)
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (resolveIndex(border) == 1)
            {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            }

            Matrix matrix = new Matrix();
            // Decoded again on every call and recycled after drawing, so no decoded border is held
            // between renders.
            Bitmap borderImage = BitmapFactory.decodeResource(getResources(), thumb ? PatternTables.borderThumbIds[border] : PatternTables.borderIds[border]);
            float sx = ((float) dst.getWidth()) / ((float) borderImage.getWidth());
            float sy = ((float) dst.getHeight()) / ((float) borderImage.getHeight());
            matrix.reset();
            matrix.postScale(sx, sy);
            new Canvas(dst).drawBitmap(borderImage, matrix, paint);
            if (!(borderImage == null || dst == borderImage))
            {
                borderImage.recycle();
            }
        }
    }

    /**
     * Mode 0 draws with OVERLAY, which needs API 11 (hence the NewApi suppression); mode 2 draws
     * normally; any other mode uses SCREEN. src is stretched to dst's size.
     */
    @SuppressLint({"NewApi"})
    public void blendLayers(Bitmap src, Bitmap dst, int mode)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        PorterDuff.Mode pMode = PorterDuff.Mode.SCREEN;
        if (mode == 0)
        {
            pMode = PorterDuff.Mode.OVERLAY;
        }
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(pMode);
        if (mode == 2)
        {
            porterDuffXfermode = null;
        }
        paint.setXfermode(porterDuffXfermode);
        Matrix matrix = new Matrix();
        float sx = ((float) dst.getWidth()) / ((float) src.getWidth());
        float sy = ((float) dst.getHeight()) / ((float) src.getHeight());
        matrix.reset();
        matrix.postScale(sx, sy);
        new Canvas(dst).drawBitmap(src, matrix, paint);
    }

    public void setDoneListener(FullEffectFragment.OnEffectDoneListener listener)
    {
        doneListener = listener;
    }

    public void setChangeListener(FullEffectFragment.OnEffectChangeListener listener)
    {
        changeListener = listener;
    }

    public void setResultCallback(EffectFragment.ResultCallback callback)
    {
        resultCallback = callback;
    }

    /**
     * Copies into the existing params, then syncs the controls and renders; only valid after
     * onActivityCreated.
     */
    public void setParams(FilterSettings params)
    {
        this.params.copyFrom(params);
        refreshControls();
    }

    /**
     * Returns true when it handled the back press, either by closing a visible tilt-shift fragment
     * or by closing the control panel.
     */
    public boolean handleBackPressed()
    {
        if (tiltFragment != null && tiltFragment.isVisible())
        {
            tiltFragment.onBackPressed();
            removeTiltFragment();
            return true;
        }
        else
        {
            return switchToMainPanel();
        }
    }

    /**
     * Child 0 is the panel that showPanelForTab displays. When it is showing, edits since the last
     * snapshot are reverted and child 1 is shown; otherwise false lets the host handle back.
     */
    public boolean switchToMainPanel()
    {
        if (viewSwitcher.getDisplayedChild() != 0)
        {
            return false;
        }

        commitChangesIfModified();
        viewSwitcher.setDisplayedChild(1);
        return true;
    }

    /**
     * Returns −1 before onActivityCreated sets controlContainer.
     */
    public int getDisplayedControlIndex()
    {
        if (controlContainer != null)
        {
            return controlContainer.getDisplayedChild();
        }
        return -1;
    }

    /**
     * Each adjustmentType reads the same field that AdjustSeekListener writes for it, and unknown
     * types put the slider at 50. Setting the progress also fires onProgressChanged, which passes
     * the value to the matching setter.
     */
    void syncSeekBarProgress()
    {
        int progress = 50;
        if (params.adjustmentType == 0)
        {
            progress = params.getTemperature();
        }
        else if (params.adjustmentType == 1)
        {
            progress = params.getTint();
        }
        else if (params.adjustmentType == 2)
        {
            progress = params.getHighlight();
        }
        else if (params.adjustmentType == 3)
        {
            progress = params.scale;
        }
        else if (params.adjustmentType == 4)
        {
            progress = params.getShiftOffset();
        }
        else if (params.adjustmentType == 5)
        {
            progress = params.getStrengthRaw();
        }
        else if (params.adjustmentType == 6)
        {
            progress = params.getOpacity();
        }
        else if (params.adjustmentType == 7)
        {
            progress = params.getBrightness();
        }
        else if (params.adjustmentType == 8)
        {
            progress = params.getContrast();
        }
        adjustSeekBar.setProgress(progress);
    }

    public void refreshPreview()
    {
        startRender();
    }

    /**
     * The same steps as the cancel button in myClickHandler: params reverts to the snapshot if it
     * differs, then the panel is hidden.
     */
    public void confirmChanges()
    {
        commitChangesIfModified();
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Makes the current settings the state that later reverts return to.
     */
    public void takeSnapshot()
    {
        defaultParams.copyFrom(params);
        viewSwitcher.setDisplayedChild(1);
    }

    /**
     * Renders afterwards; resetAllControls does the same reset without a render.
     */
    void resetToDefault()
    {
        params.reset();
        refreshControls();
    }

    void resetAllControls()
    {
        params.reset();
        syncAdapterSelections();
        syncSeekBarProgress();
    }

    /**
     * The slider and the lists are synced before the render starts, so the controls match what is
     * drawn.
     */
    void refreshControls()
    {
        syncSeekBarProgress();
        syncAdapterSelections();
        startRender();
    }

    void syncAdapterSelections()
    {
        textureAdapter.setSelectedPosition(params.vignette);
        borderAdapter.setSelectedPosition(params.grain);
        overlayAdapter.setSelectedPosition(params.fade);
        filterAdapter.setSelectedPosition(params.blur);
    }

    /**
     * Reads all four list positions, not only the clicked one, then renders.
     */
    void saveAdapterSelections()
    {
        params.blur = filterAdapter.getSelectedPosition();
        params.grain = borderAdapter.getSelectedPosition();
        params.vignette = textureAdapter.getSelectedPosition();
        params.fade = overlayAdapter.getSelectedPosition();
        startRender();
    }

    /**
     * A request that arrives while a task is RUNNING is dropped, not queued, so those settings
     * show only at the next trigger. Each render uses a fresh RenderTask.
     */
    public void startRender()
    {
        if (renderTask == null || renderTask.getStatus() != TaskStatus.RUNNING)
        {
            renderTask = new RenderTask();
            try
            {
                // Exceptions from execute are swallowed; the render is then skipped.
                renderTask.execute(new Void[0]);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Any entry at 0 or below, such as the mean luminance of an all-black image, counts as
     * unmeasured and forces a new measurement.
     */
    boolean hasMeasuredValues()
    {
        if (adjustValues == null)
        {
            return false;
        }

        for (int i = 0; i < channelCount; i++)
        {
            if (adjustValues[i] <= 0.0f)
            {
                return false;
            }
        }
        return true;
    }

    void autoSetParameters()
    {
        int sampleSize;
        if (!hasMeasuredValues())
        {
            adjustValues = new float[channelCount];
            int nativeWidth = sourceBitmap.getWidth();
            int nativeHeight = sourceBitmap.getHeight();
            int length = sourceBitmap.getWidth() * sourceBitmap.getHeight();
            // Example: 3000×2000 = 6,000,000 pixels gives sampleSize 4 and a 750×500 sample;
            // anything under 810,000 pixels is measured at full size.
            if (length < 810000)
            {
                sampleSize = 1;
            }
            else if (length < 4000000)
            {
                sampleSize = 2;
            }
            else
            {
                sampleSize = 4;
            }

            Bitmap sample;
            if (sampleSize > 1)
            {
                sample = Bitmap.createScaledBitmap(sourceBitmap, nativeWidth / sampleSize, nativeHeight / sampleSize, false);
                // Converts the scaled copy to ARGB_8888 when it comes out in another config.
                if (sample.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0)
                {
                    Bitmap copy = sample.copy(Bitmap.Config.ARGB_8888, false);
                    sample.recycle();
                    sample = copy;
                }
            }
            else
            {
                // Even at full size a copy is taken, so the recycle below never touches
                // sourceBitmap.
                sample = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false);
            }

            measureAdjustments(sample, adjustValues);
            sample.recycle();
        }

        if (adjustValues == null || adjustValues.length < channelCount)
        {
            return;
        }

        float dullness = adjustValues[0];
        float flatness = adjustValues[1];
        float luminance = adjustValues[2];
        float redBlueRatio = adjustValues[3];
        int contrast = 50;
        int saturation = 50;
        int temperature = 50;
        int brightness = 50;

        // Dead band 0.46–0.54. Luminance 0.3 gives (0.2·45)+50 = 59, and 0.8 gives 36.5, truncated
        // to 36.
        if (luminance < 0.46 || luminance > 0.54)
        {
            brightness = (int) ((0.5 - luminance) * 45.0 + 50.0);
        }

        // Dullness 0.6 gives 50 + 12 = 62.
        if (dullness > 0.1)
        {
            saturation = (int) (50.0f + (dullness * 20.0f));
        }

        if (flatness > 0.17)
        {
            float adjustedLuminance = luminance;
            if (!(luminance < 4.0f))
            {
                adjustedLuminance = 1.0f;
            }
            // Flatness 0.4 at luminance 0.5 gives 50 + 0.2·25 = 55.
            contrast = (int) (50.0f + ((flatness * adjustedLuminance) * 25.0f));
        }

        // The cap limits the result to 50 − 10 = 40 at most.
        if (redBlueRatio > 2.0f)
        {
            redBlueRatio = 2.0f;
        }
        if (redBlueRatio < 0.9 || redBlueRatio > 1.1)
        {
            // A ratio of 1.5 gives 45 and 0.5 gives 55; the int cast truncates toward zero.
            temperature = (int) (50.0f + ((1.0f - redBlueRatio) * 10.0f));
        }

        setAdjustmentValues(brightness, saturation, contrast, temperature);
    }

    public void prepareBlurredBitmap(Context context)
    {
        if (blurredBitmap == null || blurredBitmap.isRecycled())
        {
            if (imageProcessor == null)
            {
                imageProcessor = new BlurProcessor();
            }
            // 4194304 is 2048², so the radius is width/2048·15. Width 4096 gives 30, width 1024
            // gives 7.5 (7 after the cast), and any width under about 205 gets the 1.5 floor,
            // passed as 1. Height is ignored.
            float radius = (float) Math.sqrt(sourceBitmap.getWidth() * sourceBitmap.getWidth() / 4194304.0f);
            radius *= 15.0f;
            if (radius < 1.5)
            {
                radius = 1.5f;
            }

            blurredBitmap = imageProcessor.applyBlur(context, sourceBitmap, (int) radius);
        }
    }

    /**
     * Recycling the cached blur makes the next prepareBlurredBitmap rebuild it from the new
     * source.
     */
    public void applyThenReleaseBlur(Bitmap newSourceBitmap)
    {
        setSourceBitmap(newSourceBitmap);
        if (blurredBitmap != null && !blurredBitmap.isRecycled())
        {
            blurredBitmap.recycle();
        }
        blurredBitmap = null;
    }

    /**
     * Draws the texture chosen by the vignette index; index 0 draws nothing.
     */
    @SuppressLint({"NewApi"})
    public void drawLookOverlay(Bitmap dst, int overlay, boolean thumb)
    {
        if (overlay != 0 && isAdded())
        {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;
            // MULTIPLY entries always multiply. OVERLAY entries use OVERLAY from API 11 and
            // MULTIPLY below it. Other entries use SCREEN.
            if (PatternTables.blendModes[overlay] == PatternTables.BLEND_MULTIPLY)
            {
                mode = PorterDuff.Mode.MULTIPLY;
            }
            else if (PatternTables.blendModes[overlay] == PatternTables.BLEND_OVERLAY && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            {
                mode = PorterDuff.Mode.OVERLAY;
            }
            else if (PatternTables.blendModes[overlay] == PatternTables.BLEND_OVERLAY && Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
            {
                mode = PorterDuff.Mode.MULTIPLY;
            }
            paint.setXfermode(new PorterDuffXfermode(mode));
            Matrix matrix = new Matrix();
            Bitmap texture = null;
            if (thumb)
            {
                texture = BitmapFactory.decodeResource(getResources(), PatternTables.textureThumbIds[overlay]);
            }
            else
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // When PatternTables.getMemoryLevel() is at most 1.024E07, the texture is decoded
                // at half width and height.
                opts.inSampleSize = PatternTables.getMemoryLevel() > 1.024E07 ? 1 : 2;
                texture = BitmapFactory.decodeResource(getResources(), PatternTables.textureIds[overlay], opts);
            }

            // The texture is stretched, possibly unevenly, to dst's size.
            float sx = ((float) dst.getWidth()) / ((float) texture.getWidth());
            float sy = ((float) dst.getHeight()) / ((float) texture.getHeight());
            matrix.reset();
            matrix.postScale(sx, sy);
            new Canvas(dst).drawBitmap(texture, matrix, paint);
            if (!(texture == null || dst == texture))
            {
                texture.recycle();
            }
        }
    }

    /**
     * Radius round(18·0.1) = 2, a light 5-pixel box blur.
     */
    void applyBlurDefault(Bitmap bitmap)
    {
        applyBlur(bitmap, 18, 0.1f);
    }

    /**
     * Only 0–13 are accepted; other values are ignored. When getView() returns null only the index is
     * stored, and onActivityCreated(Bundle) shows that panel later.
     */
    public void setSelectedTab(int tabIndex)
    {
        if (tabIndex >= 0 && tabIndex < 14)
        {
            selectedTab = tabIndex;
            if (getView() != null)
            {
                showPanelForTab(selectedTab);
            }
        }
    }

    /**
     * Returns null when detached, for index 0, or for an index past overlayIds; otherwise an
     * ARGB_8888 bitmap the caller owns.
     */
    Bitmap loadPatternBitmap(int patternIndex)
    {
        if (isAdded())
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inSampleSize = PatternTables.getMemoryLevel() > 1.024E07 ? 1 : 2;
            if (patternIndex > 0 && patternIndex < PatternTables.overlayIds.length)
            {
                Bitmap pattern = BitmapFactory.decodeResource(getResources(), PatternTables.overlayIds[patternIndex], opts);
                if (pattern.getConfig() != Bitmap.Config.ARGB_8888)
                {
                    Bitmap copy = pattern.copy(Bitmap.Config.ARGB_8888, false);
                    // Recycles the original only when copy produced a new object.
                    if (copy != pattern)
                    {
                        pattern.recycle();
                    }
                    pattern = copy;
                }
                int width = pattern.getWidth();
                int height = pattern.getHeight();
                // Rotate the pattern when its orientation differs from the source image
                if ((sourceHeight > sourceWidth && height < width) || (sourceHeight < sourceWidth && height > width))
                {
                    // Example: for a 3000×2000 landscape source, a 1000×1500 portrait pattern is
                    // turned into 1500×1000. A square source or pattern is never rotated.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90.0f);
                    Bitmap target = Bitmap.createBitmap(pattern, 0, 0, pattern.getWidth(), pattern.getHeight(), matrix, true);
                    if (target != pattern)
                    {
                        pattern.recycle();
                    }
                    pattern = target;
                }
                return pattern;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so patterns are released before this fragment loads any.
        if (pendingPatternRelease)
        {
            PatternTables.releasePatterns(getActivity());
        }
        progressDialog = null;
    }

    public String getLabelText(int index)
    {
        // A negative index gives "Effect"; other indices need buttons to be filled by
        // setLabelForTab first.
        return index >= 0 ? buttons[index].getText().toString() : "Effect";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Bundle args;
        // A fresh start reads the arguments; recreation reads the key onSaveInstanceState wrote.
        if (savedInstanceState == null)
        {
            if (getArguments() != null)
            {
                args = getArguments();
                this.params = args.getParcelable(getString(R.string.effect_parameter_bundle_name));
            }
        }
        else
        {
            this.params = savedInstanceState.getParcelable(getString(R.string.effect_parameter_bundle_name));
        }
        // With neither source present, default settings are used.
        if (this.params == null)
        {
            this.params = new FilterSettings();
        }

        context = getActivity();
        activity = getActivity();
        // initPaints runs before any render can reach applySepia or applyGrayscale.
        initPaints();
        // Must follow params restore, because it reads the four saved indices.
        setupRecyclerViews();
        viewSwitcher = (ViewSwitcher) getView().findViewById(R.id.viewswitcher);
        controlContainer = (ViewFlipper) getView().findViewById(R.id.control_container);
        slideInLeft = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_right);
        currentLabel = (TextView) getView().findViewById(R.id.lib_current_adjustmen_label);
        // Prepares the selected tab's panel, then switches to child 1, so the fragment opens with
        // the control panel hidden but its flipper already positioned.
        showPanelForTab(selectedTab);
        viewSwitcher.setDisplayedChild(1);
        setLabelForTab(selectedTab);
        // The loader and cache are started only if they were assigned.
        if (patternLoader != null)
        {
            patternLoader.start();
        }
        if (patternCache != null)
        {
            patternCache.start();
        }
        adjustSeekBar = (SeekBar) getView().findViewById(R.id.seek_bar_adjustment);
        adjustSeekBar.setOnSeekBarChangeListener(seekBarListener);
        lightFilterHelper = new LightFilterHelper(context);
        // From here on, tab changes reach changeListener.
        initialized = false;
    }

    public void setNavigationVisible(boolean visible)
    {
        navigationVisible = visible;
    }

    void showPanelForTab(int tabIndex)
    {
        int currentChild;
        Animation exitAnimation;
        // The listener is called only after onActivityCreated and only when one is set.
        if (!(initialized || changeListener == null))
        {
            changeListener.onEffectChanged(tabIndex);
        }

        viewSwitcher.setDisplayedChild(0);
        if (autoSetButton == null)
        {
            autoSetButton = getView().findViewById(R.id.button_auto_set_parameters);
        }
        // Only the slider tabs set it back to VISIBLE.
        autoSetButton.setVisibility(View.INVISIBLE);
        currentChild = controlContainer.getDisplayedChild();
        if (tabIndex == 0)
        {
            setLabelForTab(0);
            if (currentChild == 0)
            {
                return;
            }
            // Flipper children are ordered 0 to 4: moving to a higher child slides in from the
            // right, and moving to a lower one slides in from the left.
            controlContainer.setInAnimation(slideInLeft);
            controlContainer.setOutAnimation(slideOutRight);
            controlContainer.setDisplayedChild(0);
        }
        if (tabIndex == 1)
        {
            setLabelForTab(1);
            if (currentChild == 1)
            {
                return;
            }
            if (currentChild == 0)
            {
                controlContainer.setInAnimation(slideInRight);
                exitAnimation = slideOutLeft;
            }
            else
            {
                controlContainer.setInAnimation(slideInLeft);
                exitAnimation = slideOutRight;
            }
            controlContainer.setOutAnimation(exitAnimation);
            controlContainer.setDisplayedChild(1);
        }
        if (tabIndex == 2)
        {
            setLabelForTab(2);
            if (currentChild == 2)
            {
                return;
            }
            if (currentChild == 3 || currentChild == 4)
            {
                controlContainer.setInAnimation(slideInLeft);
                exitAnimation = slideOutRight;
            }
            else
            {
                controlContainer.setInAnimation(slideInRight);
                exitAnimation = slideOutLeft;
            }
            controlContainer.setOutAnimation(exitAnimation);
            controlContainer.setDisplayedChild(2);
        }
        if (tabIndex == 3)
        {
            setLabelForTab(3);
            if (currentChild == 3)
            {
                return;
            }
            if (currentChild == 4)
            {
                controlContainer.setInAnimation(slideInLeft);
                exitAnimation = slideOutRight;
            }
            else
            {
                controlContainer.setInAnimation(slideInRight);
                exitAnimation = slideOutLeft;
            }
            controlContainer.setOutAnimation(exitAnimation);
            controlContainer.setDisplayedChild(3);
        }
        // The nine slider tabs share child 4. What the slider edits comes from
        // params.adjustmentType, which myClickHandler sets after this call.
        if (tabIndex == 4 || tabIndex == 6 || tabIndex == 7 || tabIndex == 5 || tabIndex == 8 || tabIndex == 9 || tabIndex == 10 || tabIndex == 11 || tabIndex == 12)
        {
            setLabelForTab(tabIndex);
            autoSetButton.setVisibility(View.VISIBLE);
            if (currentChild != 4)
            {
                controlContainer.setInAnimation(slideInRight);
                controlContainer.setOutAnimation(slideOutLeft);
                controlContainer.setDisplayedChild(4);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved under the same string key that onActivityCreated reads back.
        outState.putParcelable(getString(R.string.effect_parameter_bundle_name), params);
        super.onSaveInstanceState(outState);
    }

    public void myClickHandler(int id)
    {
        // Each id except cancel snapshots params first, so cancel reverts to the state at the last
        // press, including an undo of reset.
        if (id != R.id.button_lib_cancel)
        {
            defaultParams.copyFrom(params);
        }

        if (id == R.id.button_fx)
        {
            showPanelForTab(0);
        }
        else if (id == R.id.button_frame)
        {
            showPanelForTab(1);
        }
        else if (id == R.id.button_light)
        {
            showPanelForTab(2);
        }
        else if (id == R.id.button_texture)
        {
            showPanelForTab(3);
        }
        else if (id == R.id.button_filter_reset)
        {
            resetToDefault();
        }
        else if (id == R.id.button_brightness)
        {
            showPanelForTab(4);
            // Slider types run brightness 0, contrast 1, temperature 2, saturation 3, tint 4,
            // sharpen 5, blur 6, highlights 7, shadows 8. These differ from the tab numbers, for
            // example contrast is tab 6 but type 1.
            params.adjustmentType = 0;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_contrast)
        {
            showPanelForTab(6);
            params.adjustmentType = 1;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_temperature)
        {
            showPanelForTab(5);
            params.adjustmentType = 2;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_saturation)
        {
            showPanelForTab(7);
            params.adjustmentType = 3;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_tint)
        {
            showPanelForTab(8);
            params.adjustmentType = 4;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_sharpen)
        {
            showPanelForTab(9);
            params.adjustmentType = 5;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_blur)
        {
            showPanelForTab(10);
            params.adjustmentType = 6;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_highlights)
        {
            showPanelForTab(11);
            params.adjustmentType = 7;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_shadows)
        {
            showPanelForTab(12);
            params.adjustmentType = 8;
            syncSeekBarProgress();
        }
        else if (id == R.id.button_tilt_shift)
        {
            // Shows the tilt-shift container and leaves the label unchanged.
            controlContainer.setDisplayedChild(5);
            setLabelForTab(-1);
            FragmentManager fManager = getChildFragmentManager();
            // An existing child found by tag is reused and shown again rather than rebuilt.
            tiltFragment = (TiltShiftFragment) fManager.findFragmentByTag("my_tilt_fragment");
            if (tiltFragment == null)
            {
                tiltFragment = new TiltShiftFragment();
                // The tilt-shift child starts from the unfiltered source, reset and given the
                // light radius-2 blur, paired with the strongly blurred copy.
                if (previewBitmap == null)
                {
                    previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                else
                {
                    new Canvas(previewBitmap).drawBitmap(sourceBitmap, 0.0f, 0.0f, new Paint());
                }

                prepareBlurredBitmap(getActivity());
                applyBlurDefault(previewBitmap);
                tiltFragment.setBitmaps(previewBitmap, blurredBitmap);
                tiltFragment.setEffectModel(params.effect);
                // Both callbacks report done and re-render; only onApply stores the new model in
                // params.effect.
                tiltFragment.setTiltShiftListener(new TiltShiftFragment.TiltShiftListener()
                {
                    @Override
                    public void onCancel()
                    {
                        if (doneListener != null)
                        {
                            doneListener.onEffectDone(true);
                        }

                        removeTiltFragment();
                        startRender();
                    }

                    @Override
                    public void onApply(EffectModel effectModel)
                    {
                        if (doneListener != null)
                        {
                            doneListener.onEffectDone(true);
                        }

                        params.effect = effectModel;
                        FragmentTransaction transaction = fManager.beginTransaction();
                        transaction.remove(tiltFragment);
                        transaction.commit();
                        startRender();
                    }
                });
                FragmentTransaction transaction = fManager.beginTransaction();
                transaction.add(R.id.lyrebird_lib_tilt_fragment_container, tiltFragment, "my_tilt_fragment");
                transaction.commit();
                return;
            }

            // The reused child gets any bitmap it is missing before it is shown.
            if (blurredBitmap == null)
            {
                prepareBlurredBitmap(getActivity());
            }

            if (tiltFragment.previewBitmap == null)
            {
                tiltFragment.previewBitmap = previewBitmap;
            }

            if (tiltFragment.blurredBitmap == null)
            {
                tiltFragment.blurredBitmap = blurredBitmap;
            }

            getChildFragmentManager().beginTransaction().show(tiltFragment).commit();
        }
        else if (id == R.id.button_auto_set_parameters)
        {
            autoSetParameters();
        }
        else if (id != R.id.button_lib_cancel)
        {
            // Unknown ids return here, after the snapshot was already taken.
            if (id != R.id.button_lib_ok)
            {
                return;
            }
            // The OK path keeps the edits, because the snapshot above already matches params.
            viewSwitcher.setDisplayedChild(1);
        }
        else
        {
            // The cancel path reverts params to the snapshot and re-renders if anything changed.
            commitChangesIfModified();
            viewSwitcher.setDisplayedChild(1);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Dismissing here keeps a render dialog from staying up over a paused screen.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    public interface ResultCallback
    {
        /**
         * Receives previewBitmap after each render while attached; the object is redrawn by the
         * next render.
         */
        void onResult(Bitmap bitmap);
    }

    /**
     * The four select listeners each store one index without rendering; the matching click
     * listener renders.
     */
    class FilterSelectListener implements ItemSelectListener
    {
        @Override
        public void onItemSelected(int value)
        {
            params.blur = value;
        }
    }

    class FilterClickListener implements ItemClickListener
    {
        @Override
        public void onItemClicked(int value)
        {
            // Saves all four list positions into params and renders.
            saveAdapterSelections();
        }
    }

    class OverlaySelectListener implements ItemSelectListener
    {
        @Override
        public void onItemSelected(int value)
        {
            params.fade = value;
        }
    }

    class OverlayClickListener implements ItemClickListener
    {
        @Override
        public void onItemClicked(int value)
        {
            saveAdapterSelections();
        }
    }

    class TextureSelectListener implements ItemSelectListener
    {
        @Override
        public void onItemSelected(int value)
        {
            params.vignette = value;
        }
    }

    class TextureClickListener implements ItemClickListener
    {
        @Override
        public void onItemClicked(int value)
        {
            saveAdapterSelections();
        }
    }

    class BorderSelectListener implements ItemSelectListener
    {
        @Override
        public void onItemSelected(int value)
        {
            params.grain = value;
        }
    }

    class BorderClickListener implements ItemClickListener
    {
        @Override
        public void onItemClicked(int value)
        {
            saveAdapterSelections();
        }
    }

    class AdjustSeekListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The cast below requires the layout's seek bar to be a CustomSeekBarHint. Calls made
            // by syncSeekBarProgress also arrive here.
            if (seekbarHint == null)
            {
                seekbarHint = (TextView) getView().findViewById(R.id.seekbar_hint);
            }

            if (hintLayoutParams == null)
            {
                hintLayoutParams = (LinearLayout.LayoutParams) seekbarHint.getLayoutParams();
            }

            // Keep the hint label centered above the seek bar thumb
            Rect bounds = ((CustomSeekBarHint) seekBar).getSeekBarThumb().getBounds();
            seekbarHint.setText(String.valueOf(progress));
            seekbarHint.getPaint().getTextBounds(seekbarHint.getText().toString(), 0, seekbarHint.getText().length(), textBounds);
            hintLayoutParams.setMargins(bounds.centerX() - (textBounds.width() / 2), 0, 0, 0);
            seekbarHint.setLayoutParams(hintLayoutParams);
            // Only params changes here; rendering waits until the touch ends.
            if (params.adjustmentType == 0)
            {
                params.setTemperature(progress);
            }
            else if (params.adjustmentType == 1)
            {
                params.setTint(progress);
            }
            else if (params.adjustmentType == 2)
            {
                params.setHighlight(progress);
            }
            else if (params.adjustmentType == 3)
            {
                params.setScale(progress);
            }
            else if (params.adjustmentType == 4)
            {
                params.setShift(progress);
            }
            else if (params.adjustmentType == 5)
            {
                params.setStrength(progress);
            }
            else if (params.adjustmentType == 6)
            {
                params.setOpacity(progress);
            }
            else if (params.adjustmentType == 7)
            {
                params.setBrightness(progress);
            }
            else if (params.adjustmentType == 8)
            {
                params.setContrast(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            if (seekbarHint == null)
            {
                seekbarHint = (TextView) getView().findViewById(R.id.seekbar_hint);
            }
            seekbarHint.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (seekbarHint == null)
            {
                seekbarHint = (TextView) getView().findViewById(R.id.seekbar_hint);
            }
            seekbarHint.setVisibility(View.INVISIBLE);
            // One render per drag, when the finger lifts.
            refreshPreview();
        }
    }

    /**
     * A new task is built for every render, so the scaled-layer cache lives only as long as one
     * task.
     */
    class RenderTask extends BackgroundTask<Void, Void, Void>
    {
        Bitmap scaledBitmap;
        int lastIndex;
        Matrix scaleMatrix;
        Paint drawPaint;

        RenderTask()
        {
            lastIndex = -1;
            scaleMatrix = new Matrix();
            drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }

        public Bitmap getScaledPreview(int index)
        {
            Bitmap bmp;
            // A repeated index on the same task returns the layer already sharpened for it.
            if (lastIndex == index && scaledBitmap != null)
            {
                return scaledBitmap;
            }
            int width;
            if (scaledBitmap == null)
            {
                // The size is rounded to even. For example, width 1003 gives 401.2, then 401, then
                // 402, so scaling by 2.5 later covers at least the source width (1005 ≥ 1003).
                width = Math.round(sourceBitmap.getWidth() * 0.4f);
                int height = Math.round(sourceBitmap.getHeight() * 0.4f);
                if (width % 2 == 1)
                {
                    width++;
                }
                if (height % 2 == 1)
                {
                    height++;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
                {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inDither = true;
                    o.inScaled = false;
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    o.inPurgeable = true;
                    // Below HONEYCOMB_MR1 the scaling goes through BlurProcessor.scaleBitmap.
                    bmp = BlurProcessor.scaleBitmap(sourceBitmap, width, height, false);
                }
                else
                {
                    bmp = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
                }
                scaledBitmap = bmp;
            }
            else
            {
                // Reuse overwrites the previous layer with the source at 0.4 scale before it is
                // sharpened again.
                Canvas canvas = new Canvas(scaledBitmap);
                scaleMatrix.reset();
                scaleMatrix.postScale(0.4f, 0.4f);
                canvas.drawBitmap(sourceBitmap, scaleMatrix, drawPaint);
            }

            // Sharpened in place; lastIndex records which strength the cached layer holds.
            applyLayer(scaledBitmap, index);
            lastIndex = index;
            return scaledBitmap;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (EffectFragment.this.isAdded())
            {
                // The preview is reset from the source on each render, so filters never pile up
                // across renders.
                if (previewBitmap == null)
                {
                    previewBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                }
                else
                {
                    new Canvas(previewBitmap).drawBitmap(sourceBitmap, 0.0f, 0.0f, new Paint());
                }

                Canvas canvas = new Canvas(previewBitmap);
                canvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, new Paint());
                // Strength 0 skips the sharpened layer entirely.
                if (EffectFragment.this.params.strength > 0)
                {
                    // The layer is rendered at 40% size, so scale it back up by 2.5
                    Bitmap layer = getScaledPreview(EffectFragment.this.params.strength);
                    canvas = new Canvas(previewBitmap);
                    scaleMatrix.reset();
                    scaleMatrix.postScale(2.5f, 2.5f);
                    canvas.drawBitmap(layer, scaleMatrix, drawPaint);
                }

                // The blur is built here, off the main thread, only when a tilt effect is active.
                if (EffectFragment.this.params.effect != null && EffectFragment.this.params.effect.type != EffectType.NONE && blurredBitmap == null)
                {
                    prepareBlurredBitmap(EffectFragment.this.getActivity());
                }

                if (!(EffectFragment.this.params.effect == null || blurredBitmap == null || EffectFragment.this.params.effect.type == EffectType.NONE))
                {
                    // Draws the tilt effect onto the preview, then gives it the light radius-2
                    // blur.
                    TiltRenderer.render(canvas, blurredBitmap, previewBitmap.getWidth(), previewBitmap.getHeight(), EffectFragment.this.params.effect);
                    applyBlurDefault(previewBitmap);
                }

                // Checked again after the heavy steps, since the fragment may have been detached
                // meanwhile.
                if (EffectFragment.this.isAdded())
                {
                    applyFilterChain(previewBitmap);
                    return null;
                }
                // If the second isAdded() check fails, the task cancels itself without filtering.
                cancel(true);
            }

            // Cleared here only on the early-exit paths; the normal path clears it in
            // onPostExecute.
            rendering = false;
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Any exception from creating or showing the dialog is swallowed, so the render still
            // proceeds.
            rendering = true;
            try
            {
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialog(context);
                }
                progressDialog.show();
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Runs in this order: base filter, colour adjustments, box blur, pattern overlay, texture,
         * then border; each later step draws over the earlier ones.
         */
        void applyFilterChain(Bitmap target)
        {
            // Filter indices above 33 are light filters
            if (params.blur <= 33)
            {
                // Indices 0–33 go through applyEffectById, where 0 means no effect.
                applyEffectById(params.blur, target);
            }
            else
            {
                if (lightFilterHelper == null)
                {
                    lightFilterHelper = new LightFilterHelper(context);
                }
                // Example: blur 36 selects light filter 2.
                lightFilterHelper.applyFilter(target, params.blur - 34);
            }

            // Skipped when all seven settings are at their neutral values.
            if (!(params.tint == 0 && params.temperature == 0 && params.getNegatedHighlight() == 0 && params.getScale() == 1.0f && params.getShift() == 0 && params.brightness == 0.0f && params.contrast == 0.0f))
            {
                applyColorAdjustments(target);
            }

            if (params.opacity > 0.0f)
            {
                System.nanoTime();
                // Opacity is a fraction of 18, so 1.0 gives radius 18.
                applyBlur(target, 18, params.opacity);
            }

            // Pattern by fade index; 0 gives null and draws nothing.
            Bitmap overlay = loadPatternBitmap(params.fade);
            if (overlay != null && !overlay.isRecycled())
            {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 || resolveBlendMode(overlayAdapter.getSelectedPosition()) != 0)
                {
                    blendLayers(overlay, target, resolveBlendMode(params.fade));
                }
                else
                {
                    EffectFragment.blendBitmaps(overlay, target, resolveBlendMode(params.fade));
                }
            }

            // Texture by vignette index, then border by grain unless borderCallback takes over
            // borders.
            drawLookOverlay(target, params.vignette, false);
            if (borderCallback == null)
            {
                drawPatternOverlay(target, params.grain, false);
            }

            Canvas canvas = new Canvas(target);
            if (params.blur < 2)
            {
                canvas.drawBitmap(target, 0.0f, 0.0f, new Paint());
            }
        }

        void applyColorAdjustments(Bitmap image)
        {
            // The seven values fill applyAdjustments' parameters by position, in the order tint,
            // temperature, negated highlight, scale, shift, brightness, contrast; applyFilterChain
            // checks these same seven for neutral values.
            applyAdjustments(image, params.tint, params.temperature, params.getNegatedHighlight(), params.getScale(), params.getShift(), params.brightness, params.contrast);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The dialog is dismissed inside try, so a missing or detached dialog cannot stop the
            // delivery below.
            rendering = false;
            try
            {
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
            }
            if (EffectFragment.this.isAdded())
            {
                // resultCallback must be set by now; the same previewBitmap object is passed on
                // every render.
                resultCallback.onResult(previewBitmap);
            }
        }
    }
}
