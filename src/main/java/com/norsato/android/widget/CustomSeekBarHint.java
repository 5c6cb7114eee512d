package com.norsato.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar whose thumb is handed out so a hint label can follow it.
 */
public class CustomSeekBarHint extends SeekBar {

    public CustomSeekBarHint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return getThumb();
    }
}
