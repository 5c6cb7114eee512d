package com.norsato.android.squareartlibrary;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import beauty.plus.sweet.snap.camera.R;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The full-screen adjust screen: a header with cancel, title and OK, the preview, and the
 * EffectFragment's controls below it. setImage may come before the controls exist; the image
 * and settings are then handed on once they do.
 */
public class FullEffectFragment extends Fragment {

    View header;
    ImageView imageView;
    TextView mTxtTitle;

    EffectFragment effectFragment;
    EffectListener effectListener;
    Bitmap sourceBitmap;
    FilterSettings settings;
    Bitmap renderedBitmap;
    boolean imagePending;
    Unbinder unbinder;

    public interface EffectListener {
        void onApply(Bitmap bitmap, FilterSettings filterSettings);

        void onCancel();
    }

    public interface OnEffectDoneListener {
        void onEffectDone(boolean done);
    }

    public interface OnEffectChangeListener {
        void onEffectChanged(int index);
    }

    public void setEffectListener(EffectListener listener) {
        effectListener = listener;
    }

    public void setImage(Bitmap bitmap, FilterSettings filterSettings) {
        sourceBitmap = bitmap;
        settings = filterSettings;
        renderedBitmap = null;
        imagePending = true;
        if (effectFragment != null && effectFragment.adjustSeekBar != null) {
            showImage();
        }
    }

    void showImage() {
        imagePending = false;
        imageView.setImageBitmap(sourceBitmap);
        effectFragment.applyThenReleaseBlur(sourceBitmap);
        // Auto-set keeps its measurement until dropped; a new image is measured afresh.
        effectFragment.adjustValues = null;
        effectFragment.setParams(settings);
        effectFragment.takeSnapshot();
    }

    /**
     * An open tilt panel closes first, then an open control panel (reverting it); false when
     * neither was open.
     */
    public boolean onBackPressed() {
        return effectFragment != null && effectFragment.handleBackPressed();
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.button_full_effect_ok) {
            Bitmap result = renderedBitmap != null ? renderedBitmap : sourceBitmap;
            effectListener.onApply(result.copy(Bitmap.Config.ARGB_8888, true), new FilterSettings(effectFragment.params));
        } else if (id == R.id.button_full_effect_cancel) {
            effectListener.onCancel();
        } else {
            if (id == R.id.button_tilt_shift) {
                header.setVisibility(View.GONE);
            }
            effectFragment.myClickHandler(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_full_effect, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        effectFragment = (EffectFragment) getChildFragmentManager().findFragmentByTag("effect_fragment");
        if (effectFragment == null) {
            effectFragment = new EffectFragment();
            getChildFragmentManager().beginTransaction().add(R.id.full_effect_fragment_container, effectFragment, "effect_fragment").commitNow();
        }
        // A restored child builds its view after this, so it shows its buttons too.
        effectFragment.setNavigationVisible(true);
        effectFragment.setResultCallback(new EffectFragment.ResultCallback() {
            @Override
            public void onResult(Bitmap bitmap) {
                renderedBitmap = bitmap;
                imageView.setImageBitmap(bitmap);
            }
        });
        effectFragment.setChangeListener(new OnEffectChangeListener() {
            @Override
            public void onEffectChanged(int index) {
                mTxtTitle.setText(effectFragment.getLabelText(index));
            }
        });
        effectFragment.setDoneListener(new OnEffectDoneListener() {
            @Override
            public void onEffectDone(boolean done) {
                if (done) {
                    header.setVisibility(View.VISIBLE);
                    effectFragment.takeSnapshot();
                }
            }
        });
    }

    /**
     * The child's controls exist from here on, so a waiting image is handed on now.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (imagePending && sourceBitmap != null) {
            showImage();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
