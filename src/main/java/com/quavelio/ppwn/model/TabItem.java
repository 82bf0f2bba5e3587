/*
 * Bundles a tab's title, icon and icon-colour resource ids with the fragment it shows; all four
 * are final and set only by the constructors.
 */
package com.quavelio.ppwn.model;

import androidx.fragment.app.Fragment;

public class TabItem {

    private final int titleId;

    private final int iconId;

    private final int iconColorId;

    private final Fragment fragment;

    public TabItem(final int titleId, final int iconId, final int iconColorId, final Fragment fragment) {
        this.titleId = titleId;
        this.iconId = iconId;
        this.iconColorId = iconColorId;
        this.fragment = fragment;

    }

    /**
     * A tab with a title only: no icon.
     */
    public TabItem(final int titleId, final Fragment fragment) {
        // Both icon ids become 0, which Android never assigns as a resource id.
        this(titleId, 0, 0, fragment);
    }

    public int getTitleId() {
        return this.titleId;
    }

    public int getIconId() {
        return this.iconId;
    }

    public int getIconColorId() {
        return this.iconColorId;
    }

    public Fragment getFragment() {
        return this.fragment;
    }
}
