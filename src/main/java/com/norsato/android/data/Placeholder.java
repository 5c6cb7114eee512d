package com.norsato.android.data;

import android.view.View;

import com.norsato.android.framelibrary.Frame;

import java.util.List;

public class Placeholder {
    /**
     * Always null; callers must handle null.
     */
    public static final List<Frame> frames = null;

    /**
     * Always returns null.
     */
    public static View getEmptyView() {
        return null;
    }

}
