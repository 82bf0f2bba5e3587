/*
 * Robolectric tests of AppViewActivity against the test server's app record "app1", which has ten
 * components. Each test first edits that live record (layout number, premium flags, slider
 * interval, a CTA type) and then launches, so the activity loads the edited version. Tests drive
 * the screen through taps, results, back presses and the refresh listener. They wait on the main
 * looper with idleUntil, because the app arrives from the server asynchronously.
 */
package com.quavelio.ppwn.act.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.crt.chact;
import com.quavelio.ppwn.act.driver.DriverInfoActivity;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.main.SearchActivity;
import com.quavelio.ppwn.act.main.SearchLabelActivity;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.frg.cmpt.ComponentViewFragment;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.wdg.tl.avtl;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class AppViewActivityTest extends AppTestBase {

    /**
     * The returned object is the server's live record, so puts on it change what the next request
     * for the app returns.
     */
    private JSONObject app() {
        return server.store.find("apps", "view_uid", "app1");
    }

    /**
     * setup() runs the lifecycle through resume; the home exists only once the server's answer has
     * put a child into app_frame.
     */
    private AppViewActivity launch() {
        ActivityController<AppViewActivity> controller = Robolectric.buildActivity(AppViewActivity.class).setup();
        AppViewActivity activity = controller.get();
        FrameLayout frame = activity.findViewById(R.id.app_frame);
        assertTrue("home shown", idleUntil(() -> frame.getChildCount() > 0));
        return activity;
    }

    /**
     * The layout number must be written before launch, because the activity reads it from the
     * server's answer.
     */
    private AppViewActivity launchLayout(int layout) throws Exception {
        app().put("layout", layout);
        return launch();
    }

    /**
     * The fragment in container is the component page opened over the home; null means none is
     * open.
     */
    private Fragment page(AppViewActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Layout 0 is the top tab bar: ten tabs, tab 1 named "Groceries", and the app's name as the
     * title.
     */
    @Test
    public void tabsShowOneTabPerComponentAndFollowTheChoice() throws Exception {
        AppViewActivity activity = launchLayout(0);
        avtl tabs = activity.findViewById(R.id.navigation_layout);
        ViewPager pager = activity.findViewById(R.id.navigation_pager);
        assertEquals(10, tabs.getTabCount());
        assertEquals("Groceries", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        assertEquals("Corner Shop", activity.getSupportActionBar().getTitle());
        assertEquals(0, tabs.getSelectedTabPosition());

        // Selecting a tab has to move the pager to the same index and set the subtitle to that
        // component's name.
        tabs.getTabAt(3).select();
        idleUntil(() -> pager.getCurrentItem() == 3);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("About us", activity.getSupportActionBar().getSubtitle());
    }

    /**
     * Layout 1 puts the tabs after the pager, checked by comparing the child indexes within their
     * parents.
     */
    @Test
    public void bottomTabsSitBelowThePager() throws Exception {
        AppViewActivity activity = launchLayout(1);
        avtl tabs = activity.findViewById(R.id.navigation_layout);
        View pager = activity.findViewById(R.id.navigation_pager);
        assertEquals(10, tabs.getTabCount());
        assertTrue(((android.view.ViewGroup) tabs.getParent()).indexOfChild(tabs) > ((android.view.ViewGroup) pager.getParent()).indexOfChild(pager));
    }

    /**
     * Layout 3 has no branch of its own and is expected to show the tab bar.
     */
    @Test
    public void unknownLayoutFallsBackToTabs() throws Exception {
        AppViewActivity activity = launchLayout(3);
        assertNotNull(activity.findViewById(R.id.navigation_layout));
    }

    /**
     * Layout 2 is the drawer; its content frame starts with the web view of the first component.
     */
    @Test
    public void drawerListsComponentsAndShowsTheChosenOneInline() throws Exception {
        AppViewActivity activity = launchLayout(2);
        assertEquals("Corner Shop", ((TextView) activity.findViewById(R.id.drawer_header_text)).getText().toString());
        ListView drawerList = activity.findViewById(R.id.drawer_list);
        assertEquals(10, drawerList.getAdapter().getCount());
        FrameLayout content = activity.findViewById(R.id.content_frame);
        assertEquals(1, content.getChildCount());
        assertNotNull(content.findViewById(R.id.web_view));

        // Picking drawer row 1 swaps the single child for that component's list, whose items load
        // from the server.
        drawerList.performItemClick(null, 1, 1);
        assertEquals(1, content.getChildCount());
        assertNull(content.findViewById(R.id.web_view));
        assertEquals("Groceries", activity.getSupportActionBar().getSubtitle());
        AbsListView items = content.findViewById(R.id.lists_list);
        assertTrue("items shown", idleUntil(() -> items.getCount() > 0));
    }

    /**
     * Layout 4 is a plain list menu whose rows show the name and an item count.
     */
    @Test
    public void listMenuOpensTheComponentPageAndBackReturns() throws Exception {
        AppViewActivity activity = launchLayout(4);
        ListView list = activity.findViewById(R.id.app_frame).findViewById(R.id.drawer_list);
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Groceries", ((TextView) row.findViewById(R.id.component_text)).getText().toString());
        // Component 1 shows "3 items"; component 0 hides the count view altogether.
        assertEquals("3 items", ((TextView) row.findViewById(R.id.component_text_num)).getText().toString());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.component_text_num).getVisibility());

        // Row 0 opens a ComponentViewFragment, and back removes it again instead of leaving the
        // activity.
        list.performItemClick(null, 0, 0);
        idleUntil(() -> page(activity) != null);
        assertTrue(page(activity) instanceof ComponentViewFragment);
        activity.onBackPressed();
        idleUntil(() -> page(activity) == null);
        assertNull(page(activity));
    }

    /**
     * The seed layout shows a two-column grid whose cells have a background and white text.
     */
    @Test
    public void everyEntryOfTheStartsHomeOpensItsArea() throws Exception {
        AppViewActivity activity = launch();
        GridView grid = activity.findViewById(R.id.grid_list);
        assertEquals(2, grid.getNumColumns());
        View cell = grid.getAdapter().getView(2, null, grid);
        assertNotNull(cell.findViewById(R.id.list_grid_layout).getBackground());
        assertEquals(0xFFFFFFFF, ((TextView) cell.findViewById(R.id.component_text)).getCurrentTextColor());
        // cart, (About us: a page), account, search, near me, contact, partner (asks for the login), driver
        Class<?>[] areas = {chact.class, null, AcAct.class, SearchActivity.class, SearchLabelActivity.class, msgcvnac.class, LgnAct.class, DriverInfoActivity.class};
        for (int i = 0; i < areas.length; i++) {
            if (areas[i] == null) continue;
            grid.performItemClick(null, i + 2, i + 2);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // intent started by its own tap.
            assertEquals(areas[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        assertNull(page(activity));
        // Grid entry 1 is not an activity; it opens Groceries as a page inside this screen.
        grid.performItemClick(null, 1, 1);
        idleUntil(() -> page(activity) != null);
        assertTrue(page(activity) instanceof ComponentViewFragment);
        assertEquals("Groceries", activity.getSupportActionBar().getSubtitle());
    }

    /**
     * An item page that returns RESULT_OK with a menu view uid has to open that component; "c2" is
     * expected to give the Groceries page.
     */
    @Test
    public void anItemPagesComponentLinkOpensThatComponent() throws Exception {
        AppViewActivity activity = launchLayout(4);
        Intent item = new Intent(activity, ItmVActivity.class);
        activity.startActivityForResult(item, Utility.REQUEST_ITEM_VIEW);
        shadowOf(activity).receiveResult(item, Activity.RESULT_OK, new Intent().putExtra(Utility.RESULT_MENU_VIEW_UID, "c2"));
        idleUntil(() -> page(activity) != null);
        assertTrue(page(activity) instanceof ComponentViewFragment);
        assertEquals("Groceries", activity.getSupportActionBar().getSubtitle());
    }

    /**
     * Logging in first lets the balance request succeed; CTA type 8 on component 2 makes its entry
     * open a dialog rather than a page.
     */
    @Test
    public void aTopUpEntryShowsTheUsersBalance() throws Exception {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-alice", "bearer-alice");
        app().getJSONArray("components").getJSONObject(2).getJSONArray("ctas").getJSONObject(0).put("type", 8);
        AppViewActivity activity = launchLayout(4);
        ListView list = activity.findViewById(R.id.app_frame).findViewById(R.id.drawer_list);
        list.performItemClick(null, 2, 2);
        assertTrue(idleUntil(() -> !activity.getSupportFragmentManager().getFragments().isEmpty()));
        // The dialog is taken to be the only fragment, and its view appears a frame later, hence
        // the second wait.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        idleUntil(() -> dialog.getView() != null);
        assertEquals("USD 35,000", ((TextView) dialog.getView().findViewById(R.id.dialog_balance_value)).getText().toString());
    }

    /**
     * Layout 7 with layout_premium_flag 0 has to give the plain grid without any slider.
     */
    @Test
    public void sliderLayoutsNeedThePremiumPreference() throws Exception {
        app().put("layout_premium_flag", 0);
        AppViewActivity plain = launchLayout(7);
        assertNull(plain.findViewById(R.id.slider_pager));
        assertNotNull(plain.findViewById(R.id.grid_list));
    }

    /**
     * Threads started by java.util.Timer are named "Timer-" plus a number by default.
     */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("Timer-")) timers.add(thread);
        return timers;
    }

    /**
     * Timer threads seen before launch are subtracted, so what remains is the slider's own timer;
     * a one-second interval is short enough to watch it page from 0 to 1.
     */
    @Test
    public void sliderPagesOnItsIntervalAndATapOpensItsComponent() throws Exception {
        app().put("slider_interval", 1);
        Set<Thread> others = timers();
        AppViewActivity activity = launchLayout(6);
        ViewPager slider = activity.findViewById(R.id.slider_pager);
        assertTrue(idleUntil(() -> slider.getAdapter() != null));
        Set<Thread> sliderTimer = timers();
        sliderTimer.removeAll(others);
        assertFalse(sliderTimer.isEmpty());
        assertEquals(2, slider.getAdapter().getCount());
        assertTrue("advances", idleUntil(() -> slider.getCurrentItem() == 1));

        // A tap on slide 0 has to open its component, Groceries.
        View slide = (View) slider.getAdapter().instantiateItem(slider, 0);
        slide.performClick();
        idleUntil(() -> page(activity) != null);
        assertTrue(page(activity) instanceof ComponentViewFragment);
        assertEquals("Groceries", activity.getSupportActionBar().getSubtitle());

        // the home generated again stops the old slider's timer
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // SwipeRefreshLayout offers no public way to fire its listener, so the test reads the
        // private field and calls it.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_layout))).onRefresh();
        // Refreshing rebuilds the home with a new slider_pager, and the old timer's threads have
        // to end.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.slider_pager) != slider));
        assertTrue(idleUntil(() -> sliderTimer.stream().noneMatch(Thread::isAlive)));
    }

    /**
     * Layout 9 with the premium flag is a RecyclerView of all ten components plus a slider; layout
     * 8 without it falls back to the grid.
     */
    @Test
    public void flexLayoutsNeedThePremiumFlag() throws Exception {
        AppViewActivity flex = launchLayout(9);
        RecyclerView recycler = flex.findViewById(R.id.recycler_list);
        assertEquals(10, recycler.getAdapter().getItemCount());
        assertNotNull(flex.findViewById(R.id.slider_pager));

        app().put("premium_flag", 0);
        AppViewActivity grid = launchLayout(8);
        assertNull(grid.findViewById(R.id.recycler_list));
        assertNotNull(grid.findViewById(R.id.grid_list));
    }

    /**
     * Tab 0 is already selected, so select() counts as a reselection; it has to reload the welcome
     * page and hide the web view.
     */
    @Test
    public void reselectingAWebTabReloadsItsPage() throws Exception {
        AppViewActivity activity = launchLayout(0);
        avtl tabs = activity.findViewById(R.id.navigation_layout);
        android.webkit.WebView web = activity.findViewById(R.id.web_view);
        assertEquals(server.base + "pages/welcome", shadowOf(web).getLastLoadedUrl());
        web.setVisibility(View.VISIBLE);
        web.loadUrl("about:blank");
        tabs.getTabAt(0).select();
        assertEquals(server.base + "pages/welcome", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
    }

    /**
     * The name is changed on the server after launch, so the new title can only come from a
     * reload.
     */
    @Test
    public void pullToRefreshReloadsTheApp() throws Exception {
        AppViewActivity activity = launchLayout(4);
        app().put("name", "Corner Shop Two");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        assertTrue(refresh.isEnabled());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(idleUntil(() -> "Corner Shop Two".equals(activity.getSupportActionBar().getTitle())));
    }

    /**
     * The request goes out while the screen is stopped; after start and resume the home still has
     * to appear.
     */
    @Test
    public void leavingBeforeTheHomeArrivesStillShowsIt() {
        ActivityController<AppViewActivity> controller;
        // Holding the store keeps the server from answering until the screen is stopped.
        synchronized (server.store) {
            controller = Robolectric.buildActivity(AppViewActivity.class).setup();
            controller.pause().stop();
        }
        controller.start().resume();
        FrameLayout frame = controller.get().findViewById(R.id.app_frame);
        assertTrue(idleUntil(() -> frame.getChildCount() > 0));
    }
}
