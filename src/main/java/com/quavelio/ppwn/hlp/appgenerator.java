/*
 * Builds an app's navigation screen inside a given container. generateLayout picks a layout
 * resource from the app's numeric layout code and a premium flag, inflates it, and passes it to
 * one setup method that attaches adapters, click listeners and theme colors, then returns the main
 * navigation view. Tab, drawer, list, grid and flex setups send taps to helpers that store the
 * tapped index in app.selectedComponent, show that component (inline, as a fragment, or through
 * its first CTA) and ask an AppViewActivity to refresh its menu. Slider variants add a ViewPager
 * that is sized after the first layout pass and then advances on a Timer.
 */
package com.quavelio.ppwn.hlp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ap.AppViewActivity;
import com.quavelio.ppwn.adpt.app.AppSliderAdapter;
import com.quavelio.ppwn.adpt.cmp.ComponentViewRecyclerAdapter;
import com.quavelio.ppwn.adpt.cmp.ComponentViewListAdapter;
import com.quavelio.ppwn.adpt.cmp.ComponentViewPagerAdapter;
import com.quavelio.ppwn.adpt.cmp.ComponentViewDrawerAdapter;
import com.quavelio.ppwn.adpt.cmp.ComponentViewGridAdapter;
import com.quavelio.ppwn.frg.cmpt.ComponentViewFragment;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;
import com.quavelio.ppwn.wdg.ehgv;
import com.quavelio.ppwn.wdg.tl.avtl;

import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

/**
 * Holds only static helpers with no instance state; each call works on the views, App and
 * preferences passed in, and the shared mutable state is the App's selectedComponent.
 */
public class appgenerator {
    private static final String TAG = "appgenerator";

    /**
     * Inflates the layout chosen by app.layout into container and wires it up. Returns the main
     * navigation view (the pager, list, grid or recycler), or null when setup yields none.
     */
    public static Object generateLayout(final Context context, FrameLayout container, final App app, final StringRequest strReq, final SwipeRefreshLayout refreshLayout) {
        Object result = null;
        View view = null;
        // The Account carries only the app's total balance and currency, and is passed to the
        // list, grid and flex setups so CTA handling can use it.
        final Account act = new Account();
        act.balance_total = app.balance_total;
        act.currency = app.currency;

        // Preferences supply the slider premium flag for layouts 6 and 7, the drawer icon color,
        // and are passed on to CTA handling.
        final PrefManager prf = new PrefManager(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing first keeps regenerated layouts from stacking; it also detaches any earlier
        // slider pager, which makes that slider's timer cancel itself on its next tick.
        container.removeAllViews();

        // Navigation bar + Tab
        if(app.layout == 0) {
            // With a null root, the inflated root's own layout_* attributes are ignored and
            // addView below gives it the container's default layout params.
            view = inflater.inflate(R.layout.ap_v_top, null);
            result = setNavigationLayout(context, view, app, strReq, refreshLayout);

        // Navigation bar + Bottom Tab
        } else if (app.layout == 1) {
            view = inflater.inflate(R.layout.ap_view_btm, null);
            result = setNavigationLayout(context, view, app, strReq, refreshLayout);

        // Navigation bar + Drawer
        } else if (app.layout == 2) {
            view = inflater.inflate(R.layout.ap_view_lft, null);
            result = setNavigationDrawerLayout(context, view, app, prf, strReq);

        // Navigation bar + List menu
        } else if (app.layout == 4) {
            view = inflater.inflate(R.layout.ap_view_lst, null);
            result = setNavigationListLayout(context, view, app, refreshLayout, prf, strReq, act);

        // Navigation bar + Grid menu
        } else if (app.layout == 5) {
            view = inflater.inflate(R.layout.ap_v_grid, null);
            result = setNavigationGridLayout(context, view, app, refreshLayout, prf, strReq, act);

        // Navigation bar + List menu + Slider
        } else if (app.layout == 6) {
            // Layouts 6 and 7 check the stored preference flag, while 8 and 9 check
            // app.premium_flag; without the flag each falls back to the plain list or grid with no
            // slider.
            if(prf.getLayoutPremiumFlag()) {
                view = inflater.inflate(R.layout.ap_view_lst_slider, null);
                setSliderLayout(context, view, app);
                result = setNavigationListLayout(context, view, app, refreshLayout, prf, strReq, act);
            }
            else {
                view = inflater.inflate(R.layout.ap_view_lst, null);
                result = setNavigationListLayout(context, view, app, refreshLayout, prf, strReq, act);
            }

        // Navigation bar + Grid menu + Slider
        } else if (app.layout == 7) {
            if(prf.getLayoutPremiumFlag()) {
                view = inflater.inflate(R.layout.ap_v_grid_slider, null);
                setSliderLayout(context, view, app);
                // Only this slider grid variant calls setExpanded(true) on its grid before setup;
                // the plain grid layout leaves it unset.
                ehgv gridList = view.findViewById(R.id.grid_list);
                gridList.setExpanded(true);
                result = setNavigationGridLayout(context, view, app, refreshLayout, prf, strReq, act);
            }
            else {
                view = inflater.inflate(R.layout.ap_v_grid, null);
                result = setNavigationGridLayout(context, view, app, refreshLayout, prf, strReq, act);
            }

        // Navigation bar + Flex menu
        } else if (app.layout == 8) {
            if(app.premium_flag) {
                view = inflater.inflate(R.layout.fragment_app_view_flex, null);
                result = setNavigationFlexLayout(context, view, app, prf, strReq, act);
            }
            else {
                view = inflater.inflate(R.layout.ap_v_grid, null);
                result = setNavigationGridLayout(context, view, app, refreshLayout, prf, strReq, act);
            }

        // Navigation bar + Flex menu + Slider
        } else if (app.layout == 9) {
            if(app.premium_flag) {
                view = inflater.inflate(R.layout.fragment_app_view_flex_slider, null);
                setSliderLayout(context, view, app);

                result = setNavigationFlexLayout(context, view, app, prf, strReq, act);
            }
            else {
                view = inflater.inflate(R.layout.ap_v_grid, null);
                result = setNavigationGridLayout(context, view, app, refreshLayout, prf, strReq, act);
            }
        } else {
            // Code 3 and any other code not matched above fall back to the top-tab layout.
            view = inflater.inflate(R.layout.ap_v_top, null);
            result = setNavigationLayout(context, view, app, strReq, refreshLayout);
        }
        // Setup runs on the still-detached view; the drawer setup also reaches into the activity's
        // own views, so those must already exist when this is called.
        container.addView(view);

        return result;
    }

    private static Object setNavigationLayout(final Context context, View view,
                                              final App app, final StringRequest strReq, final SwipeRefreshLayout refreshLayout) {
        final avtl layoutTab = view.findViewById(R.id.navigation_layout);
        layoutTab.setBackgroundColor(Utility.getColorByPref(context));

        // Tabs are built from the app before the pager adapter exists; the color and selection
        // code below assumes there is one tab per entry in app.components.
        layoutTab.createTabs(app);

        final ViewPager layoutPager = view.findViewById(R.id.navigation_pager);
        ComponentViewPagerAdapter adapter = new ComponentViewPagerAdapter(context, app, app.header, strReq);
        layoutPager.setAdapter(adapter);

        // The two listeners keep pager and tabs in step: swiping moves the tab indicator, and a
        // tab tap moves the pager with no animation.
        layoutPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(layoutTab));
        layoutTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                layoutPager.setCurrentItem(tab.getPosition(), false);
                // The tab index doubles as the component index, so the selection stays valid only
                // while tab order matches app.components.
                app.selectedComponent = tab.getPosition();
                setTabColor(context, layoutPager, layoutTab, app);
                if (context instanceof AppViewActivity) {
                    ((AppViewActivity) context).changeMenu();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                Component cpt = app.components.get(tab.getPosition());
                // Since && binds tighter than ||, a CATEGORY_WEB component always qualifies and a
                // CATEGORY_WEB_PREMIUM one only when app.premium_flag is true; either way the page
                // reloads attr1 with the loading view shown and the web view hidden.
                if( (cpt.category == Component.CATEGORY_WEB || cpt.category == Component.CATEGORY_WEB_PREMIUM && app.premium_flag) && cpt.webView != null) {
                    cpt.loadingLayout.setVisibility(android.view.View.VISIBLE);
                    cpt.webView.setVisibility(android.view.View.GONE);
                    cpt.webView.loadUrl(cpt.attr1);
                }
            }
        });

        // If tab 0 is already current, TabLayout reports a reselection rather than a selection, so
        // the explicit setTabColor call below makes sure the tabs are still colored.
        if(layoutTab.getTabAt(0) != null) {
            layoutTab.getTabAt(0).select();
        }

        setTabColor(context, layoutPager, layoutTab, app);

        return layoutPager;
    }

    private static Object setNavigationDrawerLayout(final Context context, View view, final App app, final PrefManager prf, final StringRequest strReq) {
        final FrameLayout contentFrame = view.findViewById(R.id.content_frame);
        // The drawer, toolbar, header views and drawer list come from the activity's layout, not
        // the inflated view, so context must be an Activity that contains all of them.
        final DrawerLayout drawer = ((Activity) context).findViewById(R.id.drawer_layout);
        final Toolbar toolbar = ((Activity) context).findViewById(R.id.toolbar);
        final ImageView image = ((Activity) context).findViewById(R.id.drawer_header_icon);

        TextView text = ((Activity) context).findViewById(R.id.drawer_header_text);
        text.setText(app.name);
        String url = Utility.URL_APP_ICON + app.icon;
        Glide.with(context)
                .load(url)
                .apply(Utility.defaultRequestOptions())
                .into(image);

        // Both accessibility strings are app_name. A true getLayoutColorIcon gives a black arrow,
        // otherwise white, and syncState matches the icon to the drawer's current open or closed
        // state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle( (Activity) context, drawer, toolbar, R.string.app_name, R.string.app_name);
        if(prf.getLayoutColorIcon())
        {
            drawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(context, R.color.colorBlack));
        }
        else
        {
            drawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(context, R.color.colorWhite));
        }
        drawerToggle.syncState();

        final ListView drawerList = ((Activity) context).findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ComponentViewDrawerAdapter(context, R.layout.lst_ap_viw_drw_ment, app));
        AdapterView.OnItemClickListener menuOnClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadComponentFromDrawer(context, drawer, contentFrame, app, position, strReq);
            }
        };

        // The first component is shown right away; with no components the content frame is only
        // cleared.
        loadComponentFromDrawer(context, drawer, contentFrame, app, 0, strReq);

        drawerList.setOnItemClickListener(menuOnClick);

        drawerList.setBackgroundColor(Utility.getColorByPref(context));

        // The pressed selector is a darkened form of the theme color, the same scheme the list and
        // grid setups use.
        drawerList.setSelector(new ColorDrawable(Utility.darkenColor(Utility.getColorByPref(context))));

        return drawerList;
    }

    /**
     * Closes an open drawer, empties the frame, then builds the component's view inline with
     * componentgenerator; a position at or beyond the component count leaves the frame empty and
     * selectedComponent unchanged.
     */
    private static void loadComponentFromDrawer(final Context context, final DrawerLayout drawer, final FrameLayout contentFrame, final App app, final int position, final StringRequest strReq) {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        }
        contentFrame.removeAllViews();

        if (position < app.components.size()) {
            app.selectedComponent = position;
            contentFrame.addView(componentgenerator.generateView(context, contentFrame, app.components.get(position), app.header, app, strReq));
            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }


    private static Object setNavigationListLayout(final Context context, final View view, final App app, final SwipeRefreshLayout refreshLayout, final PrefManager prf, final StringRequest strReq, final Account act) {
        final ListView drawerList = view.findViewById(R.id.drawer_list);
        // A border_type of 1 draws 1-pixel dividers; any other value draws none.
        if (app.border_type == 1) {
            drawerList.setDividerHeight(1);
        }
        else{
            drawerList.setDividerHeight(0);
        }

        drawerList.setAdapter(new ComponentViewListAdapter(context, R.layout.l_a_v_l_c, app));

        AdapterView.OnItemClickListener menuOnClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadComponentFromList(context, app, position, prf, strReq, act);
            }
        };

        drawerList.setOnItemClickListener(menuOnClick);

        drawerList.setBackgroundColor(Utility.getColorByPref(context));

        drawerList.setSelector(new ColorDrawable(Utility.darkenColor(Utility.getColorByPref(context))));

        // Pull-to-refresh is enabled only while the list sits exactly at its top: first visible
        // position 0 and that row's top at 0. Scrolled down by 10 px, the top is -10 and refresh
        // is disabled; with no rows the last refresh state is kept.
        drawerList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (drawerList.getChildAt(0) == null)
                    return;
                refreshLayout.setEnabled(drawerList.getFirstVisiblePosition() == 0 && drawerList.getChildAt(0).getTop() == 0);
            }
        });

        return drawerList;
    }

    /**
     * When attr2 parses as the integer 1 and the component has at least one CTA, the first CTA
     * runs instead of opening the component; for example "1" with CTAs runs the CTA, while "0" or
     * "abc" opens it. Either way selectedComponent is updated and the menu refreshed.
     */
    public static void loadComponentFromList(final Context context, final App app, final int position, final PrefManager prf, final StringRequest strReq, final Account act)
    {
        if(position < app.components.size())
        {
            app.selectedComponent = position;
            Component cpt = app.components.get(position);
            if(Utility.isInteger(cpt.attr2) && Integer.parseInt(cpt.attr2) == 1 && cpt.ctas != null && cpt.ctas.size() > 0) {
                Utility.CTAOnClick(context, cpt.ctas.get(0), prf, strReq, act);
            }
            else {
                // The fragment replaces R.id.container and is added to the back stack, so Back
                // returns to the menu.
                ComponentViewFragment slideFrag = ComponentViewFragment.newInstance(app.components.get(position), app.header, app);

                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, slideFrag)
                        .addToBackStack(slideFrag.getClass().getName())
                        .commit();
            }

            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }

    /**
     * Unlike loadComponentFromList, there is no CTA check here, so the component always opens as a
     * fragment on the back stack.
     */
    public static void loadComponentFromListSlider(final Context context, final App app, final int position)
    {
        if(position < app.components.size())
        {
            app.selectedComponent = position;
            ComponentViewFragment slideFrag = ComponentViewFragment.newInstance(app.components.get(position), app.header, app);

            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, slideFrag)
                    .addToBackStack(slideFrag.getClass().getName())
                    .commit();

            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }

    private static Object setNavigationGridLayout(final Context context, final View view, final App app, final SwipeRefreshLayout refreshLayout, final PrefManager prf, final StringRequest strReq, final Account act) {
        final GridView gridList = view.findViewById(R.id.grid_list);

        // font_type 2 picks the fullscreen item layout, 1 the standard one, and any other value
        // the no-font one; the flex setup uses the same rule.
        if(app.font_type == 2) {
            gridList.setAdapter(new ComponentViewGridAdapter(context, R.layout.list_app_view_grid_component_fullscreen, app));
        }
        else if(app.font_type == 1) {
            gridList.setAdapter(new ComponentViewGridAdapter(context, R.layout.l_a_v_g_c, app));
        }
        else {
            gridList.setAdapter(new ComponentViewGridAdapter(context, R.layout.list_app_view_grid_component_no_font, app));
        }

        // The column count comes straight from app.col_num.
        gridList.setNumColumns(app.col_num);

        AdapterView.OnItemClickListener menuOnClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadComponentFromGrid(context, app, position, prf, strReq, act);
            }
        };

        gridList.setOnItemClickListener(menuOnClick);

        gridList.setBackgroundColor(Utility.getColorByPref(context));

        gridList.setSelector(new ColorDrawable(Utility.darkenColor(Utility.getColorByPref(context))));

        // Same top-of-list check as the list setup, so pull-to-refresh fires only when the grid is
        // scrolled fully up.
        gridList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (gridList.getChildAt(0) == null)
                    return;
                refreshLayout.setEnabled(gridList.getFirstVisiblePosition() == 0 && gridList.getChildAt(0).getTop() == 0);
            }
        });

        return gridList;
    }

    /**
     * Follows the same rule as loadComponentFromList: the first CTA runs when attr2 is the integer
     * 1 and a CTA exists, otherwise the component opens as a fragment.
     */
    public static void loadComponentFromGrid(final Context context, final App app, final int position, final PrefManager prf, final StringRequest strReq, final Account act)
    {
        if(position < app.components.size())
        {
            app.selectedComponent = position;
            Component cpt = app.components.get(position);
            if(Utility.isInteger(cpt.attr2) && Integer.parseInt(cpt.attr2) == 1 && cpt.ctas != null && cpt.ctas.size() > 0) {
                Utility.CTAOnClick(context, cpt.ctas.get(0), prf, strReq, act);
            }
            else {
                ComponentViewFragment slideFrag = ComponentViewFragment.newInstance(app.components.get(position), app.header, app);

                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, slideFrag)
                        .addToBackStack(slideFrag.getClass().getName())
                        .commit();
            }

            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }

    /**
     * Builds a span grid of col_num columns; no scroll listener gates pull-to-refresh here, unlike
     * the list and grid setups.
     */
    private static Object setNavigationFlexLayout(final Context context, final View view, final App app, final PrefManager prf, final StringRequest strReq, final Account act) {
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        // Fixed size tells the RecyclerView that adapter changes never alter its own dimensions,
        // so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(context, app.col_num);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Each item spans its component's size, capped at the column count: with col_num
                // 3, a size of 1 takes a third of a row and a size of 5 is cut to 3, a full row.
                return Math.min(app.components.get(position).size, app.col_num);
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        if(app.font_type == 2) {
            recyclerView.setAdapter(new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component_fullscreen, app, prf, strReq, act));
        }
        else if(app.font_type == 1) {
            recyclerView.setAdapter(new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component, app, prf, strReq, act));
        }
        else {
            recyclerView.setAdapter(new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component_no_font, app, prf, strReq, act));
        }

        recyclerView.setBackgroundColor(Utility.getColorByPref(context));

        return recyclerView;
    }

    /**
     * Gives the pager's current page a darkened theme color and every other tab the plain theme
     * color; tabs without a custom view are skipped. The loop covers app.components.size() tabs,
     * so that many tabs must exist.
     */
    private static void setTabColor(Context context, ViewPager pager, avtl tabLayout, App app)
    {
        int currentTab = pager.getCurrentItem();
        View view = null;
        for (int i = 0, count = app.components.size(); i < count; i++) {

            view = tabLayout.getTabAt(i).getCustomView();
            if(view != null)
            {
                if ( currentTab == i )
                {
                    view.setBackgroundColor(Utility.darkenColor(Utility.getColorByPref(context)));
                }
                else
                {
                    view.setBackgroundColor(Utility.getColorByPref(context));
                }
            }
        }
    }

    private static void setSliderLayout(Context context, View view, final App app)
    {
        final NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setBackgroundColor(Utility.getColorByPref(context));

        // The slider's width is 0 until measured, so sizing and pager setup wait for the first
        // global layout pass.
        final RelativeLayout slider = view.findViewById(R.id.slider_layout);

        // Sizes the slider and starts it once the layout is measured
        final ViewTreeObserver.OnGlobalLayoutListener vto = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // setSliderLayoutSize removes this listener, so resizing and setSlider run once;
                // without that, each later layout pass would start another slider timer.
                setSliderLayoutSize(this, scrollView, slider, context);

                setSlider(context, view, app);
            }
        };

        slider.getViewTreeObserver().addOnGlobalLayoutListener(vto);
    }

    /**
     * Sets the slider height from its measured width and two integer resources, scrolls the view
     * to the top and unregisters the layout listener that called it.
     */
    private static void setSliderLayoutSize(final ViewTreeObserver.OnGlobalLayoutListener vto, final NestedScrollView scrollView, final RelativeLayout slider, Context context)
    {
        int width  = slider.getWidth();
        // Multiplication comes before integer division: with ratio resources of 9 and 16, a width
        // of 1080 gives 1080 × 9 / 16 = 607, truncated from 607.5.
        int height = width * context.getResources().getInteger(R.integer.app_slider_layout_height_ratio) / context.getResources().getInteger(R.integer.app_slider_layout_width_ratio);
        // LinearLayout params assume the slider's parent is a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        slider.setLayoutParams(params);

        // Posted so the scroll happens after the resize is laid out, keeping the scroll view at
        // its top instead of wherever the taller content left it.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(NestedScrollView.FOCUS_UP);
            }
        });

        // Before API 16 only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            slider.getViewTreeObserver().removeGlobalOnLayoutListener(vto);
        } else {
            slider.getViewTreeObserver().removeOnGlobalLayoutListener(vto);
        }
    }

    /**
     * Binds the slide adapter and dot indicator, then starts a timer that moves the pager one page
     * per slider_interval seconds.
     */
    private static void setSlider(final Context context, final View view, final App app)
    {
        final ViewPager sliderPager = view.findViewById(R.id.slider_pager);

        AppSliderAdapter appSliderAdapter = new AppSliderAdapter(context, app);
        sliderPager.setAdapter(appSliderAdapter);

        CircleIndicator indicator = view.findViewById(R.id.slider_indicator);
        indicator.setViewPager(sliderPager);

        final int length = app.sliders.size();
        // setSlider runs from onGlobalLayout on the UI thread, so posts to this handler land
        // there.
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                int i;
                // Wraps from the last page to the first: with 3 slides the order is 0, 1, 2, 0.
                if (sliderPager.getCurrentItem() == length - 1) {
                    i = 0;
                } else {
                    i = sliderPager.getCurrentItem() + 1;
                }
                sliderPager.setCurrentItem(i, true);
            }
        };
        // Timer.schedule rejects a zero or negative period, so slider_interval must be at least 1;
        // the first advance comes one full interval after start.
        final Timer swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the page change is handed to the
                // handler. The Handler was created on the calling thread, and the pager must only
                // be touched on the UI thread. A pager no longer shown (the layout was generated
                // again or the activity destroyed) stops its timer.
                if (sliderPager.isAttachedToWindow()) handler.post(Update);
                else swipeTimer.cancel();
            }
        }, app.slider_interval * 1000, app.slider_interval * 1000);
    }
}
