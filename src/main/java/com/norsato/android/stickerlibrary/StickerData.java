/*
 * Adds a sticker's drawable and pre-matrix top-left offset to TextData's parcelable state, so
 * placed stickers can be kept in a Bundle.
 */
package com.norsato.android.stickerlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsato.android.canvas.TextData;

/**
 * A placed sticker: its drawable, and where its bitmap's top-left corner lies before the matrix.
 */
public class StickerData extends TextData {
    public int resId;
    public float left;
    public float top;

    public StickerData(int resId) {
        this.resId = resId;
    }

    /**
     * Reads in the same order writeToParcel writes: TextData's fields, then resId, left and top;
     * the two orders must change together.
     */
    StickerData(Parcel in) {
        super(in);
        resId = in.readInt();
        left = in.readFloat();
        top = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(resId);
        dest.writeFloat(left);
        dest.writeFloat(top);
    }

    /**
     * Lets a Bundle rebuild StickerData items, as the placed-sticker list in StickerManager's
     * fragment arguments needs.
     */
    public static final Parcelable.Creator<StickerData> CREATOR = new Parcelable.Creator<StickerData>() {
        @Override
        public StickerData createFromParcel(Parcel in) {
            return new StickerData(in);
        }

        @Override
        public StickerData[] newArray(int size) {
            return new StickerData[size];
        }
    };
}
