package com.norsato.android.canvas;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A placed text: what it says, its font (an asset file), colours and alignment, and (from
 * TextData) where it stands.
 */
public class TextStyle extends TextData {
    public String text = "";
    public String fontFile;
    public int textColor = Color.WHITE;
    public int bgColor = Color.TRANSPARENT;
    /** Index into TextManager.ALIGNMENTS: centre, left, right. */
    public int align = 0;
    /** The loaded font file; null draws the default font. */
    public transient Typeface typeface;

    public TextStyle() {
    }

    TextStyle(Parcel in) {
        super(in);
        text = in.readString();
        fontFile = in.readString();
        textColor = in.readInt();
        bgColor = in.readInt();
        align = in.readInt();
    }

    /** True while the text has not been moved, scaled or turned. */
    public boolean usesDefaultMatrix() {
        return getMatrix().isIdentity();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeString(fontFile);
        dest.writeInt(textColor);
        dest.writeInt(bgColor);
        dest.writeInt(align);
    }

    public static final Parcelable.Creator<TextStyle> CREATOR = new Parcelable.Creator<TextStyle>() {
        @Override
        public TextStyle createFromParcel(Parcel in) {
            return new TextStyle(in);
        }

        @Override
        public TextStyle[] newArray(int size) {
            return new TextStyle[size];
        }
    };
}
