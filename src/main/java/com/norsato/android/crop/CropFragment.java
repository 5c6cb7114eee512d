package com.norsato.android.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import beauty.plus.sweet.snap.camera.R;

/**
 * Hosts a CropView and its mode buttons, and reports the chosen crop or a cancel through
 * CropCallback.
 */
public class CropFragment extends Fragment {

    Context mContext; // The parent activity as context
    Activity mActivity; // The parent activity

    String mImagePath; // Full path to the image to crop
    String mResultPath;

    CropCallback mCallback; // Invoked on crop or cancellation
    Bitmap mBitmap;

    /**
     * Gates apply and cancel; set in onStart just before the crop view is built.
     */
    boolean mReady = false; // Set to true when the UI is ready

    // UI elements

    Button[] mModeButtons; // Buttons for the different crop modes

    CropView mCropView; // Crop view object

    /**
     * One listener serves the mode, apply and cancel buttons, dispatching on view id.
     */
    View.OnClickListener mClickListener = new CropClickListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the view
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_crop, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set state
        mContext = getActivity();
        mActivity = getActivity();
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setCallback(CropCallback callback) {
        mCallback = callback;
    }

    /**
     * Unlike cancelCrop, this does not check mReady; it needs mCallback to be set.
     */
    public void notifyCancelled() {
        mCallback.onCancel();
    }

    // on selected button act
    void selectButton(int index) {

        // Reset all buttons to their default state

        for (int i = 0; i < mModeButtons.length; i++) {
            // Every button is reset before one is highlighted, so index must be 0 to 10.
            mModeButtons[i].setBackgroundResource(R.drawable.crop_border);
            mModeButtons[i].setTextColor(ContextCompat.getColor(this.getActivity(), R.color.black_50));
        }

        // Highlight the selected buttons
        mModeButtons[index].setBackgroundResource(R.drawable.crop_border_selected);
        mModeButtons[index].setTextColor(ContextCompat.getColor(this.getActivity(), R.color.white));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void myClickHandler(View view) {
        int vid = view.getId();
        int mode;

        // button1 is free-form mode 0, and buttonN maps to mode N-1, which is also its index in
        // mModeButtons.
        if (vid == R.id.button1) {
            mode = 0;
        } else if (vid == R.id.button2) {
            mode = 1;
        } else if (vid == R.id.button3) {
            mode = 2;
        } else if (vid == R.id.button4) {
            mode = 3;
        } else if (vid == R.id.button5) {
            mode = 4;
        } else if (vid == R.id.button6) {
            mode = 5;
        } else if (vid == R.id.button7) {
            mode = 6;
        } else if (vid == R.id.button8) {
            mode = 7;
        } else if (vid == R.id.button9) {
            mode = 8;
        } else if (vid == R.id.button10) {
            mode = 9;
        } else if (vid == R.id.button11) {
            mode = 10;
        } else {
            // Non-mode buttons return early, so the mode and highlight stay unchanged.
            if (vid == R.id.button_ok || vid == R.id.button_apply_action) {
                applyCrop();
            } else if (vid == R.id.button_cancel_action) {
                cancelCrop();
            }
            return;
        }
        mCropView.setMode(mode);
        selectButton(mode);
    }

    // Crop Button
    class CropClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) { myClickHandler(view); }
    };

    // Handler for the apply buttons
    private void applyCrop() {
        if (mReady) {
            // Right and bottom are edge positions, not width and height, all in original-image
            // pixels.
            mCallback.onCrop(mCropView.getLeftPos(), mCropView.getTopPos(),
                    mCropView.getRightPos(), mCropView.getBottomPos());
        }
    }

    // Handler for the cancel button
    private void cancelCrop() {
        if (mReady) {
            mCallback.onCancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mImagePath = null;
        mResultPath = null;

        mReady = true;

        // Create the crop view
        mCropView = new CropView(mContext, mImagePath,
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels,
                mBitmap, 1);

        // The crop view is sized from full screen metrics, not this container. With a supplied
        // bitmap, factor 1 returns edges in that bitmap's own pixels.
        RelativeLayout container = (RelativeLayout) getView().findViewById(R.id.crop_view_container);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        container.addView(mCropView, params);

        // Eleven slots, one per CropView mode 0 to 10.
        mModeButtons = new Button[11];

        mModeButtons[0] = ((Button) getView().findViewById(R.id.button1));
        mModeButtons[1] = ((Button) getView().findViewById(R.id.button2));
        mModeButtons[2] = ((Button) getView().findViewById(R.id.button3));
        mModeButtons[3] = ((Button) getView().findViewById(R.id.button4));
        mModeButtons[4] = ((Button) getView().findViewById(R.id.button5));
        mModeButtons[5] = ((Button) getView().findViewById(R.id.button6));
        mModeButtons[6] = ((Button) getView().findViewById(R.id.button7));
        mModeButtons[7] = ((Button) getView().findViewById(R.id.button8));
        mModeButtons[8] = ((Button) getView().findViewById(R.id.button9));
        mModeButtons[9] = ((Button) getView().findViewById(R.id.button10));
        mModeButtons[10] = ((Button) getView().findViewById(R.id.button11));

        // Hook up listeners to handle crop mode buttons
        for (Button b : mModeButtons) {
            b.setOnClickListener(mClickListener);
        }

        ((Button) getView().findViewById(R.id.button_ok)).setOnClickListener(mClickListener);
        getView().findViewById(R.id.button_apply_action).setOnClickListener(mClickListener);
        getView().findViewById(R.id.button_cancel_action).setOnClickListener(mClickListener);

        // Starts in free-form mode with the first button highlighted.
        selectButton(0);
        mCropView.setMode(0);
    }

    // Callback for crop actions
     public interface CropCallback {
        /**
         * Callback fired when the crop is applied
         * @param left left edge of the crop, in original image pixels
         * @param top top edge of the crop, in original image pixels
         * @param right right edge of the crop, in original image pixels
         * @param bottom bottom edge of the crop, in original image pixels
         */
         void onCrop(int left, int top, int right, int bottom);
        void onCancel();
    }
}
