/*
 * Hosts the tilt-shift editor. The caller supplies bitmaps, a model and a listener, and
 * onCreateView adds a TiltView to the layout's container and wires the four buttons to one click
 * listener. The linear and radial buttons change the working model's type and redraw, a touch
 * moves its centre, OK sends a copy to onApply and cancel calls onCancel. The view reads these
 * fields at every draw and draws nothing without a preview. The zone's size is not changed
 * anywhere here.
 */
package com.norsato.android.tiltshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import beauty.plus.sweet.snap.camera.R;

/**
 * Lets the user place a linear or radial sharp zone on the preview by touch. It edits its own
 * copy of the model, so cancel leaves the caller's model as it was; apply hands the copy on.
 */
public class TiltShiftFragment extends Fragment {

    public Bitmap previewBitmap;
    public Bitmap blurredBitmap;
    EffectModel effectModel = new EffectModel(EffectModel.EffectType.LINEAR);
    TiltShiftListener listener;
    TiltView tiltView;

    public interface TiltShiftListener {
        void onCancel();

        void onApply(EffectModel effectModel);
    }

    public void setBitmaps(Bitmap preview, Bitmap blurred) {
        previewBitmap = preview;
        blurredBitmap = blurred;
    }

    /**
     * A missing model, or one of type NONE, starts as a linear zone.
     */
    public void setEffectModel(EffectModel model) {
        effectModel = model == null ? new EffectModel(EffectModel.EffectType.LINEAR) : new EffectModel(model);
        if (effectModel.type == EffectModel.EffectType.NONE) {
            effectModel.type = EffectModel.EffectType.LINEAR;
        }
    }

    public void setTiltShiftListener(TiltShiftListener listener) {
        this.listener = listener;
    }

    public void onBackPressed() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tilt_shift, container, false);
        tiltView = new TiltView(getActivity());
        ((FrameLayout) view.findViewById(R.id.tilt_view_container)).addView(tiltView);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.button_tilt_linear) {
                    effectModel.type = EffectModel.EffectType.LINEAR;
                    tiltView.invalidate();
                } else if (id == R.id.button_tilt_radial) {
                    effectModel.type = EffectModel.EffectType.RADIAL;
                    tiltView.invalidate();
                } else if (id == R.id.button_tilt_ok) {
                    if (listener != null) {
                        // A new copy per OK, so later touches in the still-open editor don't
                        // change a model already handed to the listener.
                        listener.onApply(new EffectModel(effectModel));
                    }
                } else if (id == R.id.button_tilt_cancel) {
                    // Cancel takes the same route as onBackPressed: both end in onCancel, and both
                    // do nothing without a listener.
                    onBackPressed();
                }
            }
        };
        view.findViewById(R.id.button_tilt_linear).setOnClickListener(clickListener);
        view.findViewById(R.id.button_tilt_radial).setOnClickListener(clickListener);
        view.findViewById(R.id.button_tilt_ok).setOnClickListener(clickListener);
        view.findViewById(R.id.button_tilt_cancel).setOnClickListener(clickListener);
        return view;
    }

    /**
     * Shows the preview fitted and centred, with the zone rendered over it; a touch moves the
     * zone's centre to the touched point.
     */
    class TiltView extends View {
        float scale;
        float left;
        float top;

        TiltView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (previewBitmap == null || previewBitmap.isRecycled()) {
                return;
            }
            int bw = previewBitmap.getWidth();
            int bh = previewBitmap.getHeight();
            // Fits the whole bitmap. Example: a 1080×1500 view and an 800×600 preview give scale
            // min(1.35, 2.5) = 1.35, left 0 and top (1500 − 810) / 2 = 345.
            scale = Math.min(getWidth() / (float) bw, getHeight() / (float) bh);
            left = (getWidth() - bw * scale) / 2;
            top = (getHeight() - bh * scale) / 2;
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            canvas.drawBitmap(previewBitmap, 0, 0, null);
            if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                // Called inside the translate and scale, so it works in bitmap pixels (bw × bh)
                // and the zone lines up with the preview at any view size.
                TiltRenderer.render(canvas, blurredBitmap, bw, bh, effectModel);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // scale stays 0 until the first draw with a preview, so touches before that are
            // ignored and the division below never divides by zero.
            if (previewBitmap == null || scale <= 0) {
                return false;
            }
            EffectModel.Params p = effectModel.getParams();
            // Maps the touch back to bitmap fractions, clamped to 0..1 so a touch in the letterbox
            // puts the centre on the edge. With the numbers above, a touch at (540, 750) gives x =
            // 540 / 1.35 / 800 = 0.5 and y = 405 / 1.35 / 600 = 0.5.
            p.x = Math.max(0, Math.min(1, (event.getX() - left) / scale / previewBitmap.getWidth()));
            p.y = Math.max(0, Math.min(1, (event.getY() - top) / scale / previewBitmap.getHeight()));
            invalidate();
            // Returning true for every event brings the whole gesture here, so the centre follows
            // the moving finger.
            return true;
        }
    }
}
