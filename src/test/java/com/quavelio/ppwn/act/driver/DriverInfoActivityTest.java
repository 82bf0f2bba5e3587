/*
 * Tests the driver screen for three kinds of user and its waiting and history lists. login picks
 * the user by token and open builds DriverInfoActivity. list waits until a fragment of the asked
 * type has a view whose driver_list has rows, and rows are then built straight from the adapter
 * and read or clicked. bob gets the three tabs, alice the registration form, and a logged-out user
 * only a toast. Orders opened from either list start ordetact with the driver flag set to 1.
 */
package com.quavelio.ppwn.act.driver;

import static com.quavelio.ppwn.act.driver.DriverTestSupport.fragment;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.login;
import static com.quavelio.ppwn.act.driver.DriverTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.frg.driver.DriverInfoDashboardFragment;
import com.quavelio.ppwn.frg.driver.DriverInfoHistoryFragment;
import com.quavelio.ppwn.frg.driver.DriverInfoWaitingFragment;
import com.quavelio.ppwn.frg.driver.DriverRegisterFragment;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DriverInfoActivityTest extends AppTestBase {

    /**
     * Returns only once the fragment exists with a view and its list is non-empty, so the count
     * assertions that follow do not read a list that is still loading.
     */
    private static ListView list(DriverInfoActivity activity, Class<? extends androidx.fragment.app.Fragment> type) {
        assertTrue(idleUntil(() -> fragment(activity, type) != null
                && ((ListView) fragment(activity, type).getView().findViewById(R.id.driver_list)).getAdapter().getCount() > 0));
        return fragment(activity, type).getView().findViewById(R.id.driver_list);
    }

    private static String title(ListAdapter adapter, int row, ListView list) {
        // Passing null as the convert view makes the adapter build a fresh row, separate from
        // whatever the ListView has laid out.
        return ((TextView) adapter.getView(row, null, list).findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void activeDriversGetTheTabsAndOthersTheRegistration() {
        login("bob");
        DriverInfoActivity bob = open();
        TabLayout tabs = bob.findViewById(R.id.driver_tabs);
        assertTrue(idleUntil(() -> fragment(bob, DriverInfoDashboardFragment.class) != null));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Waiting", tabs.getTabAt(1).getText().toString());
        assertNull(fragment(bob, DriverRegisterFragment.class));

        login("alice");
        DriverInfoActivity alice = open();
        assertTrue(idleUntil(() -> fragment(alice, DriverRegisterFragment.class) != null));
        assertEquals(View.GONE, alice.findViewById(R.id.driver_tabs).getVisibility());

        // Clearing both tokens, with alice's activity as the context, logs everyone out before the
        // third screen opens.
        new PrefManager(alice).setLogin(null, null);
        DriverInfoActivity nobody = open();
        assertTrue(idleUntil(() -> "Please log in first.".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(fragment(nobody, DriverRegisterFragment.class));
    }

    @Test
    public void waitingOrdersOpenInDriverModeAndReloadOnReturn() throws Exception {
        login("bob");
        DriverInfoActivity activity = open();
        ListView list = list(activity, DriverInfoWaitingFragment.class);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("D-1002", title(adapter, 0, list));
        View row = adapter.getView(1, null, list);
        assertEquals("USD 2,300", ((TextView) row.findViewById(R.id.total)).getText().toString());
        // The expected date goes through the same Utility conversion as the screen, so the check
        // does not depend on the device's time zone.
        assertEquals(Utility.getDateInTimezoneString("2024-05-03 10:15:00"), ((TextView) row.findViewById(R.id.date_text)).getText().toString());

        // The click handler sits on the row's detail text, and it starts the order screen for a
        // result, which the test later feeds back.
        adapter.getView(0, null, list).findViewById(R.id.detail_text).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ordetact.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals("drv-o2", detail.intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals(1, detail.intent.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));

        // Giving drv-o2 a driver on the server before the result arrives is what removes it from
        // the reloaded list. The adapter object held from before drops from 2 rows to 1, and
        // D-1003 moves to the top.
        server.store.find("orders", "unique_id", "drv-o2").put("driver_username", "bob");
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> adapter.getCount() == 1));
        assertEquals("D-1003", title(adapter, 0, list));
    }

    @Test
    public void historyListsFinishedOrdersThatOpenInDriverMode() {
        login("bob");
        DriverInfoActivity activity = open();
        // The pager is switched to page 2, the third tab, only after the dashboard fragment has
        // appeared, and the history fragment then loads there.
        assertTrue(idleUntil(() -> fragment(activity, DriverInfoDashboardFragment.class) != null));
        ((ViewPager) activity.findViewById(R.id.driver_pager)).setCurrentItem(2);
        ListView list = list(activity, DriverInfoHistoryFragment.class);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("D-0999", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        // Clicking the row view itself opens drv-o5, the order of the second row.
        row.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ordetact.class.getName(), detail.getComponent().getClassName());
        assertEquals("drv-o5", detail.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals(1, detail.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
    }
}
