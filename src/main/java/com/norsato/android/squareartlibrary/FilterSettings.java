/*
 * Holds one set of image adjustments, storing each slider position (0..100, with 50 as neutral) in
 * internal units through paired setters and getters. differsFrom compares every adjustment field
 * and the effect model, but not the id or revision. New instances take ids from a shared atomic
 * counter. Copies keep the id and revision, and the effect is deep-copied. Parcel writing and
 * reading must keep the same field order.
 */
package com.norsato.android.squareartlibrary;

import android.os.Parcel;
import android.os.Parcelable;

import com.norsato.android.tiltshift.EffectModel;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class FilterSettings implements Parcelable, Serializable {
    private static final String TAG = FilterSettings.class.getSimpleName();
    /**
     * Shared by all instances; getAndIncrement gives each default-constructed instance its own id,
     * even across threads.
     */
    public static AtomicInteger idCounter = new AtomicInteger();
    int temperature;
    int tint;
    int highlight;
    int scale;
    private int shift;
    int vignette;
    int grain;
    int fade;
    int blur;
    int strength = 0;
    float brightness = 0.0f;
    int revision = 0;
    float contrast = 0.0f;
    float opacity = 0.0f;
    int instanceId;
    int adjustmentType;

    EffectModel effect;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    public FilterSettings(Parcel in) {
        temperature = in.readInt();
        tint = in.readInt();
        highlight = in.readInt();
        scale = in.readInt();
        shift = in.readInt();
        vignette = in.readInt();
        grain = in.readInt();
        fade = in.readInt();
        blur = in.readInt();
        revision = in.readInt();
        opacity = in.readFloat();
        strength = in.readInt();
        brightness = in.readFloat();
        contrast = in.readFloat();
        instanceId = in.readInt();
        effect = (EffectModel) in.readParcelable(EffectModel.class.getClassLoader());
    }

    public FilterSettings() {
        // effect is still null here, so reset leaves it null.
        reset();
        instanceId = idCounter.getAndIncrement();
        revision = 0;
    }

    public FilterSettings(FilterSettings other) {
        // Takes id and revision from other and draws no new id.
        copyFrom(other);
    }

    /**
     * Null params on either side count as unchanged; only a type mismatch, or non-null params that
     * fail matches, report a change.
     */
    private boolean hasEffectChanged(FilterSettings other) {
        if (this.effect == null && other.effect == null)
            return false;
        if (this.effect == null || other.effect == null)
            return true;
        else if (this.effect.type != other.effect.type) {
            return true;
        } else {
            if (this.effect.getParams() != null && other.effect.getParams() != null) {
                if (!this.effect.getParams().matches(other.effect.getParams()))
                    return true;
            }
        }
        return false;
    }

    public int getId() {
        return instanceId;
    }

    public void setId(int id) {
        this.instanceId = id;
    }

    public boolean differsFrom(FilterSettings other) {
        // Exact float comparison, so any stored difference in opacity, brightness or contrast
        // counts as a change.
        boolean basicSettingsChanged = this.tint != other.tint || this.temperature != other.temperature
                || this.scale != other.scale || this.highlight != other.highlight || this.shift != other.shift || this.opacity != other.opacity
                || this.strength != other.strength || this.brightness != other.brightness || this.contrast != other.contrast
                || this.grain != other.grain || this.blur != other.blur || this.fade != other.fade || this.vignette != other.vignette;
        return basicSettingsChanged || hasEffectChanged(other);
    }

    public void reset() {
        this.temperature = 0;
        this.tint = 0;
        this.highlight = 0;
        this.scale = 50;
        this.shift = 0;
        this.vignette = 0;
        this.grain = 0;
        this.fade = 0;
        this.blur = 0;
        this.opacity = 0.0f;
        this.strength = 0;
        this.brightness = 0.0f;
        this.contrast = 0.0f;
        // Keeps the existing effect object and only sets its type to NONE; id and revision are
        // untouched.
        if (effect != null)
            this.effect.type = EffectModel.EffectType.NONE;
    }

    public void setHighlight(int v) {
        // For example, a slider value of 30 is stored as -40, and getHighlight maps it back to 30.
        this.highlight = 2 * (v - 50);
    }

    public void copyFrom(FilterSettings other) {
        this.temperature = other.temperature;
        this.highlight = other.highlight;
        this.tint = other.tint;
        this.scale = other.scale;
        this.shift = other.shift;
        this.vignette = other.vignette;
        this.grain = other.grain;
        this.fade = other.fade;
        this.blur = other.blur;
        this.opacity = other.opacity;
        this.strength = other.strength;
        this.brightness = other.brightness;
        this.contrast = other.contrast;
        this.revision = other.revision;
        this.instanceId = other.instanceId;
        // Deep copy, so editing this effect leaves other's untouched.
        if (other.effect != null)
            this.effect = new EffectModel(other.effect);
        else
            this.effect = null;
    }

    /**
     * Works on the internal value, so a slider value of 30 (stored as -40) returns 40.
     */
    public int getNegatedHighlight() {
        return -highlight;
    }

    public void setTint(int v) {
        this.tint = 2 * (v - 50);
    }

    public int getTint() {
        return (tint / 2) + 50;
    }

    public void setTemperature(int v) {
        int offset = v - 50;
        // Below neutral uses 3 units per step and above it 5; 40 → -30 and 60 → 50. getTemperature
        // divides by the matching factor to return 40 and 60.
        this.temperature = offset < 0 ? 3 * offset : 5 * offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTemperature() {
        return (temperature < 0 ? temperature / 3 : temperature / 5) + 50;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getHighlight() {
        return (highlight / 2) + 50;
    }

    public void setShift(int v) {
        // Stored as a signed offset: 70 → 20. getShift returns 20 and getShiftOffset returns 70.
        this.shift = v - 50;
    }

    public float getScale() {
        // scale is stored as given, so the default 50 reads as 1.0 and 100 as 2.0.
        return scale / 50.0f;
    }

    public void setOpacity(int v) {
        // Stored as 0..1. getOpacity rounds back to a whole percent.
        this.opacity = v / 100.0f;
    }

    public int getShift() {
        return shift;
    }

    public void setStrength(int v) {
        // Quartered, capped at 25 and truncated: 37 → 9.25 → 9, so getStrengthRaw returns 36.
        // Anything above 100 stores 25.
        float s = (v / 4.0f);
        this.strength = (int) (s > 25 ? 25 : s);
    }

    public int getShiftOffset() {
        return shift + 50;
    }

    public void setBrightness(int v) {
        // Centered and divided by 255: 100 → 50/255 ≈ 0.196.
        this.brightness = (v - 50) / 255.0f;
    }

    public int getOpacity() {
        return Math.round(100.0f * opacity);
    }

    public void setContrast(int v) {
        this.contrast = (v - 50) / 255.0f;
    }

    public int getStrengthRaw() {
        return 4 * strength;
    }

    public int getBrightness() {
        // The (int) cast truncates toward zero rather than rounding.
        return (int) (50.0f + 255.0f * brightness);
    }

    public int getContrast() {
        return (int) (50.0f + 255.0f * this.contrast);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field.
        dest.writeInt(temperature);
        dest.writeInt(tint);
        dest.writeInt(highlight);
        dest.writeInt(scale);
        dest.writeInt(shift);
        dest.writeInt(vignette);
        dest.writeInt(grain);
        dest.writeInt(fade);
        dest.writeInt(blur);
        dest.writeInt(revision);
        dest.writeFloat(opacity);
        dest.writeInt(strength);
        dest.writeFloat(brightness);
        dest.writeFloat(contrast);
        dest.writeInt(instanceId);
        dest.writeParcelable(effect, flags);
    }

    static class ParcelCreator implements Parcelable.Creator<FilterSettings> {

        @Override
        public FilterSettings createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public FilterSettings[] newArray(int size) {
            return createArray(size);
        }

        public FilterSettings create(Parcel source) {
            return new FilterSettings(source);
        }

        public FilterSettings[] createArray(int size) {
            return new FilterSettings[size];
        }

    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FilterSettings> CREATOR = new ParcelCreator();
}
