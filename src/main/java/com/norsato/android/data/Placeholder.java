package com.norsato.android.data;

import android.view.View;

import com.norsato.android.framelibrary.Frame;

import java.util.Arrays;
import java.util.List;

import beauty.plus.sweet.snap.camera.R;

public class Placeholder {
    /**
     * The frame strip; entry 0 is "no frame". x, y: where the window starts in the frame art.
     */
    public static final List<Frame> frames = Arrays.asList(
            new Frame(R.drawable.frame_none, 0, 0, 0),
            new Frame(R.drawable.frame_1, R.drawable.frame_mask_1, 5, 5),
            new Frame(R.drawable.frame_2, R.drawable.frame_mask_2, 7, 7),
            new Frame(R.drawable.frame_3, R.drawable.frame_mask_3, 6, 6),
            new Frame(R.drawable.frame_4, R.drawable.frame_mask_4, 4, 4));

    /**
     * Always returns null.
     */
    public static View getEmptyView() {
        return null;
    }

}
