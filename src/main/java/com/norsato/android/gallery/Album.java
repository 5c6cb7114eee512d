package com.norsato.android.gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * One MediaStore bucket: its images' ids, orientations and paths at the same indices, and the
 * items a grid shows for it.
 */
public class Album {
    public int bucketId;
    public String name;
    public long coverId;
    public List<Long> ids = new ArrayList<Long>();
    public List<Integer> orientations = new ArrayList<Integer>();
    public List<String> paths = new ArrayList<String>();
    public List<GalleryItem> items;
}
