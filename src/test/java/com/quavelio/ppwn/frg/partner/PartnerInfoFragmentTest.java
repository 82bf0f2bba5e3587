/*
 * Robolectric tests for the partner screen. A CTA leads to login or to PartnerInfoActivity, and
 * the activity builds its tabs from the account flags and from server data. The order switch posts
 * its change back to the server, and a row on the Sales tab opens that order's detail. The static
 * helpers partner, page and selectTab are also used by the product tests. Each helper waits on the
 * main looper so that later lookups find views that are already built.
 */
package com.quavelio.ppwn.frg.partner;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.firstRow;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.tabText;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.ordersell.OrderSellDetailActivity;
import com.quavelio.ppwn.act.partner.PartnerInfoActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CTAButton;
import com.quavelio.ppwn.wdg.tl.PartnerInfoLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PartnerInfoFragmentTest extends AppTestBase {

    /** The partner screen once its tabs are built. */
    public static PartnerInfoActivity partner() {
        // setup() runs the activity through create, start and resume. The tabs still arrive
        // asynchronously, so the helper idles until at least one tab exists rather than returning
        // an empty layout.
        PartnerInfoActivity activity = Robolectric.buildActivity(PartnerInfoActivity.class).setup().get();
        PartnerInfoLayout tabs = activity.findViewById(R.id.partner_info_tab);
        assertTrue("tabs built", idleUntil(() -> tabs.getTabCount() > 0));
        return activity;
    }

    /** The view of the tab's page of that class. */
    public static View page(PartnerInfoActivity activity, Class<? extends Fragment> type) {
        // Pages are children of the fragment in account_container, not of the activity's own
        // manager. A matching page whose view is still null is skipped, so the caller never gets
        // null. When no matching page has a view, the method throws AssertionError.
        for (Fragment fragment : activity.getSupportFragmentManager().findFragmentById(R.id.account_container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) return fragment.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    public static void selectTab(Activity activity, int position) {
        ((PartnerInfoLayout) activity.findViewById(R.id.partner_info_tab)).getTabAt(position).select();
        // Idling the main looper lets the pager switch and lets the new page create its view
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ctaOpensThePartnerScreenWithItsTabsAndTheOrderSwitch() throws Exception {
        AcAct host = Robolectric.buildActivity(AcAct.class).get();
        CTAButton button = new CTAButton();
        // For this CTA type, CTAOnClick starts LgnAct for a logged-out user and
        // PartnerInfoActivity once the user is logged in. That is why the same click is made
        // before and after login.
        button.type = 17;
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        Utility.CTAOnClick(host, button, prefManager, null, null);
        assertEquals(LgnAct.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        login("alice");
        Utility.CTAOnClick(host, button, prefManager, null, null);
        assertEquals(PartnerInfoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        PartnerInfoActivity activity = partner();
        PartnerInfoLayout tabs = activity.findViewById(R.id.partner_info_tab);
        assertEquals("My shop", text(activity, R.id.toolbar_title));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Products", tabText(tabs, 0));
        assertEquals("Sales", tabText(tabs, 1));
        assertEquals("Discounts", tabText(tabs, 2));

        // Loading sets the switch from the server without posting it back.
        Switch order = activity.findViewById(R.id.partner_order);
        assertTrue(order.isChecked());
        assertEquals("Taking orders", order.getText().toString());
        // A toast count of zero is how the test checks that setting the switch from loaded data
        // sent nothing.
        assertEquals(0, ShadowToast.shownToastCount());

        // The click turns the switch from checked to off. The test waits for the confirming toast,
        // then checks that the stored partner_order is 0, that the label changed, and that the
        // switch is enabled again.
        order.performClick();
        assertTrue(idleUntil(() -> "Your shop no longer takes orders.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, server.store.find("partners", "username", "alice").getInt("partner_order"));
        assertEquals("Not taking orders", order.getText().toString());
        assertTrue(order.isEnabled());
    }

    @Test
    public void tabSetFollowsTheFlagsAndKeepsTheLastTab() throws Exception {
        login("alice");
        // With the third account flag set to 1, the screen shows four tabs: Messages at index 2
        // pushes Discounts to index 3.
        new PrefManager(RuntimeEnvironment.getApplication()).setAccountFlags(0, 0, 1);
        PartnerInfoActivity activity = partner();
        PartnerInfoLayout tabs = activity.findViewById(R.id.partner_info_tab);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Messages", tabText(tabs, 2));
        assertEquals("Discounts", tabText(tabs, 3));

        // The view rebuilt on the same fragment comes back on the tab last chosen.
        selectTab(activity, 2);
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.account_container);
        // Detaching and reattaching the same fragment rebuilds its view without creating a new
        // fragment, so the kept selection must survive inside that fragment. Clearing
        // discount_flag on the server in between makes the rebuild drop Discounts, leaving 3 tabs.
        // Index 2, Messages, still exists and stays selected in both the tabs and the pager.
        fm.beginTransaction().detach(fragment).commitNow();
        server.store.find("partners", "username", "alice").put("discount_flag", 0);
        fm.beginTransaction().attach(fragment).commitNow();
        PartnerInfoLayout rebuilt = activity.findViewById(R.id.partner_info_tab);
        assertTrue(idleUntil(() -> rebuilt.getTabCount() == 3));
        assertEquals(2, rebuilt.getSelectedTabPosition());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.partner_info_pager)).getCurrentItem());

        // The last tab chosen is gone when the view is rebuilt: the first tab shows.
        fm.beginTransaction().detach(fragment).commitNow();
        // Clearing all the flags leaves two tabs. The kept index 2 is then out of range, and the
        // rebuild falls back to index 0.
        new PrefManager(RuntimeEnvironment.getApplication()).setAccountFlags(0, 0, 0);
        fm.beginTransaction().attach(fragment).commitNow();
        PartnerInfoLayout fewer = activity.findViewById(R.id.partner_info_tab);
        assertTrue(idleUntil(() -> fewer.getTabCount() == 2));
        assertEquals(0, fewer.getSelectedTabPosition());

        // Someone who is no partner: the screen closes.
        login("bob");
        // bob has no partner account here. The screen finishes on its own with RESULT_OK rather
        // than an error code.
        PartnerInfoActivity bobs = Robolectric.buildActivity(PartnerInfoActivity.class).setup().get();
        assertTrue(idleUntil(bobs::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(bobs).getResultCode());
    }

    @Test
    public void salesListTheOrdersSoldWithTheirStatusAndOpenOne() {
        login("alice");
        PartnerInfoActivity activity = partner();
        selectTab(activity, 1);
        View first = firstRow(page(activity, PartnerInfoSalesFragment.class).findViewById(R.id.account_list), 2);
        assertEquals("ORD-3001", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Bob Reed", ((TextView) first.findViewById(R.id.buyer_name)).getText().toString());
        assertEquals("Waiting for the seller", ((TextView) first.findViewById(R.id.status)).getText().toString());
        // The tap goes to detail_text, not to the whole row. It starts OrderSellDetailActivity
        // with the order's view uid acc-o3 as the selected-order extra.
        first.findViewById(R.id.detail_text).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSellDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("acc-o3", started.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
    }
}
