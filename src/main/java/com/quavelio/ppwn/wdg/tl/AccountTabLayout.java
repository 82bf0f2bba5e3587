package com.quavelio.ppwn.wdg.tl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.model.TabItem;

import java.util.ArrayList;

/**
 * The account's tab bar: one tab per tab item, its custom view holding the title (tab_menu_text)
 * and the line under it (tab_menu_line).
 */
public class AccountTabLayout extends TabLayout {
    public AccountTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void createTabs(ArrayList<TabItem> tabs) {
        removeAllTabs();
        for (TabItem tab : tabs) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.account_tab_menu, this, false);
            ((TextView) view.findViewById(R.id.tab_menu_text)).setText(tab.getTitleId());
            addTab(newTab().setCustomView(view), false);
        }
    }
}
