package com.norsato.android.stickerlibrary;

/**
 * One sticker of the gallery grid: its drawable and whether it is picked (selectionCount 1).
 */
public class Sticker {
    public int resId;
    public int selectionCount = 0;
    public boolean enabled = true;

    public Sticker(int resId) {
        this.resId = resId;
    }
}
