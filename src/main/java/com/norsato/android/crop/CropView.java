package com.norsato.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import beauty.plus.sweet.snap.camera.R;

/**
 * Custom view for selecting a crop region.
 */
public class CropView extends View {

    // Bitmap (that we're cropping)
    Bitmap mBitmap;
    /**
     * Scales by mScale first, then shifts by mInset in screen pixels; swapping the two calls would
     * scale the offset too.
     */
    Matrix mDrawMatrix;

    Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Size of bitmap (at 1x scaling)
    int mBitmapPixelWidth;
    int mBitmapPixelHeight;

    // Size of the actual view
    int mViewWidth;
    int mViewHeight;

    // Scale factor from bitmap to view
    float mScale = 1;

    // View margin
    int mMargin = 50;

    // Crop paints, etc
    Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Crop bounds
    int mInset = 25;

    // Scaling factor on output
    public int mOutputScale = 1;

    // Touch state stuff

    // Has anything moved since pointer down
    boolean mMoved = false;

    float mLastX, mLastY;

    // Handling of crop aspect ratios

    // Region of the screen that the image occupies
    int mLeft = mInset, mTop;
    /**
     * mLeft and mTop both equal mInset after construction. Several y checks compare against mLeft
     * and hold only while that stays true. mRight and mBottom are the far edges of the drawn
     * image.
     */
    int mRight, mBottom;

    /**
     * Rounded on-screen size of the bitmap; these are whole numbers stored as floats.
     */
    float mScaledWidth, mScaledHeight;

    // Crop mode
    int mMode = 0;

    // Whether to drag the entire crop window
    boolean mDragging = false;
    // Crop aspect ratio
    float mAspectRatio = 1;


    // Handles for changing the size of the crop region

    // Pointers to handles, null if none valid
    PointF mActiveHandle;

    // Crop handle positions (screen coordinates, constrained to image)
    PointF mOriginPoint;
    /**
     * The corners always form an axis-aligned rectangle. Corners sharing an edge share that
     * coordinate, and every update writes both, so midpoints can be derived from top-left,
     * top-right and bottom-left alone.
     */
    PointF mCropTopLeft;
    PointF mCropBottomLeft;
    PointF mCropTopRight;
    PointF mCropBottomRight;

    // Minimum distance between opposite crop edges
    float mMinCropSize;

    // Rectangular bounds of each crop handle for touch
    RectF mTopHandle;
    RectF mBottomHandle;
    RectF mLeftHandle;
    RectF mRightHandle;

    // Midpoints of crop lines
    PointF mLeftMid;
    PointF mRightMid;
    PointF mTopMid;
    PointF mBottomMid;

    Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    float mHandleHalfWidth = 15; // Half the width of the rectangles
    float mHandleRadius = 25; // Radius of the circles at corners;
    float mHandleHalfHeight = 10; // Half the height of the rectangles

    float mHandleCornerRadius = 6; // Rounded corner for rectangles
    /**
     * This multiplies the squared radius, so the touch radius grows by sqrt(2), not 2. A radius of
     * 36 hits within about 51 px.
     */
    final float mHandleRadiusScale = 2; // How much bigger the handle is than the actual radius

    // Cuts the crop region out of the dimmed overlay
    Paint mDimPaint;

    int mOriginalHeight = 0;

    Paint mBorderHighlightPaint;

    public CropView(Context context, String filePath,
                    int width, int height,
                    Bitmap croppedBitmap, int cropFactor) {
        super(context);

        mMinCropSize = 70;

        // Margins
        mTop = mLeft = mInset;

        mBorderPaint.setStrokeWidth(3);
        mBorderPaint.setColor(Color.WHITE);

        // Copies the colour and stroke set just above, so those must be set first; only the width
        // differs.
        mBorderHighlightPaint = new Paint(mBorderPaint);
        mBorderHighlightPaint.setStrokeWidth(4);

        mHandlePaint.setColor(Color.WHITE);

        mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT erases whatever this paint covers in the destination, punching the crop
        // rectangle out of the dim layer.
        mDimPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Compute sizes of things based on view size
        float s = Math.min(height, width);

        // Example: s = 1065 gives 71, which drops to 70 and an inset of 35; s = 1080 gives 72 and
        // an inset of 36.
        mMargin = (int) (s / 15);
        // make sure the margin is even, that way the mInset isn't fractional
        if (mMargin % 2 == 1)
            mMargin--;

        mInset = mMargin / 2;
        mLeft = mTop = mInset;

        // The corner circles match the inset, so a circle at the image edge fits inside the
        // margin.
        mHandleRadius = mInset;

        // For s = 1080: minimum crop 180, handle half-height 27, half-width 36, corner radius
        // 21.6.
        mMinCropSize = s / 6;
        mHandleHalfHeight = (s / 40);
        mHandleHalfWidth = (s / 30);
        mHandleCornerRadius = (s / 50);

        mViewWidth = width;
        mViewHeight = height;

        // The loader hands back two values through one-element arrays. Its scale becomes
        // mOutputScale, which multiplies crop coordinates back to original-image pixels.
        if (croppedBitmap == null) {
            int[] scale = new int[1];
            int[] heightStor = new int[1];

            mBitmap = BitmapLoader.loadBitmap(filePath, BitmapLoader.getMaxSize(context), scale, heightStor);

            mOutputScale = scale[0];
            mOriginalHeight = heightStor[0];
        } else {
            mBitmap = croppedBitmap;
            // A supplied bitmap takes its output factor from the caller instead.
            mOutputScale = cropFactor;
        }

        float buttonSize = context.getResources().getDimension(R.dimen.crop_button_size) * 1.2f;
        float toolbarSize = context.getResources().getDimension(R.dimen.toolbar_height);

        // Everything below depends on the bitmap. When it is null, the matrix, crop points and
        // handles stay unset.
        if (mBitmap != null) {
            // Actual pixel size of the bitmap
            mBitmapPixelWidth = mBitmap.getWidth();
            mBitmapPixelHeight = mBitmap.getHeight();

            // The image fits inside the margin and above the buttons and toolbar, and the smaller
            // factor keeps its aspect. Example: 2000x1500 in 1080x1920 with margin 72 and 300 px
            // of controls gives min(0.504, 1.032) = 0.504, drawn at 1008x756.
            float scalex = ((float) (width - mMargin)) / mBitmapPixelWidth;
            float scaley = (height - mMargin - buttonSize - toolbarSize) / mBitmapPixelHeight;
            mScale = Math.min(scalex, scaley);

            // Set up the matrix with the required scaling and translation
            mDrawMatrix = new Matrix();
            mDrawMatrix.postScale(mScale, mScale);
            mDrawMatrix.postTranslate(mInset, mInset);

            // Scaled bitmap size on screen
            mScaledWidth = Math.round(mBitmapPixelWidth * mScale);
            mScaledHeight = Math.round(mBitmapPixelHeight * mScale);

            // Initial point positions
            mOriginPoint = new PointF(mLeft, mTop);
            mCropTopLeft = new PointF(mLeft, mTop);
            mCropBottomLeft = new PointF(mLeft, mTop + mScaledHeight);
            mCropTopRight = new PointF(mLeft + mScaledWidth, mTop);
            mCropBottomRight = new PointF(mLeft + mScaledWidth, mTop + mScaledHeight);

            mRight = (int) (mScaledWidth + mLeft);
            mBottom = (int) (mScaledHeight + mLeft);

            mLeftMid = new PointF(mLeft, mTop + mScaledHeight / 2);
            mRightMid = new PointF(mRight, mTop + mScaledHeight / 2);
            mTopMid = new PointF(mLeft + mScaledWidth / 2, mTop);
            mBottomMid = new PointF(mLeft + mScaledWidth / 2, mBottom);

            // Set up handles
            mTopHandle = new RectF(mTopMid.x - mHandleHalfWidth, mTopMid.y - mHandleHalfHeight, mTopMid.x + mHandleHalfWidth, mTopMid.y + mHandleHalfHeight);
            mBottomHandle = new RectF(mBottomMid.x - mHandleHalfWidth, mBottomMid.y - mHandleHalfHeight, mBottomMid.x + mHandleHalfWidth, mBottomMid.y + mHandleHalfHeight);
            // Left and right handles swap half-width and half-height so they stand upright along
            // the vertical edges.
            mLeftHandle = new RectF(mLeftMid.x - mHandleHalfHeight, mLeftMid.y - mHandleHalfWidth, mLeftMid.x + mHandleHalfHeight, mLeftMid.y + mHandleHalfWidth);
            mRightHandle = new RectF(mRightMid.x - mHandleHalfHeight, mRightMid.y - mHandleHalfWidth, mRightMid.x + mHandleHalfHeight, mRightMid.y + mHandleHalfWidth);
        }
    }

    /** For constrained-aspect-ratio mode: Display a maximal crop for  aspect ratio */
    private void applyAspectRatio() {
        // Builds the largest crop of mAspectRatio (width over height) inside the image, centred on
        // the longer axis. Example: 1008x756 at ratio 1 starts 126 px in, 756 wide.
        mCropTopLeft.x = mInset;
        mCropTopLeft.y = mInset;
        mCropBottomLeft.x = mInset;
        mCropTopRight.y = mInset;
        if (mScaledWidth / mScaledHeight > mAspectRatio) { // image is too wide
            mCropBottomLeft.x = mCropTopLeft.x = mLeft + (mScaledWidth - Math.round(mScaledHeight * mAspectRatio)) / 2;
            mCropBottomLeft.y = mCropBottomRight.y = mBottom;
            mCropBottomRight.x = mCropTopRight.x = mCropTopLeft.x + mScaledHeight * mAspectRatio;
        } else {
            mCropTopLeft.y = mCropTopRight.y = mTop + (mScaledHeight - Math.round(mScaledWidth / mAspectRatio)) / 2;
            mCropBottomLeft.y = mCropBottomRight.y = mCropTopRight.y + mScaledWidth / mAspectRatio;
            mCropBottomRight.x = mCropTopRight.x = mRight;
        }

        // Now determine handle positions
        updateHandles();
    }

    /**
     * @param tx  Touch location x (in view space)
     * @param ty  Touch location y (in view space)
     * @return PointF if touched. Otherwise, null.
     */
    PointF findCornerAt(float tx, float ty) {
        // Corners are tested in order and the first hit wins.
        if ((tx - mCropTopLeft.x) * (tx - mCropTopLeft.x) + (ty - mCropTopLeft.y) * (ty - mCropTopLeft.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mCropTopLeft;
        if ((tx - mCropBottomLeft.x) * (tx - mCropBottomLeft.x) + (ty - mCropBottomLeft.y) * (ty - mCropBottomLeft.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mCropBottomLeft;
        if ((tx - mCropTopRight.x) * (tx - mCropTopRight.x) + (ty - mCropTopRight.y) * (ty - mCropTopRight.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mCropTopRight;
        if ((tx - mCropBottomRight.x) * (tx - mCropBottomRight.x) + (ty - mCropBottomRight.y) * (ty - mCropBottomRight.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mCropBottomRight;
        return null;
    }

    void updateHandles() {
        mLeftMid.x = mCropTopLeft.x;
        mRightMid.x = mCropTopRight.x;
        mTopMid.y = mCropTopLeft.y;
        mBottomMid.y = mCropBottomLeft.y;

        mTopMid.x = mCropTopLeft.x + (mCropTopRight.x - mCropTopLeft.x) / 2;
        mBottomMid.x = mCropTopLeft.x + (mCropTopRight.x - mCropTopLeft.x) / 2;
        mLeftMid.y = mCropTopLeft.y + (mCropBottomLeft.y - mCropTopLeft.y) / 2;
        mRightMid.y = mCropTopLeft.y + (mCropBottomLeft.y - mCropTopLeft.y) / 2;

        mTopHandle.set(mTopMid.x - mHandleHalfWidth, mTopMid.y - mHandleHalfHeight, mTopMid.x + mHandleHalfWidth,
                mTopMid.y + mHandleHalfHeight);
        mBottomHandle.set(mBottomMid.x - mHandleHalfWidth, mBottomMid.y - mHandleHalfHeight,
                mBottomMid.x + mHandleHalfWidth, mBottomMid.y + mHandleHalfHeight);
        mLeftHandle.set(mLeftMid.x - mHandleHalfHeight, mLeftMid.y - mHandleHalfWidth, mLeftMid.x + mHandleHalfHeight,
                mLeftMid.y + mHandleHalfWidth);
        mRightHandle.set(mRightMid.x - mHandleHalfHeight, mRightMid.y - mHandleHalfWidth,
                mRightMid.x + mHandleHalfHeight, mRightMid.y + mHandleHalfWidth);
    }

    /**
     * @param handle  Dragged corner or edge midpoint (in screen coordinates)
     * @param tx    Touch position
     * @param ty
     */
    void moveHandle(PointF handle, float tx, float ty) {
        // Touch positions are clamped to the drawn image before anything moves.
        if (tx < mLeft)
            tx = mLeft;
        if (tx > mRight)
            tx = mRight;
        if (ty < mLeft)
            ty = mLeft;
        if (ty > mBottom)
            ty = mBottom;

        // Don't do aspect constraining for edge handles
        if (handle == mLeftMid) {
            handle = mCropTopLeft;
            ty = handle.y;
        } else if (handle == mTopMid) {
            handle = mCropTopLeft;
            tx = handle.x;
        } else if (handle == mRightMid) {
            handle = mCropBottomRight;
            ty = handle.y;
        } else if (handle == mBottomMid) {
            handle = mCropBottomRight;
            tx = handle.x;
        }

        // Update positions.
        // Constraint crop ratio if we are not at the top-left corner (which is the "home" position)
        if (handle == mCropTopLeft) {
            // The point passed in is the corner that moves, not a stationary one. In aspect mode y
            // follows x: moving right by 30 at ratio 1.5 moves the top down by 20.
            if (mMode != 0) {
                ty = mCropTopLeft.y + (tx - mCropTopLeft.x) / mAspectRatio;
                if (ty < mLeft) {
                    ty = mTop;
                    tx = mCropTopRight.x - (mCropBottomLeft.y - mTop) * mAspectRatio;
                }
            }
            // A move that would leave the crop narrower or shorter than mMinCropSize is dropped
            // entirely, not clamped, so the corner stays put.
            if (tx > mCropTopRight.x - mMinCropSize || ty > mCropBottomLeft.y - mMinCropSize) return;

            mCropBottomLeft.x = mCropTopLeft.x = mLeftMid.x = tx;
            mCropTopLeft.y = mCropTopRight.y = mTopMid.y = ty;
        } else if (handle == mCropBottomLeft) {
            if (mMode != 0) {
                // Same aspect rule as above, mirrored for this corner; hitting the image edge pins
                // that axis and derives the other one.
                ty = mCropBottomLeft.y + (mCropBottomLeft.x - tx) / mAspectRatio;
                if (ty > mBottom) {
                    ty = mBottom;
                    tx = mCropBottomRight.x - mAspectRatio * (mBottom - mCropTopLeft.y);
                }
            }
            if (tx > mCropBottomRight.x - mMinCropSize || ty < mCropTopLeft.y + mMinCropSize) return;

            mCropTopLeft.x = mCropBottomLeft.x = mLeftMid.x = tx;
            mCropBottomLeft.y = mCropBottomRight.y = mBottomMid.y = ty;
        } else if (handle == mCropTopRight) {
            if (mMode != 0) {
                ty = mCropTopRight.y + (mCropTopRight.x - tx) / mAspectRatio;
                if (ty < mTop) {
                    ty = mTop;
                    tx = mCropTopLeft.x + (mCropBottomRight.y - mTop) * mAspectRatio;
                }
            }
            if (tx < mCropTopLeft.x + mMinCropSize || ty > mCropBottomRight.y - mMinCropSize) return;

            mCropBottomRight.x = mCropTopRight.x = mRightMid.x = tx;
            mCropTopRight.y = mCropTopLeft.y = mTopMid.y = ty;
        } else if (handle == mCropBottomRight) {
            if (mMode != 0) {
                ty = mCropBottomRight.y + (tx - mCropBottomRight.x) / mAspectRatio;
                if (ty > mBottom) {
                    ty = mBottom;
                    tx = mCropBottomLeft.x + mAspectRatio * (mBottom - mCropTopRight.y);
                }
            }
            if (tx < mCropBottomLeft.x + mMinCropSize || ty < mCropTopRight.y + mMinCropSize) return;

            mCropBottomRight.x = mCropTopRight.x = mRightMid.x = tx;
            mCropBottomRight.y = mCropBottomLeft.y = mBottomMid.y = ty;
        }

        // Midpoints and handle rectangles must follow every corner change, or hit tests use stale
        // positions.
        updateHandles();
    }

    /**
     * @param tx  Touch location x (in view space)
     * @param ty  Touch location y (in view space)
     * @return PointF if touched. Otherwise, null.
     */
    PointF findEdgeAt(float tx, float ty) {
        if ((tx - mLeftMid.x) * (tx - mLeftMid.x) + (ty - mLeftMid.y) * (ty - mLeftMid.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mLeftMid;
        if ((tx - mTopMid.x) * (tx - mTopMid.x) + (ty - mTopMid.y) * (ty - mTopMid.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mTopMid;
        if ((tx - mRightMid.x) * (tx - mRightMid.x) + (ty - mRightMid.y) * (ty - mRightMid.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mRightMid;
        if ((tx - mBottomMid.x) * (tx - mBottomMid.x) + (ty - mBottomMid.y) * (ty - mBottomMid.y) < mHandleRadius * mHandleRadius * mHandleRadiusScale)
            return mBottomMid;
        return null;
    }

    boolean isInsideCrop(float tx, float ty) {
        // The inequalities are strict, so a touch exactly on the border does not start a drag.
        return tx > mCropTopLeft.x && tx < mCropBottomRight.x && ty > mCropTopLeft.y && ty < mCropBottomRight.y;
    }

    /**
     * dx and dy are clamped so the crop keeps its size and stays within the image.
     */
    void translateCrop(float dx, float dy) {
        //preventing crop go outside the image
        if (mCropTopLeft.x + dx < mLeft) dx = mLeft - mCropTopLeft.x;
        if (mCropTopLeft.y + dy < mLeft) dy = mLeft - mCropTopLeft.y;
        if (mCropBottomRight.x + dx > mRight) dx = mRight - mCropBottomRight.x;
        if (mCropBottomRight.y + dy > mBottom) dy = mBottom - mCropBottomRight.y;
        mCropTopLeft.x += dx;
        mCropTopLeft.y += dy;
        mCropBottomLeft.x += dx;
        mCropBottomLeft.y += dy;
        mCropTopRight.x += dx;
        mCropTopRight.y += dy;
        mCropBottomRight.x += dx;
        mCropBottomRight.y += dy;
        updateHandles();
    }

    /**
     * Get the bottom edge of the crop in the original image
     *
     * @return The crop edge, not below 0
     */
    public int getBottomPos() {
        // Convert bottom position to original image coordinates
        int v = mOutputScale * Math.round((mCropBottomRight.y - mTop) / mScale);

        // Clamp at 0
        if (v < 0)
            v = 0;

        // It rounds before multiplying, so results are multiples of mOutputScale. Example: bottom
        // 756 px below mTop at scale 0.504 gives 1500, times 2 is 3000.
        return v;
    }

    /**
     * Get the left edge of the crop in the original image
     *
     * @return The crop edge, not below 0
     */
    public int getLeftPos() {
        // Convert left position to original image coordinates
        int v = mOutputScale * Math.round((mCropTopLeft.x - mLeft) / mScale);

        // Clamp at 0
        if (v < 0)
            v = 0;

        // Measured from mLeft, the image's on-screen left edge, not from the view's origin.
        return v;
    }

    /**
     * Get the right edge of the crop in the original image
     *
     * @return The crop edge, not below 0
     */
    public int getRightPos() {
        // Convert right position to original image coordinates
        int v = mOutputScale * Math.round((mCropBottomRight.x - mLeft) / mScale);

        // Clamp at 0
        if (v < 0)
            v = 0;

        return v;
    }

    /**
     * Get the top edge of the crop in the original image
     *
     * @return The crop edge, not below 0
     */
    public int getTopPos() {
        // Convert top position to original image coordinates
        int v = mOutputScale * Math.round((mCropTopLeft.y - mTop) / mScale);

        // Clamp at 0
        if (v < 0)
            v = 0;

        return v;
    }

    @Override
    public void onDraw(Canvas c) {

        // A recycled bitmap is skipped, but the overlay and handles still draw.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            c.drawBitmap(mBitmap, mDrawMatrix, mBitmapPaint);
        }
        // Without a bitmap the crop points are unset, so there is nothing more to draw.
        if (mCropTopLeft == null) return;

        // Dim the image outside the crop region
        int saved = c.saveLayer(mLeft, mTop, mRight, mBottom, null,
                Canvas.ALL_SAVE_FLAG);
        // The layer is bounded to the image area, so only the image gets dimmed; alpha 0x95 is
        // about 58% black.
        c.drawColor(0x95000000);
        c.drawRect(mCropTopLeft.x, mCropTopLeft.y, mCropBottomRight.x, mCropBottomRight.y, mDimPaint);
        // Restoring composites the layer, leaving the crop area undimmed.
        c.restoreToCount(saved);

        // Crop bounds and grid
        float lx = mCropTopLeft.x;
        float ly = mCropTopLeft.y;
        // Lines go at 0, 1/3, 2/3 and 1 of each side; passes 0 and 3 are the borders and use the
        // thicker paint.
        float wx = (mCropTopRight.x - mCropTopLeft.x) / 3;
        float wy = (mCropBottomLeft.y - mCropTopLeft.y) / 3;
        for (int i = 0; i < 4; i++) {
            if (i == 0 || i == 3) {
                // Vertical grid and borders
                c.drawLine(lx, mCropTopLeft.y, lx, mCropBottomLeft.y, mBorderHighlightPaint);
                // Horizontal grid and borders
                c.drawLine(mCropTopLeft.x, ly, mCropTopRight.x, ly, mBorderHighlightPaint);
            } else {
                // Vertical grid and borders
                c.drawLine(lx, mCropTopLeft.y, lx, mCropBottomLeft.y, mBorderPaint);
                // Horizontal grid and borders
                c.drawLine(mCropTopLeft.x, ly, mCropTopRight.x, ly, mBorderPaint);
            }
            lx += wx;
            ly += wy;
        }

        // Draw handles
        c.drawCircle(mCropTopLeft.x, mCropTopLeft.y, mHandleRadius, mHandlePaint);
        c.drawCircle(mCropBottomLeft.x, mCropBottomLeft.y, mHandleRadius, mHandlePaint);
        c.drawCircle(mCropTopRight.x, mCropTopRight.y, mHandleRadius, mHandlePaint);
        c.drawCircle(mCropBottomRight.x, mCropBottomRight.y, mHandleRadius, mHandlePaint);

        // draw edge handles only in free-form mode
        if (mMode == 0) {
            c.drawRoundRect(mLeftHandle, mHandleCornerRadius, mHandleCornerRadius, mHandlePaint);
            c.drawRoundRect(mTopHandle, mHandleCornerRadius, mHandleCornerRadius, mHandlePaint);
            c.drawRoundRect(mRightHandle, mHandleCornerRadius, mHandleCornerRadius, mHandlePaint);
            c.drawRoundRect(mBottomHandle, mHandleCornerRadius, mHandleCornerRadius, mHandlePaint);
        }
    }

    @Override
    protected void onMeasure(int wspec, int hspec) {
        super.onMeasure(wspec, hspec);
        // Scaled bitmap plus a full margin, so there is one inset on each side; the specs passed
        // in are ignored. Example: 1008 + 72 = 1080.
        setMeasuredDimension(Math.round(mBitmapPixelWidth * mScale) + mMargin,
                Math.round(mBitmapPixelHeight * mScale) + mMargin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = event.getX();
        float cy = event.getY();

        mMoved = false;
        // Without a bitmap there are no crop points to move.
        if (mCropTopLeft == null) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touched corner, edge or nothing ?
                mActiveHandle = findCornerAt(cx, cy);
                if (mActiveHandle == null) {
                    if (mMode == 0)
                        mActiveHandle = findEdgeAt(cx, cy);
                    if (mActiveHandle == null) {
                        // The whole crop is dragged only when the touch starts inside it; the
                        // position is saved for the first delta.
                        mDragging = isInsideCrop(cx, cy);
                        mLastX = cx;
                        mLastY = cy;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mActiveHandle != null) {
                    mDragging = false;
                    break;
                }
                // Nothing was touched: stop dragging and continue as a move
                mDragging = false;

            case MotionEvent.ACTION_MOVE:
                if (mActiveHandle != null || !mDragging) {
                    mMoved = true;
                    moveHandle(mActiveHandle, cx, cy);
                    break;
                }
                // Deltas are relative to the previous event, so the last position must be updated
                // after each translate.
                translateCrop(cx - mLastX, cy - mLastY);
                mLastX = cx;
                mLastY = cy;
                break;

            default:
                break;
        }

        postInvalidate();
        // Returning true keeps the view receiving the later events of the same gesture.
        return true;
    }

    /**
     * Set cropping mode
     *
     * @param mode  0 for free-form cropping,
     *              1 to 10 for a constrained aspect crop
     */
    public void setMode(int mode) {
        // An out-of-range mode keeps the previous mode, but its ratio is still reapplied below.
        if (mode >= 0 && mode < 11) {
            mMode = mode;
        }

        if (mMode == 0) {
            mAspectRatio = 1;
        }

        if (mMode == 1) {
            mAspectRatio = 1;
        } else if (mMode == 2) {
            // Ratios are width over height, so mode 2 is twice as wide as tall.
            mAspectRatio = 2/1f;
        } else if (mMode == 3) {
            mAspectRatio = 1/2f;
        } else if (mMode == 4) {
            mAspectRatio = 3/2f;
        }else if (mMode == 5) {
            mAspectRatio = 2/3f;
        }else if (mMode == 6) {
            mAspectRatio = 4/3f;
        }else if (mMode == 7) {
            mAspectRatio = 3/4f;
        }else if (mMode == 8) {
            mAspectRatio = 4/5f;
        }else if (mMode == 9) {
            mAspectRatio = 5/7f;
        }else if (mMode == 10) {
            mAspectRatio = 16/9f;
        }

        // Most aspect-ratio-constrained crops just use a scaled version of the
        // full available bitmap as a starting point
        if (mMode != 0)
            applyAspectRatio();

        postInvalidate();
    }
}
