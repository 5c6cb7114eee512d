package com.norsato.android.canvas;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a placed text or sticker stands: its screen matrix, and (after a touch-up) the same
 * matrix relative to the picture's matrix of that moment, so it can follow the picture.
 */
public class TextData implements Parcelable {
    TextMatrix matrix = new TextMatrix();
    TextMatrix localMatrix;

    public TextData() {
    }

    protected TextData(Parcel in) {
        matrix.setValues(in.createFloatArray());
        if (in.readInt() == 1) {
            localMatrix = new TextMatrix();
            localMatrix.setValues(in.createFloatArray());
        }
    }

    public TextMatrix getMatrix() {
        return matrix;
    }

    public TextMatrix getLocalMatrix() {
        return localMatrix;
    }

    /**
     * Records the picture's matrix: the local matrix becomes the screen matrix with it undone.
     */
    public void setGlobalMatrix(Matrix global) {
        Matrix inverse = new Matrix();
        global.invert(inverse);
        localMatrix = new TextMatrix(matrix);
        localMatrix.postConcat(inverse);
    }

    static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(values(matrix));
        dest.writeInt(localMatrix == null ? 0 : 1);
        if (localMatrix != null) dest.writeFloatArray(values(localMatrix));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
