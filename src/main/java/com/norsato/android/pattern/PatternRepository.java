package com.norsato.android.pattern;

import android.app.Activity;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.model.PatternItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The background pattern groups: the built-in ones, and the user's own folders of pictures
 * under files/patterns.
 */
public class PatternRepository {

    /**
     * The built-in groups, one row each; a group's first image is its icon.
     */
    public static int[][] patternResources = {
            {R.drawable.pattern_dots_1, R.drawable.pattern_dots_2, R.drawable.pattern_dots_3},
            {R.drawable.pattern_paper_1, R.drawable.pattern_paper_2, R.drawable.pattern_paper_3},
            {R.drawable.pattern_wood_1, R.drawable.pattern_wood_2, R.drawable.pattern_wood_3}
    };

    /**
     * The group list: no pattern, the colour grid, the user's folders that hold pictures, by name,
     * then the built-in groups.
     */
    public static ArrayList<PatternItem> loadGroups(Activity activity) {
        ArrayList<PatternItem> groups = new ArrayList<>();
        groups.add(new PatternItem(R.drawable.pattern_group_none));
        groups.add(new PatternItem(R.drawable.pattern_group_colors));
        File[] dirs = new File(activity.getFilesDir(), "patterns").listFiles();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                if (dir.isDirectory() && !loadItems(dir.getPath()).isEmpty()) {
                    PatternItem group = new PatternItem(dir.getPath());
                    group.resId = R.drawable.pattern_group_user;
                    groups.add(group);
                }
            }
        }
        for (int[] group : patternResources) {
            groups.add(new PatternItem(group[0]));
        }
        return groups;
    }

    /**
     * The pictures of one user folder, by name.
     */
    public static ArrayList<PatternItem> loadItems(String path) {
        ArrayList<PatternItem> items = new ArrayList<>();
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    items.add(new PatternItem(file.getPath()));
                }
            }
        }
        return items;
    }
}
