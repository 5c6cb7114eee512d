package com.norsato.android.framelibrary;

/**
 * One entry of the frame strip: the frame art, the mask of its window and where that window
 * starts inside the art, in the art's own pixels.
 */
public class Frame {
    public final int frameRes;
    public final int maskRes;
    public final int x;
    public final int y;

    public Frame(int frameRes, int maskRes, int x, int y) {
        this.frameRes = frameRes;
        this.maskRes = maskRes;
        this.x = x;
        this.y = y;
    }
}
