package com.norsato.android.model;

/**
 * One background pattern, or one group of them: a drawable, or a file (or folder) on disk.
 */
public class PatternItem {
    public int resId;
    public boolean isFile;
    public String path;

    public PatternItem(int resId) {
        this.resId = resId;
    }

    public PatternItem(String path) {
        this.path = path;
        this.isFile = true;
    }
}
