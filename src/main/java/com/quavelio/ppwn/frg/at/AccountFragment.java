/*
 * Hosts the account area as a tab pager. onCreate decides which tabs exist: profile always, and
 * shopping and discussion only for app type 0 and only when their stored hide flags are 0. It
 * builds the pager adapter on the child fragment manager. loadAccount shows exactly one of three
 * layouts: the tabs when online and logged in, a login prompt when online but logged out, or a
 * retry screen when offline. The login button starts LgnAct for a result, and a successful return
 * reloads. Tapping a tab moves the pager, records the index in lastTab and recolours the strip
 * through setTabColor.
 */
package com.quavelio.ppwn.frg.at;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.adpt.cta.AccountPagerAdapter;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.TabItem;
import com.quavelio.ppwn.wdg.tl.AccountTabLayout;

import java.util.ArrayList;

public class AccountFragment extends Fragment {

    private static final String TAG = AccountFragment.class.getSimpleName();
    public static int ACCOUNT_APP = 0;

    private PrefManager prefManager;
    private View rootView;

    private ViewHolder viewHolder;
    private AccountPagerAdapter pagerAdapter;
    private ArrayList<TabItem> accountTabEnum;
    /**
     * The index of the last selected tab. It starts at 0, the profile tab, and outlives view
     * rebuilds while this instance lives, so loadAccount returns to it.
     */
    private int lastTab;

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Only a successful login reloads; a cancelled login leaves the login prompt on
            // screen.
            case Utility.REQUEST_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    loadAccount();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because the tab list below depends on the stored hide flags, before
        // any view exists.
        prefManager = new PrefManager(getActivity());

        accountTabEnum = new ArrayList<>();
        // The tab fragments are created once per AccountFragment, in this order, which fixes their
        // indexes. For example, with app type 0 and only discussion hidden, the tabs are profile
        // at 0 and shopping at 1.
        accountTabEnum.add(new TabItem(R.string.menu_tab_account_profile, AccountProfileFragment.newInstance()));

        // shopping and discussion tabs only for app type 0
        if (getResources().getInteger(R.integer.app_type) == 0) {
            if (prefManager.getHideAccountShopping() == 0) {
                accountTabEnum.add(new TabItem(R.string.menu_tab_account_shopping, AccountShoppingFragment.newInstance()));
            }

            if (prefManager.getHideAccountDiscussion() == 0) {
                accountTabEnum.add(new TabItem(R.string.menu_tab_account_discussion, AccountDiscussionFragment.newInstance()));
            }
        }

        // The child fragment manager nests the tab fragments inside this fragment.
        pagerAdapter = new AccountPagerAdapter(getChildFragmentManager(), accountTabEnum);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_act, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        viewHolder.toolbarTitle.setText(getString(R.string.account_toolbar_title));

        viewHolder.needLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the fragment so that the login result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(getActivity(), LgnAct.class), Utility.REQUEST_LOGIN);
            }
        });

        viewHolder.noConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAccount();
            }
        });

        // hide tab menu for app types 1 and 2 or when there is only 1 tab
        if (getResources().getInteger(R.integer.app_type) == 1 || getResources().getInteger(R.integer.app_type) == 2
                || accountTabEnum.size() <= 1) {
            viewHolder.accountTabLayout.setVisibility(View.GONE);
        }

        loadAccount();
    }

    private void loadAccount() {
        if (Utility.isOnline(getActivity())) {
            // This uses the PrefManager created in onCreate, so login state is read through that
            // same instance on every reload.
            if (prefManager.isLoggedIn()) {
                viewHolder.mainLayout.setVisibility(View.VISIBLE);
                viewHolder.noConnectionLayout.setVisibility(View.GONE);
                viewHolder.needLoginLayout.setVisibility(View.GONE);

                // This runs on each successful load, including after a retry or a login return,
                // setting the adapter and creating the tabs again from accountTabEnum.
                setAccountTabLayout();
                // lastTab only ever holds a position from this tab list, so getTabAt returns a tab
                // here.
                viewHolder.accountTabLayout.getTabAt(lastTab).select();
                // The colours follow the pager's current item, not lastTab.
                setTabColor();
            } else {
                viewHolder.mainLayout.setVisibility(View.GONE);
                viewHolder.noConnectionLayout.setVisibility(View.GONE);
                viewHolder.needLoginLayout.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.mainLayout.setVisibility(View.GONE);
            viewHolder.noConnectionLayout.setVisibility(View.VISIBLE);
            viewHolder.needLoginLayout.setVisibility(View.GONE);
        }
    }

    // set tab layout
    private void setAccountTabLayout() {
        viewHolder.accountPager.setAdapter(pagerAdapter);
        viewHolder.accountTabLayout.createTabs(accountTabEnum);

        // The page listener keeps the tab strip in step with swipes, and the tab listener below
        // keeps the pager in step with taps.
        viewHolder.accountPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.accountTabLayout));
        viewHolder.accountTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // false jumps straight to the page without a scroll animation.
                viewHolder.accountPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    // set tab menu and bar color
    private void setTabColor() {
        int selectedPosition = viewHolder.accountPager.getCurrentItem();

        for (int i = 0; i < accountTabEnum.size(); i++) {
            // Every tab must have a custom view containing tab_menu_text and tab_menu_line;
            // otherwise this throws a NullPointerException.
            View v = viewHolder.accountTabLayout.getTabAt(i).getCustomView();
            TextView tv = v.findViewById(R.id.tab_menu_text);
            View line = v.findViewById(R.id.tab_menu_line);

            // The selected tab takes the app colour from Utility; every other tab gets the
            // inactive text colour, a white background and the inactive line colour.
            if (selectedPosition == i) {
                Utility.changeTextColor(getContext(), tv);
                Utility.changeBackgroundColor(getContext(), line);
            } else {
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_text_inactive));
                tv.setBackgroundColor(Color.WHITE);
                line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_line_inactive));
            }
        }
    }

    // for view holder pattern
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ViewPager accountPager;
        public final AccountTabLayout accountTabLayout;
        public final RelativeLayout mainLayout;
        public final RelativeLayout noConnectionLayout;
        public final Button noConnectionButton;
        public final RelativeLayout needLoginLayout;
        public final Button needLoginButton;

        /**
         * The toolbar title belongs to the host activity's layout; all other views come from this
         * fragment's own layout.
         */
        public ViewHolder(View view, Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            accountPager = view.findViewById(R.id.account_pager);
            accountTabLayout = view.findViewById(R.id.account_tab);
            mainLayout = view.findViewById(R.id.main_layout);
            noConnectionLayout = view.findViewById(R.id.no_connection_layout);
            noConnectionButton = view.findViewById(R.id.no_connection_button);
            needLoginLayout = view.findViewById(R.id.need_login_layout);
            needLoginButton = view.findViewById(R.id.need_login_button);
        }
    }
}
