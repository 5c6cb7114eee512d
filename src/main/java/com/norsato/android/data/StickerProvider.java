/*
 * Builds the sticker picker's data. createStickers makes eight enabled NavItem entries, each with
 * a localized name from string resources, a list icon drawable and a number from 112 to 119.
 * getStickerFrameIds returns the ordered drawable ids for each category. The two methods list
 * their categories in the same order, blush first and heart crown last, so row i of
 * getStickerFrameIds has the same name stem as item i of createStickers. Neither method keeps
 * state, and both build new arrays on every call.
 */
package com.norsato.android.data;

import android.content.Context;

import beauty.plus.sweet.snap.camera.R;

import com.norsato.android.stickerlibrary.NavItem;

/**
 * Holds no instance state; both methods are static and need no object.
 */
public class StickerProvider {
    /**
     * The Context is used only to resolve each item's name from string resources. The third
     * NavItem argument runs consecutively from 112 to 119 in list order and is passed through
     * unchanged, so a new entry needs its own value chosen here.
     */
    public static NavItem[] createStickers(Context context) {
        // The length must equal the number of items created below. A ninth assignment into this
        // 8-slot array would throw ArrayIndexOutOfBoundsException, and fewer items would leave
        // null slots at the end for callers to hit.
        NavItem[] stickers = new NavItem[8];

        int index = 0;
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_blush),
                R.drawable.list_sticker_blush, 112);
        // Each pair of lines stores a new item at index and then enables it through
        // stickers[index++]. The post-increment yields the old value, so setEnabled targets the
        // item just stored before index moves on. Trace: index 0 stores blush, enables stickers[0]
        // and becomes 1; after the eighth pair index is 8, matching the array length.
        stickers[index++].setEnabled(true);
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_light),
                R.drawable.list_sticker_light, 113);
        stickers[index++].setEnabled(true);
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_eye),
                R.drawable.list_sticker_eye, 114);
        stickers[index++].setEnabled(true);
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_snap_rainbow),
                R.drawable.list_sticker_snap_rainbow, 115);
        stickers[index++].setEnabled(true);
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_face),
                R.drawable.list_sticker_face, 116);
        stickers[index++].setEnabled(true);
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_mask),
                R.drawable.list_sticker_mask, 117);
        stickers[index++].setEnabled(true);
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_butterfly_crown),
                R.drawable.list_sticker_butterfly_crown, 118);
        stickers[index++].setEnabled(true);
        stickers[index] = new NavItem(context.getString(R.string.sticker_navigation_name_list_heart_crown),
                R.drawable.list_sticker_heart_crown, 119);
        stickers[index++].setEnabled(true);

        // The array is new on every call, so a caller may reorder or change it without affecting
        // later calls.
        return stickers;
    }

    /**
     * Returns a jagged array with one row per sticker category, in the same order as
     * createStickers, and each row's drawable ids in ascending numeric suffix. Row lengths differ
     * (6, 18, 19, 18, 21, 13, 25, 28), so loops must use each row's own length rather than a
     * shared count.
     */
    public static int[][] getStickerFrameIds() {
        // The initializer runs on every call and allocates new inner arrays, so no two calls share
        // a row. A new category needs a row here in the same position as its NavItem in
        // createStickers.
        final int[][] stickerFrameIds = {
                {R.drawable.sticker_blush_001,R.drawable.sticker_blush_002,R.drawable.sticker_blush_003,R.drawable.sticker_blush_004,R.drawable.sticker_blush_005,R.drawable.sticker_blush_006},
                {R.drawable.sticker_light_001,R.drawable.sticker_light_002,R.drawable.sticker_light_003,R.drawable.sticker_light_004,R.drawable.sticker_light_005,R.drawable.sticker_light_006,R.drawable.sticker_light_007,R.drawable.sticker_light_008,R.drawable.sticker_light_009,R.drawable.sticker_light_010,R.drawable.sticker_light_011,R.drawable.sticker_light_012,R.drawable.sticker_light_013,R.drawable.sticker_light_014,R.drawable.sticker_light_015,R.drawable.sticker_light_016,R.drawable.sticker_light_017,R.drawable.sticker_light_018},
                {R.drawable.sticker_eye_001,R.drawable.sticker_eye_002,R.drawable.sticker_eye_003,R.drawable.sticker_eye_004,R.drawable.sticker_eye_005,R.drawable.sticker_eye_006,R.drawable.sticker_eye_007,R.drawable.sticker_eye_008,R.drawable.sticker_eye_009,R.drawable.sticker_eye_010,R.drawable.sticker_eye_011,R.drawable.sticker_eye_012,R.drawable.sticker_eye_013,R.drawable.sticker_eye_014,R.drawable.sticker_eye_015,R.drawable.sticker_eye_016,R.drawable.sticker_eye_017,R.drawable.sticker_eye_018,R.drawable.sticker_eye_019},
                {R.drawable.sticker_snap_rainbow_001,R.drawable.sticker_snap_rainbow_002,R.drawable.sticker_snap_rainbow_003,R.drawable.sticker_snap_rainbow_004,R.drawable.sticker_snap_rainbow_005,R.drawable.sticker_snap_rainbow_006,R.drawable.sticker_snap_rainbow_007,R.drawable.sticker_snap_rainbow_008,R.drawable.sticker_snap_rainbow_009,R.drawable.sticker_snap_rainbow_010,R.drawable.sticker_snap_rainbow_011,R.drawable.sticker_snap_rainbow_012,R.drawable.sticker_snap_rainbow_013,R.drawable.sticker_snap_rainbow_014,R.drawable.sticker_snap_rainbow_015,R.drawable.sticker_snap_rainbow_016,R.drawable.sticker_snap_rainbow_017,R.drawable.sticker_snap_rainbow_018},
                {R.drawable.sticker_face_001,R.drawable.sticker_face_002,R.drawable.sticker_face_003,R.drawable.sticker_face_004,R.drawable.sticker_face_005,R.drawable.sticker_face_006,R.drawable.sticker_face_007,R.drawable.sticker_face_008,R.drawable.sticker_face_009,R.drawable.sticker_face_010,R.drawable.sticker_face_011,R.drawable.sticker_face_012,R.drawable.sticker_face_013,R.drawable.sticker_face_014,R.drawable.sticker_face_015,R.drawable.sticker_face_016,R.drawable.sticker_face_017,R.drawable.sticker_face_018,R.drawable.sticker_face_019,R.drawable.sticker_face_020,R.drawable.sticker_face_021},
                {R.drawable.sticker_mask_001,R.drawable.sticker_mask_002,R.drawable.sticker_mask_003,R.drawable.sticker_mask_004,R.drawable.sticker_mask_005,R.drawable.sticker_mask_006,R.drawable.sticker_mask_007,R.drawable.sticker_mask_008,R.drawable.sticker_mask_009,R.drawable.sticker_mask_010,R.drawable.sticker_mask_011,R.drawable.sticker_mask_012,R.drawable.sticker_mask_013},
                {R.drawable.sticker_butterfly_crown_001,R.drawable.sticker_butterfly_crown_002,R.drawable.sticker_butterfly_crown_003,R.drawable.sticker_butterfly_crown_004,R.drawable.sticker_butterfly_crown_005,R.drawable.sticker_butterfly_crown_006,R.drawable.sticker_butterfly_crown_007,R.drawable.sticker_butterfly_crown_008,R.drawable.sticker_butterfly_crown_009,R.drawable.sticker_butterfly_crown_010,R.drawable.sticker_butterfly_crown_011,R.drawable.sticker_butterfly_crown_012,R.drawable.sticker_butterfly_crown_013,R.drawable.sticker_butterfly_crown_014,R.drawable.sticker_butterfly_crown_015,R.drawable.sticker_butterfly_crown_016,R.drawable.sticker_butterfly_crown_017,R.drawable.sticker_butterfly_crown_018,R.drawable.sticker_butterfly_crown_019,R.drawable.sticker_butterfly_crown_020,R.drawable.sticker_butterfly_crown_021,R.drawable.sticker_butterfly_crown_022,R.drawable.sticker_butterfly_crown_023,R.drawable.sticker_butterfly_crown_024,R.drawable.sticker_butterfly_crown_025},
                {R.drawable.sticker_heart_crown_001,R.drawable.sticker_heart_crown_002,R.drawable.sticker_heart_crown_003,R.drawable.sticker_heart_crown_004,R.drawable.sticker_heart_crown_005,R.drawable.sticker_heart_crown_006,R.drawable.sticker_heart_crown_007,R.drawable.sticker_heart_crown_008,R.drawable.sticker_heart_crown_009,R.drawable.sticker_heart_crown_010,R.drawable.sticker_heart_crown_011,R.drawable.sticker_heart_crown_012,R.drawable.sticker_heart_crown_013,R.drawable.sticker_heart_crown_014,R.drawable.sticker_heart_crown_015,R.drawable.sticker_heart_crown_016,R.drawable.sticker_heart_crown_017,R.drawable.sticker_heart_crown_018,R.drawable.sticker_heart_crown_019,R.drawable.sticker_heart_crown_020,R.drawable.sticker_heart_crown_021,R.drawable.sticker_heart_crown_022,R.drawable.sticker_heart_crown_023,R.drawable.sticker_heart_crown_024,R.drawable.sticker_heart_crown_025,R.drawable.sticker_heart_crown_026,R.drawable.sticker_heart_crown_027,R.drawable.sticker_heart_crown_028},
        };
        return stickerFrameIds;
    }


}
