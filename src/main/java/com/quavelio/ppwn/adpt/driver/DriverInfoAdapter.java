/*
 * Supplies the driver info pager with one page per DriverInfoTabEnum constant, in declaration
 * order; page i is the fragment the i-th constant's getFragment returns, and the page count is
 * read once when the adapter is built.
 */
package com.quavelio.ppwn.adpt.driver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quavelio.ppwn.hlp.Utility;

public class DriverInfoAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT = Utility.DriverInfoTabEnum.values().length;

    public DriverInfoAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return Utility.DriverInfoTabEnum.values()[i].getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

}
