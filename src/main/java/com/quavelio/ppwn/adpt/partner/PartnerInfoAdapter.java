/*
 * Supplies one pager page per tab item, taking each page's fragment from its tab item. The page
 * count is fixed from the list size at construction, so later changes to the list do not change
 * the count.
 */
package com.quavelio.ppwn.adpt.partner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quavelio.ppwn.model.TabItem;

import java.util.ArrayList;

public class PartnerInfoAdapter extends FragmentPagerAdapter {

    private int PAGE_COUNT;
    private ArrayList<TabItem> partnerTabEnum;

    public PartnerInfoAdapter(FragmentManager fm, ArrayList<TabItem> partnerTabEnum) {
        super(fm);
        PAGE_COUNT = partnerTabEnum.size();
        this.partnerTabEnum = partnerTabEnum;
    }

    @Override
    public Fragment getItem(int position) {
        return partnerTabEnum.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
