package com.norsato.android.tiltshift;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A tilt-shift effect: its kind and where its sharp zone lies. Position and size are fractions of
 * the picture, so one model fits the preview and the full image alike.
 */
public class EffectModel implements Parcelable, Serializable {

    public enum EffectType {
        NONE, LINEAR, RADIAL
    }

    /**
     * The sharp zone: centre (x, y) as fractions of width and height; size is the half height of
     * the band (LINEAR) or the radius of the circle (RADIAL), as a fraction of the shorter side.
     */
    public static class Params implements Serializable {
        public float x = 0.5f;
        public float y = 0.5f;
        public float size = 0.15f;

        public boolean matches(Params other) {
            return x == other.x && y == other.y && size == other.size;
        }
    }

    public EffectType type;
    Params params = new Params();

    public EffectModel(EffectType type) {
        this.type = type;
    }

    public EffectModel(EffectModel other) {
        type = other.type;
        params.x = other.params.x;
        params.y = other.params.y;
        params.size = other.params.size;
    }

    public Params getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeFloat(params.x);
        dest.writeFloat(params.y);
        dest.writeFloat(params.size);
    }

    public static final Parcelable.Creator<EffectModel> CREATOR = new Parcelable.Creator<EffectModel>() {
        @Override
        public EffectModel createFromParcel(Parcel in) {
            EffectModel model = new EffectModel(EffectType.values()[in.readInt()]);
            model.params.x = in.readFloat();
            model.params.y = in.readFloat();
            model.params.size = in.readFloat();
            return model;
        }

        @Override
        public EffectModel[] newArray(int size) {
            return new EffectModel[size];
        }
    };
}
