/*
 * Lets the user place a photo inside a decorative frame, then move, zoom, rotate, mirror, crop,
 * blur and filter it, add text and stickers, and export the result to external storage. The
 * activity holds the shared bitmaps (photo, effect result, frame art, black mask, backdrop) and
 * the placement matrices. FrameEditorView reads these to draw, and its gestures write imageMatrix.
 * After each change to imageMatrix, buildMatrix and applyMatrixToStickers move the text and
 * sticker children to match. onCreate must set the screen size, the first frame and navBarHeight
 * before it builds the editor view, because the view's constructor lays itself out from them.
 * Save, share and finish buttons pass an action code to StoragePermissionHelper, and saveImage
 * runs SaveImageTask with such a code.
 */
package com.norsato.android.framelibrary;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.image.blur.core.BlurHelper;
import app.image.blur.core.BlurParams;
import beauty.plus.sweet.snap.camera.R;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.norsato.android.activity.SaveActivity;
import com.norsato.android.adapter.FrameAdapter;
import com.norsato.android.ads.AdConfig;
import com.norsato.android.canvas.TextData;
import com.norsato.android.canvas.TextManager;
import com.norsato.android.canvas.TextMatrix;
import com.norsato.android.canvas.TextStyle;
import com.norsato.android.canvas.TextView2;
import com.norsato.android.common.AdsPolicy;
import com.norsato.android.task.BackgroundTask;
import com.norsato.android.crop.CropFragment;
import com.norsato.android.data.Placeholder;
import com.norsato.android.squareartlibrary.BlurProcessor;
import com.norsato.android.squareartlibrary.FilterSettings;
import com.norsato.android.squareartlibrary.FullEffectFragment;
import com.norsato.android.stickerlibrary.StickerData;
import com.norsato.android.stickerlibrary.StickerManager;
import com.norsato.android.stickerlibrary.StickerView;
import com.norsato.android.ui.ScreenUtils;
import com.norsato.android.util.AppUtils;
import com.norsato.android.util.ImagePicker;
import com.norsato.android.widget.RotationDetector;
import com.norsato.android.widget.TextStickerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import permissions.dispatcher.PermissionRequest;

/**
 * The activity's fields are shared with its inner classes: FrameEditorView reads the bitmaps and
 * matrices directly, and the listeners call back into activity methods, so a field means the same
 * thing in all of them.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) public class FrameActivity extends FragmentActivity {
    /**
     * Negative button of the save dialog; the empty handler lets the dialog close and keeps the
     * editor open.
     */
    class NoOpDialogListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
        }
    }

    /**
     * Neutral button of the save dialog: closes the editor without exporting anything.
     */
    class FinishDialogListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    }

    /**
     * Exports the edited picture, then acts on it by action code: saveAction shows a toast and
     * finishes, shareAction sends the file to one app, and finishAction opens SaveActivity. The
     * fields carry state from one hook to the next.
     */
    private class SaveImageTask extends BackgroundTask<Object, Object, Object> {
        ProgressDialog progressDialog;
        int            action = 0;
        String         savedPath = null;

        @Override protected Object doInBackground(Object... params) {
            // With no parameters, action stays 0. That matches none of saveAction, shareAction or
            // finishAction, so only the media scan runs after a successful export.
            if (params != null) {
                action = (Integer) params[0];
            }
            // exportImage returns null when writing fails, and onPostExecute checks for that
            // before taking any action.
            savedPath = editorView.exportImage();
            return null;
        }

        @Override protected void onPostExecute(Object result) {
            try {
                // Any exception from dismissing the dialog is swallowed so the result handling
                // below still runs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            } catch (Exception e) {

            }
            // Nothing was written, so nothing is reported saved, shared or opened.
            if (savedPath == null) {
                Toast.makeText(context, R.string.bp_save_image_lib_save_error_message, Toast.LENGTH_LONG).show();
                return;
            }
            // saveAction says where the file went, queues a media scan and closes the editor.
            if (action == saveAction) {
                super.onPostExecute(result);
                Toast toast = Toast.makeText(context,
                        String.format(getString(R.string.save_image_lib_image_saved_message),
                                getString(R.string.directory)), Toast.LENGTH_LONG);
                // Halving the default offsets keeps the toast near the centre of the screen.
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                FrameMediaScanner fms = new FrameMediaScanner(getApplicationContext(), new File(savedPath), null);
                finish();
            } else {
                // EXTRA_STREAM carries a file URI to the saved image and EXTRA_TEXT carries the
                // hashtag. setPackage limits the intent to one app, so startActivity throws when
                // that app is not installed, and the catch takes over.
                if (action == shareAction) {
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("image/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(savedPath)));
                        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.hashtag_twitter) + " ");
                        share.setPackage("com.instagram.android");
                        startActivity(share);
                    } catch (Exception anfe) {
                        Toast toast = Toast.makeText(context, getString(R.string.no_instagram_app),
                                Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
                                toast.getYOffset() / 2);
                        toast.show();
                        // Without Instagram the save screen offers the other share targets
                        openSaveScreen(savedPath);
                    }
                } else {
                    // finishAction hands the file to SaveActivity without closing this activity.
                    if (action == finishAction) {
                        openSaveScreen(savedPath);
                    }
                }
            }
            // Reached for every action that got a path, so the saved file is registered with the
            // media store whether it was saved, shared or handed to the save screen.
            FrameMediaScanner fms = new FrameMediaScanner(getApplicationContext(), new File(savedPath), null);
        }

        @Override protected void onPreExecute() {
            // Shows a progress dialog that onPostExecute cancels.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving image ...");
            progressDialog.show();
        }
    }

    /**
     * Reloads the frame only when another row is picked, or when force asks for the current one
     * again.
     */
    class FrameItemClickListener implements FrameAdapter.FrameSelectListener {
        @Override public void onItemSelected(int position, boolean force) {
            if (selectedFrame != position || force) selectFrame(position);
        }
    }

    /**
     * Draws the framed photo, turns touch gestures into changes of imageMatrix, and builds the
     * exported bitmap. All geometry is in screen pixels: imageMatrix places the photo, and
     * frameMatrix and frameOverlayMatrix place the frame art and the mask.
     */
    class FrameEditorView extends View {
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            /**
             * Each event's scale factor is clamped to 0.1..5 and applied about the mask centre
             * rather than the fingers, so pinching grows the photo from the middle of the frame
             * window.
             */
            @Override public boolean onScale(ScaleGestureDetector detector) {
                final float scale = detector.getScaleFactor();
                if (detector.isInProgress()) {
                    float[] center = getCenterPoints();
                    float   s = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(s, s, center[0], center[1]);
                } else {
                    float[] center = getCenterPoints();
                    float   s = Math.max(0.1f, Math.min(scale, 5.0f));
                    imageMatrix.postScale(s, s, center[0], center[1]);
                }
                // updateBounds pushes the new matrix to the text and stickers so they stay
                // attached to the photo.
                updateBounds();
                invalidate();
                return true;
            }
        }

        /**
         * Reused buffers for mapping points, so the touch and draw paths do not allocate.
         */
        float[] centerBuffer = new float[2];
        float[] pointBuffer = new float[2];
        float[] matrixValues = new float[9];

        /**
         * Export size passed to ScreenUtils.getMaxExportSize. Inside this class it shadows the
         * activity's own maxSize.
         */
        int     maxSize = 1280;
        float   touchX = 0;
        float   touchY = 0;
        float   offsetX, offsetY, viewWidth, viewHeight;

        RectF   clipRect = new RectF();
        RectF   frameRect = new RectF();
        RectF   imageRect = new RectF();
        RectF   maskRect = new RectF();
        /**
         * Set on each ACTION_DOWN from whether the touch starts inside maskRect.
         */
        boolean panBlocked = true;
        float   snapRatio = 0.05f;
        PointF  centerPoint = new PointF();
        RectF   visibleRect = new RectF();

        /**
         * Id of the pointer that drives panning, -1 while no finger is down.
         */
        private int activePointer = -1;

        private ScaleGestureDetector    scaleDetector;
        private RotationDetector        rotationDetector;
        /**
         * rotation holds the detector angle already applied in this gesture, so each event rotates
         * only by the difference. Example: with r at 0 and rotation at 0, an angle of 3 is within
         * snapThreshold 4, so snapping turns on and nothing rotates. At angle 5 no test passes,
         * and the photo turns by 0 - 5 = -5 degrees about its centre. The held case returns before
         * rotation is updated, so the photo stays put until the fingers pass the threshold, then
         * jumps by the whole difference.
         */
        private RotationDetector.RotationListener rotationListener         =
            new RotationDetector.RotationListener() {
                @Override public void onRotation(RotationDetector rotationDetector) {
                    float angle = rotationDetector.getAngle();
                    float r     = getRotation(imageMatrix);

                    // Hold the image while it sits on a right angle
                    if ((r == 0 || r == 90 || r == 180 || r == -180 || r == -90) &&
                        Math.abs(rotation - angle) < snapThreshold) {
                        snapping = true;
                        return;
                    } else if (Math.abs(r - rotation + angle) < snapThreshold
                            || Math.abs(90 - (r - rotation + angle)) < snapThreshold
                            || Math.abs(180 - (r - rotation + angle)) < snapThreshold
                            || Math.abs(-180 - (r - rotation + angle)) < snapThreshold
                            || Math.abs(-90 - (r - rotation + angle)) < snapThreshold) {
                        snapping = true;
                    } else {
                        snapping = false;
                    }
                    // Reached when the first test fails. snapping only decides whether drawContent
                    // shows the guide lines; the turn below is applied either way.
                    PointF center = getCenter();
                    imageMatrix.postRotate(rotation - angle, center.x, center.y);
                    rotation = angle;
                    invalidate();
                }
            };

        /**
         * imageWidth and imageHeight are the source bitmap size, refreshed by cropTo. scaleBase is
         * the width frames are fitted to, and contentHeight is the height left for the frame;
         * resetLayout sets both.
         */
        float   imageWidth, imageHeight;
        float   rotation   = 0;
        float   scaleBase, contentHeight;
        /**
         * Degrees within which a turn holds or shows guides; while snapping is true, drawContent
         * draws the dashed guides.
         */
        float   snapThreshold = 4f;
        boolean snapping = false;
        /**
         * Radius last passed to the blur, so setBlurLevel skips the work when the same value comes
         * again.
         */
        public int blurLevel = 0;
        /**
         * Running sum of the 90 degree turns; resetLayout sets it back to 0.
         */
        private int rotationDegrees = 0;

        /**
         * On-screen scale of the frame art. resetLayout sets it, and exportImage reuses it for
         * frames that are not wide.
         */
        private float frameScale;
        /**
         * foregroundPaint and backgroundPaint carry the two slider alphas. maskPaint draws the
         * photo with SRC_IN so it appears only where the mask has pixels.
         */
        Paint         foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint         maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint         backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Reused destinations for the guide paths after they are mapped through imageMatrix.
         */
        Path frameGuidePath = new Path();
        Path frameGuidePathH = new Path();
        /**
         * Dashed stroke for the snap guides, configured in the constructor.
         */
        Paint         guidePaint = new Paint();

        public FrameEditorView(Context context) {
            super(context);
            // updateSize and resetLayout read screenWidth, screenHeight, bottomPadding,
            // navBarHeight and the frame bitmaps, which onCreate sets before creating this view.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            scaleBase = screenWidth;
            updateSize();
            resetLayout();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            // The image size is read after resetLayout, so resetGuides runs again at the end, once
            // the size is known.
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            rotationDetector = new RotationDetector(rotationListener);
            visibleRect.set(0, 0, imageWidth, imageHeight);

            // The dash length scales with the screen. On a 1080 pixel wide screen w is 27, giving
            // 27 pixel dashes and gaps and a 4.5 pixel stroke. A zero width falls back to 5.
            float w = screenWidth / 40f;
            if (w <= 0) w = 5f;
            guidePaint.setStrokeWidth(w / 6f <= 0 ? 5f : w / 6f);
            guidePaint.setPathEffect(new DashPathEffect(new float[] { w, w }, 0));
            guidePaint.setStyle(Paint.Style.STROKE);
            resetGuides();
        }

        /**
         * Shared by onDraw and exportImage, so whatever it draws appears both on screen and in the
         * saved file. With a frame, the photo is masked and the frame art is laid on top; with no
         * frame, only the photo is drawn.
         */
        private void drawContent(Canvas canvas) {
            if (selectedFrame != 0) {
                // The layer covers the whole screen so the mask composite is not cut off;
                // restoreToCount merges it back onto the canvas.
                clipRect.set(0, 0, screenWidth, screenHeight);
                if ((frameBackground != null) && !frameBackground.isRecycled()) {
                    // The photo is drawn through the frame's mask with SRC_IN
                    int clip = canvas.saveLayer(clipRect, null, Canvas.MATRIX_SAVE_FLAG
                            | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                            | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                    // The mask is opaque black (from makeBlackCopy), so backgroundPaint's alpha
                    // sets how strongly the photo shows through it. At alpha 0 the photo
                    // disappears inside the frame.
                    canvas.drawBitmap(frameBackground, frameOverlayMatrix, backgroundPaint);
                    if ((sourceBitmap != null) && !sourceBitmap.isRecycled()) {
                        // While effectMode is at its initial BLENDER, the filtered or blurred
                        // effect bitmap replaces the photo whenever it exists and is not recycled.
                        canvas.drawBitmap(effectBitmap != null && !effectBitmap.isRecycled()
                                && (effectMode == GALLERY || effectMode == BLENDER) ? effectBitmap
                                : sourceBitmap, imageMatrix, maskPaint);
                    }
                    canvas.restoreToCount(clip);
                }
                if ((frameForeground != null) && !frameForeground.isRecycled()) {
                    // foregroundPaint carries the foreground slider's alpha. In the no-frame branch the
                    // same paint draws the photo, so that slider fades the photo there.
                    canvas.drawBitmap(frameForeground, frameMatrix, foregroundPaint);
                }
            } else {
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    canvas.drawBitmap(effectBitmap != null && !effectBitmap.isRecycled()
                            && (effectMode == GALLERY || effectMode == BLENDER) ? effectBitmap
                            : sourceBitmap, imageMatrix, foregroundPaint);
                }
            }

            // Guides are defined in image coordinates, so mapping them through imageMatrix makes
            // them follow the photo's pan, zoom and turn.
            if (snapping) {
                guidePathV.transform(imageMatrix, frameGuidePath);
                guidePathH.transform(imageMatrix, frameGuidePathH);
                canvas.drawPath(frameGuidePath, guidePaint);
                canvas.drawPath(frameGuidePathH, guidePaint);
            }
        }

        /**
         * Centre lines of the photo in its own pixel coordinates, rebuilt whenever the image size
         * changes.
         */
        Path guidePathV = new Path();
        Path guidePathH = new Path();

        private void resetGuides() {
            guidePathV.reset();
            guidePathH.reset();
            // Each line passes through the image centre and extends a fifth of the image beyond
            // both edges. For a 1000x500 image the vertical line runs from (500, -100) to (500,
            // 600).
            guidePathV.moveTo(imageWidth / 2, -imageHeight / 5);
            guidePathV.lineTo(imageWidth / 2, imageHeight * 6 / 5);
            guidePathH.moveTo(-imageWidth / 5, imageHeight / 2);
            guidePathH.lineTo(imageWidth * 6 / 5, imageHeight / 2);
        }

        /**
         * frameRect becomes the photo's on-screen bounds and imageRect its own size. The sticker
         * call keeps decorations tied to the photo after a pan or zoom.
         */
        private void updateBounds() {
            frameRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            imageMatrix.mapRect(frameRect);
            imageRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            applyMatrixToStickers(buildMatrix());
        }

        /**
         * Renders the current view into an offscreen bitmap at export resolution, writes it under
         * the external storage directory, and returns the path or null. The canvas is shifted by
         * the view offset and scaled by s, so screen coordinates map into the bitmap.
         */
        private String exportImage() {
            int targetMaxSize = ScreenUtils.getMaxExportSize(context, maxSize);
            Bitmap exportBitmap;
            String fullPath = null;
            float offsetX, offsetY, w, h, s, r;
            boolean isTransparentExport = false;
            // No frame: the output covers the photo's fitted on-screen rectangle. Example: a
            // 2000x1000 photo in a 1080x1600 view gives r = min(0.54, 1.6) = 0.54, a 1080x540 area
            // at offsetX 0 and offsetY topPadding + 530. If the export size is 1280, s is about
            // 1.185 and the bitmap is 1280x640.
            if (selectedFrame == 0) {
                w = sourceBitmap.getWidth();
                h = sourceBitmap.getHeight();
                r = Math.min(viewWidth / w, viewHeight / h);
                offsetX = (viewWidth - w * r) / 2;
                offsetY = topPadding + (viewHeight - h * r) / 2;
                w = (int) (w * r);
                h = (int) (h * r);
                // s scales the longer side to targetMaxSize; the fallbacks keep a positive size if
                // the product truncates to zero.
                s = targetMaxSize / (float) Math.max(h, w);
                int width = (int) (w * s);
                int height = (int) (h * s);
                if (width <= 0) width = (int) w;
                if (height <= 0) height = (int) h;
                exportBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } else {
                // Frame: the output covers the frame art where resetLayout placed it. Wide frames
                // use the fit of the frame into the view, and other frames use frameScale.
                offsetX = this.offsetX;
                offsetY = this.offsetY;
                w = frameForeground.getWidth();
                h = frameForeground.getHeight();
                if (isWideFrame()) {
                    r = Math.min(viewWidth / w, viewHeight / h);
                } else {
                    r = frameScale;
                }
                w = (int) (w * r);
                h = (int) (h * r);
                s = targetMaxSize / (float) Math.max(h, w);
                int width = (int) (w * s);
                int height = (int) (h * s);
                if (width <= 0) width = (int) w;
                if (height <= 0) height = (int) h;
                exportBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(exportBitmap);
            Matrix matrix = new Matrix();
            matrix.reset();
            // The shift is applied first, so the exported region's top-left lands at the bitmap
            // origin and only then is enlarged. In the other order, s would also scale the offset.
            matrix.postTranslate(-offsetX, -offsetY);
            matrix.postScale(s, s);
            canvas.setMatrix(matrix);
            drawContent(canvas);

            // Decorations are separate views that drawContent does not draw, so each is drawn here
            // with its own matrix plus the same shift and scale.
            for (int idx = 0; idx < textAndStickerViewContainer.getChildCount(); idx++) {
                Matrix newMatrix = new Matrix();
                View   v = textAndStickerViewContainer.getChildAt(idx);
                if (v instanceof StickerView) {
                    StickerView stickerView = (StickerView) v;
                    StickerData data = stickerView.getStickerData();
                    newMatrix.set(data.getMatrix());
                    newMatrix.postTranslate(-offsetX, -offsetY);
                    newMatrix.postScale(s, s);
                    canvas.setMatrix(newMatrix);
                    if (stickerView.bitmap != null && !stickerView.bitmap.isRecycled()) {
                        // Stickers draw at their data offset within their own matrix.
                        canvas.drawBitmap(stickerView.bitmap, data.left, data.top, stickerView.paint);
                    }
                } else if (v instanceof TextView2) {
                    TextView2  textView = (TextView2) v;
                    TextStyle textData = textView.getTextData();

                    // Text that keeps its default matrix stays at identity here, so only the
                    // export shift and scale apply.
                    if (!textData.usesDefaultMatrix()) {
                        newMatrix.set(textData.getMatrix());
                    }
                    newMatrix.postTranslate(-offsetX, -offsetY);
                    newMatrix.postScale(s, s);
                    canvas.setMatrix(newMatrix);
                    TextManager.drawText(canvas, textData, screenWidth);
                }
            }

            // Any slider below full opacity can leave see-through pixels, so such exports are PNG
            // to keep alpha; all others are JPEG at quality 90.
            if (editorView.foregroundPaint.getAlpha() < 255 || editorView.backgroundPaint.getAlpha() < 255) {
                isTransparentExport = true;
            }

            // The file name is the current time in milliseconds, in the folder from
            // R.string.directory, with the extension chosen above.
            fullPath = Environment.getExternalStorageDirectory().toString()
                    + getString(R.string.directory) + String.valueOf(System.currentTimeMillis())
                    + (isTransparentExport ? ".png" : ".jpg");

            // Creates the folder on first use; mkdirs just returns false if it already exists.
            new File(fullPath).getParentFile().mkdirs();
            OutputStream fOut = null;
            boolean written = false;
            try {
                fOut = new FileOutputStream(fullPath);
                if (isTransparentExport) written = exportBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                else written = exportBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                // A path that cannot be opened leaves written false, so the caller gets null.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                written = false;
            } finally {
                // Closing again after a successful close does nothing.
                if (fOut != null) try { fOut.close(); } catch (IOException e) { }
            }
            // The export bitmap is full resolution, so it is freed as soon as it has been written.
            exportBitmap.recycle();
            // A file that could not be written gives no path.
            return written ? fullPath : null;
        }

        /**
         * Reads the angle from atan2 of the skew-x and scale-x entries, from -180 to 180, rounded
         * to whole degrees so the rotation listener can compare it exactly with 0, 90, 180 and
         * their negatives.
         */
        float getRotation(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            float r =
                (float) Math.round(Math.atan2(values[Matrix.MSKEW_X],
                    values[Matrix.MSCALE_X]) * (180 / Math.PI));
            return r;
        }

        /**
         * Maps the photo's centre through imageMatrix into screen coordinates. The returned PointF
         * is a shared field, so read it before the next call.
         */
        PointF getCenter() {
            if (centerPoint == null) centerPoint = new PointF();
            if (pointBuffer == null) pointBuffer = new float[2];
            pointBuffer[0] = imageWidth / 2;
            pointBuffer[1] = imageHeight / 2;
            imageMatrix.mapPoints(pointBuffer);
            centerPoint.set(pointBuffer[0], pointBuffer[1]);
            return centerPoint;
        }

        /**
         * Blurs the whole photo into effectBitmap. Negative levels count as 0, and repeating the
         * current level does nothing. From the blur slider, progress 60 arrives here as 15.
         */
        public void setBlurLevel(int blurLevel) {
            if (blurLevel < 0) blurLevel = 0;
            if (this.blurLevel == blurLevel) return;
            BlurParams blurParams = new BlurParams();
            blurParams.width = sourceBitmap.getWidth();
            blurParams.height = sourceBitmap.getHeight();
            blurParams.radius = blurLevel;
            effectBitmap = BlurHelper.blur(context, sourceBitmap, blurParams);
            this.blurLevel = blurLevel;
            postInvalidate();
        }

        /**
         * The rectangle is in source pixels. Right and bottom are clamped to the image, and an
         * empty or inverted rectangle is ignored.
         */
        public void cropTo(int left, int top, int right, int bottom) {
            Bitmap bmp = sourceBitmap;
            if (right > imageWidth) right = (int) imageWidth;
            if (bottom > imageHeight) bottom = (int) imageHeight;

            if (right - left <= 0) return;
            if (bottom - top <= 0) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                sourceBitmap =
                    BlurProcessor.cropBitmap(bmp, left, top, right - left, bottom - top, false);
            } else {
                sourceBitmap =
                    Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
            }
            // The effect bitmap is cut with the same rectangle so the two stay aligned.
            if (effectBitmap != null && !effectBitmap.isRecycled()) {
                effectBitmap = Bitmap.createBitmap(effectBitmap, left, top, right - left, bottom - top);
            }
            // createBitmap can return the same object when the rectangle covers a whole immutable
            // bitmap, so the old photo is recycled only if a new bitmap was made.
            if (bmp != sourceBitmap) {
                bmp.recycle();
            }
            // The new size feeds the guides and the layout; IMAGE_ORIGINAL then re-centres the
            // cropped photo.
            imageHeight = sourceBitmap.getHeight();
            imageWidth = sourceBitmap.getWidth();
            visibleRect.set(0, 0, imageWidth, imageHeight);
            updateSize();
            resetGuides();
            transformImage(IMAGE_ORIGINAL);
        }

        /**
         * Scales by the larger ratio so the given size covers the whole view, then centres it and
         * adds the view offset. Example: 400x600 in a 1080x1600 view gives scale max(2.7, 2.67) =
         * 2.7 and dy = offsetY - 10.
         */
        void fitMatrix(Matrix m, float imageWidth, float imageHeight) {
            m.reset();
            float scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
            float dx = offsetX + (viewWidth - scale * imageWidth) / 2;
            float dy = offsetY + (viewHeight - scale * imageHeight) / 2;
            m.postScale(scale, scale);
            m.postTranslate(dx, dy);
        }

        /**
         * Keeps a copy of the filter settings on the activity, so the next showAdjustFragment
         * opens with them.
         */
        void setSquareArtState(FilterSettings squareArtState) {
            FrameActivity.this.squareArtState = new FilterSettings(squareArtState);
        }

        /**
         * The view area is the full screen width by the screen height minus bottomPadding.
         */
        void updateSize() {
            viewWidth = screenWidth;
            viewHeight = screenHeight - bottomPadding;
            resetGuides();
        }

        /**
         * Every transform is about the photo's current centre, taken before the switch. The result
         * is pushed to the decorations and redrawn.
         */
        public void transformImage(int type) {
            PointF center = getCenter();
            switch (type) {
                case IMAGE_ORIGINAL:
                    resetLayout();
                    break;
                case FIT_IN:
                    // FIT_IN fits using the mask's size rather than the photo's.
                    fitMatrix(imageMatrix, frameBackground.getWidth(), frameBackground.getHeight());
                    break;
                case ROTATE_RIGHT:
                    rotationDegrees += 90;
                    imageMatrix.postRotate(90f, center.x, center.y);
                    break;
                case ROTATE_LEFT:
                    rotationDegrees -= 90;
                    imageMatrix.postRotate(-90f, center.x, center.y);
                    break;
                case MIRROR_HORIZONTAL:
                    imageMatrix.postScale(-1, 1, center.x, center.y);
                    break;
                case MIRROR_VERTICAL:
                    imageMatrix.postScale(1, -1, center.x, center.y);
                    break;
                default:
                    break;
            }
            applyMatrixToStickers(buildMatrix());
            postInvalidate();
        }

        // True when the frame scaled to the view width fits in the available height
        public boolean isWideFrame() {
            // Example: at scaleBase 1080, an 800x1200 frame scales by 1.35 to 1620 high. With
            // contentHeight 1500 it is not wide, so resetLayout fits it to the height instead.
            float s = scaleBase / frameForeground.getWidth();
            if (contentHeight >= frameForeground.getHeight() * s) {
                return true;
            }
            return false;
        }

        /**
         * Rebuilds every placement matrix for the current frame and photo, and does nothing until
         * the mask, photo and backdrop bitmaps all exist. Runs on construction, frame change,
         * crop, reset and image replacement.
         */
        public void resetLayout() {
            if (frameBackground == null) return;
            if (sourceBitmap == null) return;
            if (frameBitmap == null) return;
            updateSize();
            rotationDegrees = 0;
            scaleBase = screenWidth;
            float   maskWidth, maskHeight, photoWidth, photoHeight, photoScale;
            // footerHeight stays 0 until the footer's first layout, so the header height stands in
            // for it until then.
            float   footerSpace = footerHeight == 0
                    ? getResources().getDimension(R.dimen.header_height) : footerHeight;
            maskWidth = frameBackground.getWidth();
            maskHeight = frameBackground.getHeight();
            photoWidth = sourceBitmap.getWidth();
            photoHeight = sourceBitmap.getHeight();
            // This is the scale at which the photo covers the mask. A 400x600 mask and a 1000x1000
            // photo give photoScale = max(0.4, 0.6) = 0.6, so the photo becomes 600x600.
            photoScale = Math.max(maskWidth / photoWidth, maskHeight / photoHeight);
            // Height left for the frame after the padding, the banner height, the header and the
            // footer are taken off.
            contentHeight = screenHeight
                    - getResources().getDimension(R.dimen.frame_editor_padding_bitmap) - navBarHeight
                    - getResources().getDimension(R.dimen.header_height) - footerSpace;
            // frameScale is the on-screen scale of the frame art. Wide frames fill the screen
            // width; others fill contentHeight and are centred horizontally.
            if (isWideFrame()) {
                frameScale = scaleBase / frameForeground.getWidth();
                offsetX = (int) ((screenWidth - viewWidth) / 2);
            } else {
                // Example: contentHeight 1500 and an 800x1200 frame give frameScale 1.25, and on a
                // 1080 wide screen offsetX = 540 - 500 = 40.
                frameScale = contentHeight / frameForeground.getHeight();
                offsetX = screenWidth / 2f - frameScale * frameForeground.getWidth() / 2;
            }
            // Centres the frame vertically on the screen height plus the banner height.
            offsetY = (screenHeight + navBarHeight) / 2 - frameScale * frameForeground.getHeight() / 2;

            // No frame: the photo is fitted inside the view, centred, and moved down by
            // topPadding.
            if (selectedFrame == 0) {
                photoScale = Math.min(viewWidth / photoWidth, viewHeight / photoHeight);
                if (imageMatrix == null) imageMatrix = new Matrix();
                imageMatrix.reset();
                imageMatrix.postScale(photoScale, photoScale);
                imageMatrix.postTranslate((viewWidth - photoWidth * photoScale) / 2, (viewHeight - photoHeight * photoScale) / 2
                        + topPadding);
            } else {
                // With a frame, the photo first gets the cover scale; the frame scale and mask
                // position are added below.
                if (imageMatrix == null) imageMatrix = new Matrix();
                imageMatrix.reset();
                imageMatrix.postScale(photoScale, photoScale);
            }
            // These offsets centre the covering photo on the mask. With the numbers above,
            // coverOffsetX = -(600 - 400) / 2 = -100 and coverOffsetY = 0.
            coverOffsetX = -((photoWidth * photoScale) - maskWidth) / 2;
            coverOffsetY = -((photoHeight * photoScale) - maskHeight) / 2;
            frameMatrix = new Matrix();
            frameMatrix.reset();
            frameMatrix.postScale(frameScale, frameScale);
            frameMatrix.postTranslate(offsetX, offsetY);
            // scaleMatrix stretches the backdrop to the scaleBase width and places it at the frame
            // offset.
            float s = scaleBase / frameBitmap.getWidth();
            scaleMatrix = new Matrix();
            scaleMatrix.reset();
            scaleMatrix.postScale(s, s);
            scaleMatrix.postTranslate(offsetX, offsetY);
            frameOverlayMatrix = new Matrix();
            frameOverlayMatrix.reset();
            frameOverlayMatrix.postScale(frameScale, frameScale);
            if (selectedFrame != 0) {
                imageMatrix.postScale(frameScale, frameScale);
            }
            // The mask's on-screen corner is the frame offset plus the frame item's x and y,
            // scaled. Example: offset (40, 100), frameScale 1.25 and item (50, 80) give (102.5,
            // 200). The 600 wide covering photo from above becomes 750 wide and starts at 102.5 -
            // 125 = -22.5, centred on the 500 wide mask at 352.5.
            float maskLeft = offsetX + frameScale * frameItems.get(selectedFrame).x;
            float maskTop = offsetY + frameScale * frameItems.get(selectedFrame).y;
            frameOverlayMatrix.postTranslate(maskLeft, maskTop);
            if (selectedFrame != 0) {
                imageMatrix.postTranslate(maskLeft + coverOffsetX * frameScale, maskTop + coverOffsetY * frameScale);
            }
            // maskRect is the mask's on-screen rectangle. onTouchEvent uses it to decide
            // whether a touch pans the photo.
            maskRect.set(0, 0, frameBackground.getWidth(), frameBackground.getHeight());
            frameOverlayMatrix.mapRect(maskRect);
            applyMatrixToStickers(buildMatrix());
            imageMatrix.getValues(matrixValues);
        }

        private float coverOffsetX, coverOffsetY;

        /**
         * Returns the mask centre in screen coordinates, in a shared buffer; it is the pivot for
         * pinch zoom.
         */
        float[] getCenterPoints() {
            centerBuffer[0] = ((float) frameBackground.getWidth()) / 2;
            centerBuffer[1] = ((float) frameBackground.getHeight()) / 2;
            frameOverlayMatrix.mapPoints(centerBuffer);
            return centerBuffer;
        }

        @Override public void onDraw(Canvas canvas) {
            // On screen the backdrop (the photo, or the blurred picture chosen through Replace)
            // shows behind the frame where the sliders fade it; exports leave it out.
            if (selectedFrame != 0 && frameBitmap != null && !frameBitmap.isRecycled() && scaleMatrix != null) {
                canvas.drawBitmap(frameBitmap, scaleMatrix, null);
            }
            drawContent(canvas);
        }

        /**
         * Both detectors see each event first. With no frame the method returns false, and
         * returning false on ACTION_DOWN means the view gets no further events of that gesture, so
         * no gesture moves the photo.
         */
        @Override public boolean onTouchEvent(MotionEvent ev) {
            scaleDetector.onTouchEvent(ev);
            rotationDetector.onTouchEvent(ev);
            final int action = ev.getAction();
            if (selectedFrame == 0) return false;
            switch (action & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    touchX = x;
                    touchY = y;
                    activePointer = ev.getPointerId(0);
                    // Panning is allowed only for touches that begin inside the mask rectangle. A
                    // touch starting outside sets panBlocked, and its moves are ignored.
                    if ((touchX >= maskRect.left) && (touchX <= maskRect.right)
                            && (touchY >= maskRect.top) && (touchY <= maskRect.bottom)) {
                        this.panBlocked = false;
                    } else {
                        this.panBlocked = true;
                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (this.panBlocked) return false;
                    // The index is looked up by id because pointer indices shift as fingers go
                    // down and up.
                    final int pointerIndex = ev.findPointerIndex(activePointer);
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);
                    final float dx = x - touchX;
                    final float dy = y - touchY;
                    // Pans by the movement since the last event, then makes the new point the
                    // base.
                    imageMatrix.postTranslate(dx, dy);
                    updateBounds();
                    touchX = x;
                    touchY = y;
                    invalidate();
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // The end of the gesture clears the pointer and hides the guides.
                    activePointer = -1;
                    snapping = false;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // Resetting rotation makes the next two-finger turn start from zero.
                    rotation = 0;
                    snapping = false;
                    final int pointerIndex =
                        (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(pointerIndex);
                    // Hand the drag over to the remaining pointer
                    if (pointerId == activePointer) {
                        // Example: if the finger at index 0 lifts, the one at index 1 takes over,
                        // and its position becomes the new base so the photo does not jump.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        touchX = ev.getX(newPointerIndex);
                        touchY = ev.getY(newPointerIndex);
                        activePointer = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }
            // Runs for every event handled while a frame is shown, keeping decorations matched to
            // the photo.
            applyMatrixToStickers(buildMatrix());
            postInvalidate();
            return true;
        }
    }

    /**
     * Connects to the media scanner when constructed, scans the one file once connected, and
     * disconnects when the scan completes.
     */
    final class FrameMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private String                  mimeType;
        private String                  filePath;
        private MediaScannerConnection  scannerConnection;

        public FrameMediaScanner(Context context, File file, String path) {
            filePath = file.getAbsolutePath();
            scannerConnection = new MediaScannerConnection(context, this);
            scannerConnection.connect();
        }

        @Override public void onMediaScannerConnected() {
            // mimeType is passed as the MIME type. It is never assigned here, so it stays null.
            scannerConnection.scanFile(filePath, mimeType);
        }

        @Override public void onScanCompleted(String path, Uri uri) {
            scannerConnection.disconnect();
        }
    }

    /**
     * The first item replaces the photo through requestCrop and the second the backdrop through
     * requestEdit; Cancel matches neither and only closes. initImagePicker attaches pickerCallback
     * to a fresh picker before the request starts.
     */
    class PickImageDialogListener implements DialogInterface.OnClickListener {
        @Override public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                initImagePicker();
                startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                        requestCrop);
            }

            if (which == 1) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                initImagePicker();
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestEdit);
            }
        }
    }

    /**
     * Every child added to the decoration container is cast to TextStickerView, so only such views
     * may go there. On touch-up, the decoration's data stores the current photo transform.
     */
    class ChildHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
        @Override public void onChildViewAdded(View parent, View child) {
            TextStickerView view = (TextStickerView) child;

            view.setOnDecorateViewTouchUp(new DecorateTouchUpListener());
        }

        @Override public void onChildViewRemoved(View parent, View child) {
        }

        class DecorateTouchUpListener implements TextStickerView.DecorateTouchListener {
            @Override public void onTouchUp(TextData data) {
                data.setGlobalMatrix(buildMatrix());
            }
        }
    }

    /**
     * Runs once the picker has put the chosen file in imageSource.imagePath. pendingRequest, set
     * in onActivityResult, says which bitmap to replace. Images are decoded to about 600 dp.
     */
    class ImageLoadCallback implements ImagePicker.ImagePickerCallback {
        @Override public void onImagePicked() {
            int     w;
            String  fullPath;
            w = ScreenUtils.toPixels(context, TypedValue.COMPLEX_UNIT_DIP, 600f);
            fullPath = imageSource.imagePath;
            // Photo replacement: the new photo replaces sourceBitmap and drops the effect result
            // made from the old one. A failed decode changes nothing.
            if (pendingRequest == requestCrop) {
                Bitmap newBitmap = AppUtils.loadBitmap(fullPath, w);
                if (newBitmap == null) {
                    pendingRequest = -1;
                    return;
                }
                if (sourceBitmap != null) sourceBitmap.recycle();
                sourceBitmap = newBitmap;
                if (effectBitmap != null) {
                    effectBitmap.recycle();
                }
                effectBitmap = null;
                if (editorView != null) {
                    editorView.resetLayout();
                    editorView.invalidate();
                }
                pendingRequest = -1;
            }
            // The requestCrop branch clears pendingRequest, so only a backdrop request reaches
            // this.
            if (pendingRequest == requestEdit) {
                loadPickedImage(fullPath, w);
            }
            if (editorView != null) {
                editorView.resetLayout();
                editorView.invalidate();
            }
            pendingRequest = -1;
        }
    }

    protected static final String TAG = "FrameActivity";

    ImagePicker.ImagePickerCallback pickerCallback = new ImageLoadCallback();

    /**
     * Request codes for startActivityForResult: the save screen, the backdrop pick and the photo
     * pick.
     */
    private final int requestGallery = 357;
    private final int requestEdit = 221;

    private final int requestCrop = 443;
    final int imageCount = 1;

    @BindView(R.id.layout_pip_main) RelativeLayout        mainLayout;
    @BindView(R.id.pip_recyler) RecyclerView          mRecyclerView;
    @BindView(R.id.sticker_view_container) FrameLayout           textAndStickerViewContainer;
    @BindView(R.id.pip_view_flipper) ViewFlipper           viewFlipper;
    @BindView(R.id.pip_blur_text_view) TextView              blurText;

    /**
     * frameForeground is the frame art and frameBackground the black mask that shapes the photo.
     * frameBitmap is the backdrop behind the frame, sourceBitmap the photo, and effectBitmap its
     * filtered or blurred version.
     */
    Bitmap  frameForeground;
    Bitmap  frameBackground;
    Bitmap  frameBitmap;
    Bitmap  sourceBitmap;
    Bitmap  effectBitmap;

    /**
     * Operation codes for transformImage.
     */
    private static final int        IMAGE_ORIGINAL = 0;
    private static final int        FIT_IN = 1;
    private static final int        ROTATE_LEFT = 3;
    private static final int        ROTATE_RIGHT = 2;
    private static final int        MIRROR_HORIZONTAL = 4;
    private static final int        MIRROR_VERTICAL = 5;

    /**
     * Values effectMode is compared with when choosing effectBitmap over sourceBitmap.
     */
    private static final int        GALLERY = 0;
    private static final int        BLENDER = 2;

    /**
     * Tool icons indexed like toolButtons: white for the selected tool, pink for the others.
     */
    private static final int[]      whiteIconIds = new int[] {
        R.drawable.ic_frame_pic_white,
        R.drawable.square_tools,
        R.drawable.collage_border,
        R.drawable.collage_blur
    };

    private static final int[]      pinkIconIds = new int[] {
        R.drawable.ic_frame_pic_pink,
        R.drawable.square_tools_pink,
        R.drawable.collage_border_pink,
        R.drawable.collage_blur_pink
    };

    int     effectMode = BLENDER;
    /**
     * Decode size, replaced in onCreate by the intent's MAX_SIZE extra.
     */
    int     maxSize = 600;
    int     screenHeight = 0;
    int     screenWidth = 0;
    /**
     * Index into frameItems; 0 means no frame. The activity starts on index 1.
     */
    int     selectedFrame = 1;
    /**
     * Action codes passed to StoragePermissionHelper and compared in SaveImageTask.
     */
    int     saveAction = 4, shareAction = 5, finishAction = 3;
    /**
     * The footer's measured height; 0 until its first layout.
     */
    private int footerHeight;
    int     stickerContainerId = R.id.sticker_grid_fragment_container;
    int     textContainerId    = R.id.pip_text_view_fragment_container;

    TextManager                                   textManager;
    StickerManager                                stickerManager;
    FilterSettings                                squareArtState;
    Button[]                                      toolButtons;
    AdView                  adView;
    private InterstitialAd          interstitialAd;
    Context                                       context = this;
    FragmentActivity                      activityContext = this;
    FullEffectFragment                            effectFragment;
    ImagePicker                                   imageSource;
    FrameEditorView                               editorView;
    /**
     * Shared with FrameEditorView: imageMatrix places the photo, frameMatrix the frame art,
     * frameOverlayMatrix the mask, and scaleMatrix the backdrop.
     */
    Matrix  imageMatrix, scaleMatrix, frameMatrix, frameOverlayMatrix;
    /**
     * Space kept free above and below the editor, in pixels.
     */
    float topPadding, bottomPadding;
    /**
     * Smart banner height in pixels, used in the layout sums.
     */
    private float                           navBarHeight;
    private FrameAdapter                    frameAdapter;
    private CropFragment                    cropFragment;
    ArrayList<Frame>                        frameItems;

    boolean hasEdited = true;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Which pick is being handled, or -1 when none is.
     */
    private int pendingRequest = -1;
    /**
     * Index into toolButtons of the highlighted tool, or -1 when none is.
     */
    private int selectedTool = -1;

    private Animation slideOutRight;
    private Animation slideInRight;
    private Animation slideOutLeft;
    private Animation slideInLeft;

    /**
     * Coming back from the save screen shows an interstitial unless ads are off, whatever the
     * result. For picks, pendingRequest is set before handleResult because the picker's callback
     * reads it.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestGallery) {
            if (!AdsPolicy.isAdFree(context)) {
                AppUtils.showAd(null, interstitialAd, FrameActivity.this, "FRAME_ACT");
            }
        }
        if (resultCode == RESULT_OK) {
            // imageSource is created only when a pick starts, so one is made here if it is
            // missing.
            if (imageSource == null) initImagePicker();
            if (requestCode == requestCrop) {
                pendingRequest = requestCrop;
                imageSource.handleResult(data);
            }
            if (requestCode == requestEdit) {
                pendingRequest = requestEdit;
                imageSource.handleResult(data);
            }
        }
    }

    /**
     * Back closes the innermost open thing first: crop, text editor, text panel, sticker panel,
     * selected decoration, then the effect screen. Failing those, it returns to panel 4, and from
     * panel 4 it offers the save dialog.
     */
    @Override public void onBackPressed() {
        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }

        if (textManager == null) {
            textManager = new TextManager();
        }

        if (cropFragment != null && cropFragment.isVisible()) {
            cropFragment.notifyCancelled();
        } else if (textManager != null && textManager.closeTextEditor(activityContext)) {
            return;
        } else if (textManager != null && textManager.closeTextPanel(activityContext)) {
            return;
        } else if (stickerManager != null
            && stickerManager.handleBackPressed()) {
            return;
        } else if (textManager != null
            && textAndStickerViewContainer != null
            && TextManager.clearSelection(textAndStickerViewContainer)) {
            return;
        } else if (effectFragment != null && effectFragment.isVisible()) {
            // The effect fragment handles back itself first; it is hidden only if it declines.
            if (!effectFragment.onBackPressed()) {
                toggleEffectFragment(false);
            }
        } else {
            if (viewFlipper.getDisplayedChild() != 4) {
                switchPanel(4);
            } else {
                showSaveDialog();
            }
        }
    }

    /**
     * Window features are requested before setContentView. The screen size, first frame and banner
     * height are all set before FrameEditorView is created.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame_main);
        ButterKnife.bind(this);
        String  imagePath;
        Bundle  extras;

        float scale = getResources().getDisplayMetrics().density;
        // 92 dp and 140 dp converted to pixels.
        topPadding = 92 * scale;
        bottomPadding = 140 * scale;

        extras = getIntent().getExtras();
        // If the photo fails to load, the activity shows a toast and ends.
        imagePath = extras.getString("selectedImagePath");
        maxSize = extras.getInt("MAX_SIZE");
        sourceBitmap = AppUtils.loadBitmap(imagePath, maxSize);
        if (sourceBitmap == null) {
            Toast toast = Toast.makeText(context,
                    getString(R.string.bp_save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            return;
        }
        // The photo also serves as the backdrop until another one is picked.
        setResultBitmap(sourceBitmap);
        WindowManager wm = getWindowManager();
        int           w, h;
        // Uses getSize where it is available; older releases read the display size directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            w = size.x;
            h = size.y;
        } else {
            Display display = wm.getDefaultDisplay();
            w = display.getWidth();
            h = display.getHeight();
        }
        screenWidth = w; screenHeight = h;

        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        frameItems = new ArrayList<>();
        loadFrameItems();
        frameAdapter = new FrameAdapter(frameItems);
        frameAdapter.setOnFrameSelectListener(new FrameItemClickListener());
        // Loads frame 1's bitmaps now. editorView is still null, so no layout happens yet.
        selectFrame(selectedFrame);
        mRecyclerView.setAdapter(frameAdapter);

        // The incoming position is shifted by one; with none given, index 1 is selected. false is
        // passed as the force flag.
        int position = extras.getInt("selected_position", -1);
        if (position == -1) {
            frameAdapter.selectItem(1, false);
        } else {
            frameAdapter.selectItem(position + 1, false);
            layoutManager.scrollToPosition(position + 1);
        }

        // Must come before the editor is built, because resetLayout subtracts it.
        navBarHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        editorView = new FrameEditorView(this);

        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mainLayout.addView(editorView, params);
        slideInLeft = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);
        // The animations are loaded before this because switchPanel sets them on the flipper.
        switchPanel(0);

        adView = new AdView(this);
        adView.setAdUnitId(AdConfig.getBannerAdUnitId(this));
        adView.setAdSize(AdSize.SMART_BANNER);
        ((FrameLayout) findViewById(R.id.fml_frame_sp)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(AdConfig.getInterstitialAdUnitId(this));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // bringToFront moves a view to the top of its parent, so in a shared parent the later
        // calls end up on top.
        textAndStickerViewContainer.bringToFront();
        textAndStickerViewContainer.setOnHierarchyChangeListener(new ChildHierarchyListener());

        viewFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();
        final View footer = findViewById(R.id.pip_footer);

        // Reads the footer height once, after its first layout, and then removes the listener; the
        // version check chooses the removal call to use.
        footer.getViewTreeObserver().addOnGlobalLayoutListener(new
            ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        footer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    footerHeight = footer.getHeight();
                }
        });
        footer.bringToFront();
        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();
        findViewById(textContainerId).bringToFront();

        textManager = new TextManager();
        findViewById(stickerContainerId).bringToFront();
        stickerManager = new StickerManager();

        // After recreation, text and stickers are rebuilt into the container.
        if (savedInstanceState != null) {
            if (textManager != null) {
                textManager.restoreFragments(activityContext, textAndStickerViewContainer, textContainerId);
            }

            if (stickerManager != null) {
                stickerManager.restoreStickers(activityContext, textAndStickerViewContainer);
            }
        }

        ((SeekBar) findViewById(R.id.skb_pip_foreground)).setOnSeekBarChangeListener(seekBarListener);
        ((SeekBar) findViewById(R.id.skb_pip_background)).setOnSeekBarChangeListener(seekBarListener);
        ((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setOnSeekBarChangeListener(seekBarListener);

        squareArtState = new FilterSettings();
        initEffectFragment();
    }

    /**
     * Copies the w by h region starting at x, y into a new ARGB bitmap by drawing the source
     * shifted by -x, -y; pixels outside the source stay transparent.
     */
    public static Bitmap cropBitmap(Bitmap bm, int x, int y, int w, int h, boolean filter) {
        Bitmap outBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outBitmap);
        Paint tmpPaint = new Paint();
        tmpPaint.setFilterBitmap(filter);
        canvas.drawBitmap(bm, -x, -y, tmpPaint);
        return outBitmap;
    }

    private void loadPickedImage(String fullPath, int size) {
        // Decoded at half the requested size. A failed decode keeps the current backdrop.
        Bitmap bmp = AppUtils.loadBitmap(fullPath, size / 2);
        if (bmp == null) return;
        // The old backdrop is recycled unless it is the photo itself, which it is until the first
        // pick.
        if (frameBitmap != null && frameBitmap != sourceBitmap) frameBitmap.recycle();
        frameBitmap = bmp;

        Bitmap croppedBmp = null;
        // Crops the centre square: an 800x600 image gives x = 400 - 300 = 100 and a 600x600
        // result. A square image is kept as it is.
        if (frameBitmap.getWidth() > frameBitmap.getHeight()) {
            croppedBmp = cropBitmap(frameBitmap, frameBitmap.getWidth() / 2
                    - frameBitmap.getHeight() / 2, 0, frameBitmap.getHeight(),
                    frameBitmap.getHeight(), false);
        } else if (frameBitmap.getWidth() < frameBitmap.getHeight()) {
            croppedBmp = cropBitmap(frameBitmap, 0, frameBitmap.getHeight() / 2
                    - frameBitmap.getWidth() / 2, frameBitmap.getWidth(),
                    frameBitmap.getWidth(), false);
        }
        if (croppedBmp != null && frameBitmap != croppedBmp) {
            if (frameBitmap != null)
                frameBitmap.recycle();
            frameBitmap = croppedBmp;
        }
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
        }
        blurredBitmap = null;
        // The blur radius grows with width as round(9 * w / 400), so 600 gives 14 and 400 gives 9,
        // with a floor of 2.
        int blurLevel = Math.round(9 * (float) Math.sqrt((frameBitmap.getWidth() * frameBitmap.getWidth())
                / 160000.0f));
        if (blurLevel < 2) blurLevel = 2;

        if (context != null) {
            BlurParams blurParams = new BlurParams();
            blurParams.width = frameBitmap.getWidth();
            blurParams.height = frameBitmap.getHeight();
            blurParams.radius = blurLevel;
            frameBitmap = BlurHelper.blur(context, frameBitmap, blurParams);
        }
    }

    /**
     * Returns an opaque black bitmap of the same size and recycles the input, so the mask keeps
     * only the decoded image's dimensions.
     */
    private Bitmap makeBlackCopy(Bitmap bmp) {
        Bitmap copy = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cs = new Canvas(copy);
        cs.drawColor(Color.BLACK);
        bmp.recycle();
        return copy;
    }

    /**
     * Frees the large bitmaps and destroys the banner before the activity goes.
     */
    @Override public void onDestroy() {

        if (frameBitmap != null) {
            frameBitmap.recycle();
        }
        frameBitmap = null;
        if (frameBackground != null) {
            frameBackground.recycle();
        }
        frameBackground = null;
        if (frameForeground != null) {
            frameForeground.recycle();
        }
        frameForeground = null;
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        sourceBitmap = null;

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Forwards storage permission results to StoragePermissionHelper.
     */
    @Override public void onRequestPermissionsResult(int requestCode,
                String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissionHelper.onStoragePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Makes sure the managers and the container exist before text is restored into them.
     */
    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (textManager == null) {
            textManager = new TextManager();
        }

        if (stickerManager == null) {
            stickerManager = new StickerManager();
        }

        if (textAndStickerViewContainer == null) {
            textAndStickerViewContainer =
                    (FrameLayout) findViewById(R.id.sticker_view_container);
            textAndStickerViewContainer.bringToFront();
        }

        if (textManager != null) {
            textManager.restoreInstanceState(activityContext, savedInstanceState,
                    textAndStickerViewContainer, textContainerId, null);
        }
    }

    @Override protected void onPause() {
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Text state is written before super stores the bundle.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        if (textManager != null) {
            textManager.saveInstanceState(outState, textAndStickerViewContainer, null);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Reused by buildMatrix; tempMatrix is reset to identity there.
     */
    Matrix transformMatrix = new Matrix();
    Matrix tempMatrix = new Matrix();

    /**
     * Sets the backdrop bitmap.
     */
    public void setResultBitmap(Bitmap bitmap) {
        frameBitmap = bitmap;
    }

    /**
     * For each decoration with a local matrix, the new matrix is its data matrix followed by
     * transformMatrix, the photo transform last built by buildMatrix. Children with no local
     * matrix are left alone, and every child must be a TextStickerView.
     */
    void applyMatrixToStickers(Matrix globalTransform) {
        if (globalTransform == null) return;
        if (textAndStickerViewContainer == null) return;
        if (textAndStickerViewContainer.getChildCount() > 0) {
            int count = textAndStickerViewContainer.getChildCount();
            for (int idx = 0; idx < count; idx++) {
                TextStickerView v = (TextStickerView) textAndStickerViewContainer.getChildAt(idx);
                TextData data = v.getData();

                TextMatrix localMatrix = data.getLocalMatrix();
                if (localMatrix != null) {
                    v.setMatrix(localMatrix);
                    TextMatrix newMatrix = new TextMatrix(data.getMatrix());
                    newMatrix.postConcat(transformMatrix);
                    v.setMatrix(newMatrix);
                    v.postInvalidate();
                }
            }
        }
    }

    Bitmap blurredBitmap;

    /**
     * Removes the highlight from the previous tool and highlights toolId; -1 highlights nothing.
     * Indices are 0 frame, 1 layout, 2 blender and 3 blur.
     */
    private void selectTool(int toolId) {
        if (toolButtons == null) {
            toolButtons = new Button[4];
            toolButtons[0] = (Button) findViewById(R.id.button_pip);
            toolButtons[1] = (Button) findViewById(R.id.button_pip_layout);
            toolButtons[2] = (Button) findViewById(R.id.button_pip_blender);
            toolButtons[3] = (Button) findViewById(R.id.button_pip_blur);
        }
        if (selectedTool >= 0) {
            Button btn = toolButtons[selectedTool];
            btn.setBackgroundResource(R.drawable.collage_footer_button);
            btn.setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(this, pinkIconIds[selectedTool]), null, null);
            btn.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }
        if (toolId >= 0) {
            Button btn = toolButtons[toolId];
            btn.setBackgroundResource(R.color.red_main);
            btn.setCompoundDrawablesWithIntrinsicBounds(null,
                    ContextCompat.getDrawable(this, whiteIconIds[toolId]), null, null);
            btn.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        selectedTool = toolId;
    }

    /**
     * Position 0 removes the frame and keeps the current bitmaps. Other positions are clamped to
     * the last frame and load its art and mask, recycling the previous ones first. The view is
     * laid out again when it exists.
     */
    private void selectFrame(int position) {
        if (position < 0) position = 0;
        if (position == 0) {
            selectedFrame = position;
            if (editorView != null) {
                editorView.resetLayout();
                editorView.invalidate();
            }
            return;
        }
        selectedFrame = (position > frameItems.size() - 1) ? frameItems.size() - 1 : position;

        if (frameForeground != null) frameForeground.recycle();
        frameForeground = BitmapFactory.decodeResource(getResources(),
                frameItems.get(selectedFrame).frameRes);
        if (frameBackground != null) frameBackground.recycle();
        int maskRes = frameItems.get(selectedFrame).maskRes;
        frameBackground = decodeFrameBitmap(maskRes);

        if (editorView != null) {
            editorView.resetLayout();
            editorView.invalidate();
        }

        ScreenUtils.registerAction(context);
    }

    /**
     * Copies the shared frame list into frameItems, if there is one.
     */
    private void loadFrameItems() {
        if (Placeholder.frames != null) {
            for (Frame frame : Placeholder.frames)
                frameItems.add(frame);
        }
    }

    /**
     * Yes asks for storage permission with saveAction, No only closes the dialog, and the neutral
     * button leaves without saving.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getString(R.string.bp_save_image_lib_save_image_message))
                .setCancelable(true).setPositiveButton(getString(R.string.positive_dialog_button),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        StoragePermissionHelper.requestStoragePermission(FrameActivity.this, saveAction);
                    }
                }).setNegativeButton(getString(R.string.negative_dialog_button), new NoOpDialogListener())
                .setNeutralButton(getString(R.string.bp_save_image_lib_save_no), new FinishDialogListener());
        saveDialog = builder.create();
        saveDialog.show();
    }

    AlertDialog saveDialog;

    /**
     * Explains why storage access is needed before asking. The dialog cannot be dismissed without
     * a choice, so the request is always either continued or cancelled.
     */
    public void showPermissionRationale(final PermissionRequest callback) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        callback.proceed();
                    }
                }).setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                }).setTitle(R.string.permission_education_title)
                .setCancelable(false).setMessage(R.string.permission_write_storage_rationale).show();
    }

    /**
     * Opens SaveActivity for a result, passing the file and share details. Its requestGallery
     * result leads to the interstitial in onActivityResult. A null path opens nothing.
     */
    void openSaveScreen(String fullPath) {
        Intent i = new Intent(context, SaveActivity.class);
        if (fullPath != null) {
            i.putExtra("imagePath", fullPath);
            i.putExtra("folder", getString(R.string.directory));
            i.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
            i.putExtra("should_show_ads", !AdsPolicy.isAdFree(context));
            i.putExtra("show_inter_ad", true);
            this.startActivityForResult(i, requestGallery);
        }
    }

    /**
     * Shows or hides the effect fragment only when that changes its state. commitAllowingStateLoss
     * lets this run after state has been saved.
     */
    void toggleEffectFragment(boolean visible) {
        if (visible && effectFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(effectFragment).commitAllowingStateLoss();
        }
        if (!visible && effectFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    /**
     * Starts the export with one of the action codes.
     */
    public void saveImage(int action) {
        new SaveImageTask().execute(action);
    }

    /**
     * Panel 4 has no tool highlighted, and a tool is highlighted even when its panel is already
     * showing. Panel 0 always slides in from the left and panel 4 from the right. Panel 1 comes
     * from the right only when leaving 0, and panels 2 and 3 come from the left only when leaving
     * 4.
     */
    void switchPanel(int index) {
        if (viewFlipper == null) return;
        int currentIndex = viewFlipper.getDisplayedChild();
        if (index == 0) {
            selectTool(0);
            if (currentIndex == 0) return;
            viewFlipper.setInAnimation(slideInLeft);
            viewFlipper.setOutAnimation(slideOutRight);
            viewFlipper.setDisplayedChild(0);
        }
        if (index == 1) {
            selectTool(1);
            if (currentIndex == 1) return;
            if (currentIndex == 0) {
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
            } else {
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
            }
            viewFlipper.setDisplayedChild(1);
        }
        if (index == 2) {
            selectTool(2);
            if (currentIndex == 2) return;
            if (currentIndex == 4) {
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
            } else {
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
            }
            viewFlipper.setDisplayedChild(2);
        }
        if (index == 3) {
            selectTool(3);
            if (currentIndex == 3) return;
            if (currentIndex == 4) {
                viewFlipper.setInAnimation(slideInLeft);
                viewFlipper.setOutAnimation(slideOutRight);
            } else {
                viewFlipper.setInAnimation(slideInRight);
                viewFlipper.setOutAnimation(slideOutLeft);
            }
            viewFlipper.setDisplayedChild(3);
        }
        if (index == 4) {
            selectTool(-1);
            if (currentIndex == 4) return;
            viewFlipper.setInAnimation(slideInRight);
            viewFlipper.setOutAnimation(slideOutLeft);
            viewFlipper.setDisplayedChild(4);
        }
    }

    /**
     * Decodes the mask resource only for its size and returns an all-black copy.
     */
    Bitmap decodeFrameBitmap(int imageRes) {
        Bitmap decoded =
            BitmapFactory.decodeResource(getResources(), imageRes);
        return makeBlackCopy(decoded);
    }

    /**
     * Reuses a fragment found by tag after recreation, or else adds a new one with the intent
     * extras; either way it starts hidden. Its apply callback makes the returned bitmap the effect
     * bitmap and keeps a copy of the settings.
     */
    void initEffectFragment() {
        if (effectFragment == null) {
            effectFragment = (FullEffectFragment) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (effectFragment == null) {
                effectFragment = new FullEffectFragment();
                effectFragment.setArguments(getIntent().getExtras());
                try {
                    getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container,
                            effectFragment, "FULL_FRAGMENT").commitAllowingStateLoss();
                } catch (Exception e) {
                }
            } else {
                effectFragment.setImage(sourceBitmap, squareArtState);
            }

            try {
                getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
            } catch (Exception e) {
            }

            effectFragment.setEffectListener(new FullEffectFragment.EffectListener() {
                @Override public void onApply(Bitmap bitmap, FilterSettings filterSettings) {
                    effectBitmap = bitmap;
                    editorView.setSquareArtState(filterSettings);
                    editorView.postInvalidate();
                    getSupportFragmentManager().beginTransaction().hide(effectFragment).commitAllowingStateLoss();
                    editorView.postInvalidate();
                }

                @Override public void onCancel() {
                    toggleEffectFragment(false);
                    editorView.postInvalidate();
                }
            });
            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * After a crop, the fragment's bitmap reference is cleared before removal, since cropTo may
     * have recycled that bitmap.
     */
    CropFragment.CropCallback cropListener = new CropFragment.CropCallback() {
        @Override public void onCancel() {
            getSupportFragmentManager().beginTransaction().remove(FrameActivity.this.cropFragment).commit();
        }

        @Override public void onCrop(int left, int top, int right, int bottom) {
            editorView.cropTo(left, top, right, bottom);
            FrameActivity.this.cropFragment.setBitmap(null);
            getSupportFragmentManager().beginTransaction().remove(FrameActivity.this.cropFragment).commit();
        }
    };

    /**
     * Reuses an existing crop fragment or adds one, giving it the effect bitmap when there is one
     * and the photo otherwise.
     */
    void openCropFragment() {
        ((FrameLayout) findViewById(R.id.crop_fragment_container)).bringToFront();

        cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (cropFragment == null) {
            cropFragment = new CropFragment();
            cropFragment.setCallback(cropListener);
            if (effectBitmap != null && !effectBitmap.isRecycled()
                    && (effectMode == GALLERY || effectMode == BLENDER)) {
                cropFragment.setBitmap(effectBitmap);
            } else {
                cropFragment.setBitmap(sourceBitmap);
            }
            cropFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, cropFragment, "crop_fragment").commitAllowingStateLoss();
        } else {
            cropFragment.setCallback(cropListener);
            if (effectBitmap != null && !effectBitmap.isRecycled()
                    && (effectMode == GALLERY
                    || effectMode == BLENDER)) {
                cropFragment.setBitmap(effectBitmap);
            } else {
                cropFragment.setBitmap(sourceBitmap);
            }
        }
    }

    /**
     * Makes a new picker each time, with pickerCallback attached.
     */
    void initImagePicker() {
        imageSource = new ImagePicker(this);
        imageSource.setCallback(pickerCallback);
    }

    public void showAdjustFragment() {
        effectFragment.setImage(sourceBitmap, squareArtState);
        toggleEffectFragment(true);
    }

    /**
     * Returns the shared transformMatrix holding a copy of imageMatrix; concatenating the identity
     * tempMatrix leaves it unchanged. Copy the result to keep it past the next call.
     */
    Matrix buildMatrix() {
        transformMatrix.reset();
        tempMatrix.reset();
        transformMatrix.set(imageMatrix);
        transformMatrix.postConcat(tempMatrix);
        return transformMatrix;
    }

    /**
     * Handles clicks by view id. An id not listed here goes to the effect fragment while it is
     * visible.
     */
    public void myClickHandler(View v) {
        final int id = v.getId();

        if (id == R.id.button_pip_replace) {
            final CharSequence[] items =
                { getString(R.string.bp_lib_foreground), getString(R.string.bp_lib_background), "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.bp_lib_select_image));
            builder.setItems(items, new PickImageDialogListener());
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == R.id.button_pip_sticker) {
            switchPanel(4);
            if (stickerManager != null) {
                stickerManager.showStickerPanel(activityContext, textAndStickerViewContainer,
                        stickerContainerId);
            }
        } else if (id == R.id.button_pip_text) {
            switchPanel(4);
            if (textManager != null) {
                textManager.showTextPanel(activityContext, textAndStickerViewContainer,
                            textContainerId);
            }
        } else if (id == R.id.button_pip_adj) {
            switchPanel(4);
            showAdjustFragment();
        } else if (id == R.id.button_pip) {
            switchPanel(0);
        } else if (id == R.id.button_save_pip_image) {
            // Save and share both ask for storage permission first, each with its own action code.
            StoragePermissionHelper.requestStoragePermission(FrameActivity.this, finishAction);
        } else if (id == R.id.button_share_pip_image) {
            StoragePermissionHelper.requestStoragePermission(FrameActivity.this, shareAction);
        } else if (id == R.id.button_cancel_pip_image) {
            showSaveDialog();
        } else if (id == R.id.button_pip_layout) {
            switchPanel(1);
        } else if (id == R.id.button_straighten_rotate_left) {
            editorView.transformImage(ROTATE_LEFT);
        } else if (id == R.id.button_straighten_rotate_right) {
            editorView.transformImage(ROTATE_RIGHT);
        } else if (id == R.id.button_straighten_flip_horizontal) {
            editorView.transformImage(MIRROR_HORIZONTAL);
        } else if (id == R.id.button_straighten_flip_vertical) {
            editorView.transformImage(MIRROR_VERTICAL);
        } else if (id == R.id.nocrop_center) {
            editorView.transformImage(IMAGE_ORIGINAL);
        } else if (id == R.id.button_pip_crop) {
            openCropFragment();
        } else if (id == R.id.button_pip_blur) {
            switchPanel(3);
        } else if (id == R.id.button_pip_blender) {
            switchPanel(2);
        } else if (effectFragment != null && effectFragment.isVisible()) {
            effectFragment.myClickHandler(v);
        }
    }

    /**
     * Only the release of a slider is handled, so the blur runs once per drag, not on every step.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
            int id = seekBar.getId();
            int progress = seekBar.getProgress();
            // The alpha sliders set paint alpha straight from progress.
            if (id == R.id.skb_pip_background) {
                editorView.backgroundPaint.setAlpha(progress);
                editorView.postInvalidate();
            } else if (id == R.id.skb_pip_foreground) {
                editorView.foregroundPaint.setAlpha(progress);
                editorView.postInvalidate();
            } else if (id == R.id.pip_blur_seek_bar) {
                // Blur progress is divided by 4 and capped at 25: progress 60 gives 15, and 120
                // gives 25.
                float r = progress / 4f;
                if (r > 25f) r = 25f;
                if (r < 0) r = 0;
                blurText.setText("" + (int)r);
                editorView.setBlurLevel((int)r);
            }
        }
    };
}
