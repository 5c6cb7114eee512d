/*
 * Holds one drawer row's label, icon and flags; the constructor sets only name and icon, so isNew
 * and enabled start false.
 */
package com.norsato.android.stickerlibrary;

/**
 * One category row of the sticker drawer.
 */
public class NavItem {
    public String name;
    public int iconResId;
    public boolean isNew;
    public boolean enabled;

    public NavItem(String name, int iconResId, int id) {
        this.name = name;
        this.iconResId = iconResId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
