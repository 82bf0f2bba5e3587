/*
 * Supplies the search tabs to a FragmentPagerAdapter, one fragment per SearchTabEnum constant in
 * declaration order.
 */
package com.quavelio.ppwn.adpt.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quavelio.ppwn.hlp.Utility;

public class SearchAdapter extends FragmentPagerAdapter {

    /**
     * The tab count is fixed once, when the adapter is created.
     */
    private int PAGE_COUNT = Utility.SearchTabEnum.values().length;

    public SearchAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Position maps to the constant's ordinal, and a new fragment comes from getFragment each
        // time the pager asks for one.
        return Utility.SearchTabEnum.values()[position].getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

}
