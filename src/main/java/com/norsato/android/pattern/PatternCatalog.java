package com.norsato.android.pattern;

import beauty.plus.sweet.snap.camera.R;

/**
 * Sticker drawables of the 11 fixed categories, one row per category, in the order of the
 * gallery's fixed drawer entries (ids 101 to 111).
 */
public class PatternCatalog {
    public static final int[][] patterns = {
            {R.drawable.sticker_cat_face_001, R.drawable.sticker_cat_face_002},
            {R.drawable.sticker_dog_face_001, R.drawable.sticker_dog_face_002},
            {R.drawable.sticker_cute_001, R.drawable.sticker_cute_002},
            {R.drawable.sticker_emoji_001, R.drawable.sticker_emoji_002},
            {R.drawable.sticker_flower_crown_001, R.drawable.sticker_flower_crown_002},
            {R.drawable.sticker_glasses_001, R.drawable.sticker_glasses_002},
            {R.drawable.sticker_hair_001, R.drawable.sticker_hair_002},
            {R.drawable.sticker_hat_001, R.drawable.sticker_hat_002},
            {R.drawable.sticker_love_001, R.drawable.sticker_love_002},
            {R.drawable.sticker_sparkles_001, R.drawable.sticker_sparkles_002},
            {R.drawable.sticker_text_001, R.drawable.sticker_text_002},
    };
}
