/*
 * Feeds a pager one fragment per TabItem, in list order. The page count is the size of the tab
 * list.
 */
package com.quavelio.ppwn.adpt.cta;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quavelio.ppwn.model.TabItem;

import java.util.ArrayList;

/**
 * One page per account tab.
 */
public class AccountPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<TabItem> tabs;

    public AccountPagerAdapter(FragmentManager fm, ArrayList<TabItem> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager has no fragment for the position
        // yet. After that, the fragment is found again by its tag instead of being asked for anew.
        return tabs.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
