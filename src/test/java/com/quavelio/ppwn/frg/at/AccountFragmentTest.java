/*
 * Robolectric tests for the account screen, plus shared helpers that the other screen tests
 * import. login and setOnline set the state the screens read when they start: the token pair in
 * PrefManager and the active network of the shadow ConnectivityManager. The tests take the account
 * activity through its no-connection and need-login panels and its profile, shopping and
 * discussion tabs. They also follow the screens its rows open, reading text and colors from views
 * and extras from started intents.
 */
package com.quavelio.ppwn.frg.at;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.act.AccountBalanceAct;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.itm.itdca;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.wdg.tl.AccountTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AccountFragmentTest extends AppTestBase {

    public static void login(String who) {
        // The token pair is built from the name, so "x" becomes "tok-x" and "bearer-x". Calling it
        // again with another name switches the user for activities built afterwards.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-" + who, "bearer-" + who);
    }

    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            // A connected Wi-Fi network info becomes the active network. The null set below leaves
            // no active network, which the screens treat as offline.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    public static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first row the list shows, once it has count rows. */
    public static View firstRow(ListView list, int count) {
        // Rows appear only after the adapter is set and the list lays out, so the wait checks
        // both; the message names what timed out.
        assertTrue("rows shown", idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0));
        // The adapter count covers every item, while getChildAt(0) below is only the first
        // laid-out row.
        assertEquals(count, list.getAdapter().getCount());
        return list.getChildAt(0);
    }

    public static String tabText(AccountTabLayout tabs, int i) {
        // Each tab uses a custom view that holds its label in tab_menu_text; a tab without a
        // custom view throws here.
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_menu_text)).getText().toString();
    }

    public static int tabColor(AccountTabLayout tabs, int i) {
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_menu_text)).getCurrentTextColor();
    }

    @Test
    public void offlineAndLoggedOutPanelsLeadToTheTabs() {
        setOnline(false);
        AcAct activity = Robolectric.buildActivity(AcAct.class).setup().get();
        assertEquals("My account", text(activity, R.id.toolbar_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_connection_layout).getVisibility());
        // While offline, the main layout stays hidden behind the no-connection panel.
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout).getVisibility());

        setOnline(true);
        // The retry button checks the network again; no login is stored yet, so the need-login
        // panel shows next.
        activity.findViewById(R.id.no_connection_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.no_connection_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.need_login_layout).getVisibility());

        activity.findViewById(R.id.need_login_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LgnAct.class.getName(), started.getComponent().getClassName());
        // The login is stored before the result is delivered, so the activity finds it when it
        // handles RESULT_OK.
        login("alice");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        // Idling runs the work posted after the result, which shows the main layout.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        AccountTabLayout tabs = activity.findViewById(R.id.account_tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Profile", tabText(tabs, 0));
        assertEquals("Shopping", tabText(tabs, 1));
        assertEquals("Discussions", tabText(tabs, 2));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The selected tab takes the layout color from PrefManager, and the others take the
        // inactive color.
        assertEquals(new PrefManager(activity).getLayoutColor(), tabColor(tabs, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.account_tab_menu_text_inactive), tabColor(tabs, 1));
        assertTrue(idleUntil(() -> "Alice Moss".equals(text(activity, R.id.account_profile_name))));
    }

    @Test
    public void tabsFollowTheAppFlagsAndTheSelection() {
        login("alice");
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        // With these flags the Shopping tab is left out, leaving Profile and Discussions.
        prefManager.setAccountFlags(1, 0, 0);
        AcAct activity = Robolectric.buildActivity(AcAct.class).setup().get();
        AccountTabLayout tabs = activity.findViewById(R.id.account_tab);
        ViewPager pager = activity.findViewById(R.id.account_pager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Discussions", tabText(tabs, 1));

        tabs.getTabAt(1).select();
        // Selecting a tab moves the pager to the same index and swaps which label gets the layout
        // color.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(prefManager.getLayoutColor(), tabColor(tabs, 1));
        assertEquals(ContextCompat.getColor(activity, R.color.account_tab_menu_text_inactive), tabColor(tabs, 0));

        prefManager.setAccountFlags(1, 1, 0);
        activity = Robolectric.buildActivity(AcAct.class).setup().get();
        tabs = activity.findViewById(R.id.account_tab);
        // With only one tab left, the tab bar is hidden.
        assertEquals(1, tabs.getTabCount());
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void profileAndShoppingShowTheUsersDataAndOpenTheOrder() {
        login("alice");
        AcAct activity = Robolectric.buildActivity(AcAct.class).setup().get();
        assertTrue(idleUntil(() -> text(activity, R.id.account_profile_balance).length() > 0));
        assertEquals("Alice Moss", text(activity, R.id.account_profile_name));
        assertEquals("alice", text(activity, R.id.account_profile_username));
        assertEquals("USD 35,000", text(activity, R.id.account_profile_balance));
        activity.findViewById(R.id.account_profile_wallet).performClick();
        // getNextStartedActivity consumes this intent, so later checks see only newer starts.
        assertEquals(AccountBalanceAct.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((AccountTabLayout) activity.findViewById(R.id.account_tab)).getTabAt(1).select();
        ListView list = activity.findViewById(R.id.account_list);
        View first = firstRow(list, 2);
        // Shopping rows show the order number, status and price; the second row is the withdrawal
        // WS1 that the wallet lists too.
        assertEquals("ORD-2001", ((TextView) first.findViewById(R.id.account_row_title)).getText().toString());
        assertEquals("Sent", ((TextView) first.findViewById(R.id.account_row_status)).getText().toString());
        assertEquals("USD 2,400", ((TextView) first.findViewById(R.id.account_row_detail)).getText().toString());
        assertEquals("WS1", ((TextView) list.getChildAt(1).findViewById(R.id.account_row_title)).getText().toString());

        first.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), started.getComponent().getClassName());
        // The row passes its order's unique id to the order detail screen.
        assertEquals("acc-o2", started.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void discussionsListOpenOneOrShowTheEmptyNotice() {
        login("alice");
        AcAct activity = Robolectric.buildActivity(AcAct.class).setup().get();
        ((AccountTabLayout) activity.findViewById(R.id.account_tab)).getTabAt(2).select();
        ListView list = activity.findViewById(R.id.discussion_list);
        View first = firstRow(list, 2);
        assertEquals("When will it be back in stock?", ((TextView) first.findViewById(R.id.account_row_status)).getText().toString());
        assertEquals("Alice Moss", ((TextView) first.findViewById(R.id.account_row_title)).getText().toString());
        // Only the row's button opens the discussion, and it passes the discussion id in its own
        // extra.
        first.findViewById(R.id.account_row_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(itdca.class.getName(), started.getComponent().getClassName());
        assertEquals("acc-d2", started.getStringExtra(Utility.EXTRA_SELECTED_DISCSUSSION_VIEW_ID));

        login("bob");
        AcAct bobs = Robolectric.buildActivity(AcAct.class).setup().get();
        ((AccountTabLayout) bobs.findViewById(R.id.account_tab)).getTabAt(2).select();
        // The second user has no discussions, so the empty notice shows and the list is hidden.
        assertTrue(idleUntil(() -> bobs.findViewById(R.id.no_discussion).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, bobs.findViewById(R.id.discussion_list).getVisibility());
    }

    @Test
    public void leavingBeforeTheOrdersArriveStillShowsThem() {
        login("alice");
        ActivityController<AcAct> controller;
        // Holding the store keeps the server from answering until the screen is stopped.
        synchronized (server.store) {
            // setup, pause and stop all run while the lock is held, so the orders reply can only
            // be handled after the screen has stopped.
            controller = Robolectric.buildActivity(AcAct.class).setup();
            controller.pause().stop();
        }
        // On return the list must still fill with both orders, which firstRow checks.
        controller.start().resume();
        firstRow(controller.get().findViewById(R.id.account_list), 2);
    }
}
