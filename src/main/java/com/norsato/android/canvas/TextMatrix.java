package com.norsato.android.canvas;

import android.graphics.Matrix;

/**
 * The matrix of a placed text or sticker.
 */
public class TextMatrix extends Matrix {

    public TextMatrix() {
    }

    public TextMatrix(Matrix src) {
        super(src);
    }
}
