/*
 * Robolectric tests for PartnerInfoDiscountFragment, one tab page of PartnerInfoActivity, using
 * tab and row helpers imported from AccountFragmentTest and PartnerInfoFragmentTest. One test
 * creates a discount through DiscountCreateActivity and edits another through
 * DiscountUpdateActivity, with each form's RESULT_OK handed back to make the list reload. The
 * other tests check a refused bearer token, a tab page whose view is rebuilt, and a list response
 * that arrives while the screen is stopped. Saved discounts are read back from server.store.
 */
package com.quavelio.ppwn.frg.partner;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.firstRow;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.text;
import static com.quavelio.ppwn.frg.partner.PartnerInfoFragmentTest.page;
import static com.quavelio.ppwn.frg.partner.PartnerInfoFragmentTest.partner;
import static com.quavelio.ppwn.frg.partner.PartnerInfoFragmentTest.selectTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.discount.DiscountCreateActivity;
import com.quavelio.ppwn.act.discount.DiscountUpdateActivity;
import com.quavelio.ppwn.act.partner.PartnerInfoActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.wdg.tl.PartnerInfoLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PartnerInfoDiscountFragmentTest extends AppTestBase {

    private static ListView discounts(PartnerInfoActivity activity) {
        // The list is looked up inside the discount page each time, because the page's view can be
        // rebuilt when tabs change.
        return page(activity, PartnerInfoDiscountFragment.class).findViewById(R.id.discount_list);
    }

    private static String code(View row) {
        // The description view holds the code behind a Code prefix, so the tests compare against
        // strings such as Code SPRING10.
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    /** Types the code and saves; true when the form closed with RESULT_OK. */
    private static boolean save(Activity form, String code) {
        ((EditText) form.findViewById(R.id.account_discount_code)).setText(code);
        form.findViewById(R.id.account_discount_save).performClick();
        // The && reads the result code only once the form is finishing; a form that stays open
        // gives false.
        return idleUntil(form::isFinishing) && shadowOf(form).getResultCode() == Activity.RESULT_OK;
    }

    @Test
    public void createAndUpdateDiscountsAndTheListReloads() throws Exception {
        login("alice");
        PartnerInfoActivity activity = partner();
        selectTab(activity, 2);
        View first = firstRow(discounts(activity), 1);
        // The fixture holds one discount for alice, SPRING10, and this row's update button is used
        // later.
        assertEquals("Code SPRING10", code(first));

        activity.findViewById(R.id.add_discount_fab).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscountCreateActivity.class.getName(), create.getComponent().getClassName());
        DiscountCreateActivity createForm = Robolectric.buildActivity(DiscountCreateActivity.class, create).setup().get();
        createForm.findViewById(R.id.account_discount_save).performClick();
        // An empty code is refused with a toast at once, with no wait, and the form stays open for
        // the next save.
        assertEquals("Discount code must be filled in.", ShadowToast.getTextOfLatestToast());
        assertTrue(save(createForm, "summer5"));
        // The code typed as summer5 is stored as SUMMER5 and linked to alice's app, acc-app-alice.
        assertEquals("acc-app-alice", server.store.find("discounts", "code", "SUMMER5").getString("app_view_uid"));
        // RESULT_OK with null data is enough to make the list reload, from 1 row to 2.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, null);
        assertTrue(idleUntil(() -> discounts(activity).getAdapter().getCount() == 2));

        first.findViewById(R.id.update_button).performClick();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscountUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update intent carries the discount's uid, acc-disc1, under
        // EXTRA_SELECTED_DISCOUNT_ID.
        assertEquals("acc-disc1", update.getStringExtra(Utility.EXTRA_SELECTED_DISCOUNT_ID));
        DiscountUpdateActivity updateForm = Robolectric.buildActivity(DiscountUpdateActivity.class, update).setup().get();
        // The update form loads the stored discount first; the wait makes sure that a later
        // setText is not overwritten by it.
        assertTrue(idleUntil(() -> text(updateForm, R.id.account_discount_code).equals("SPRING10")));
        ((EditText) updateForm.findViewById(R.id.account_discount_code)).setText("SUMMER5");
        updateForm.findViewById(R.id.account_discount_save).performClick();
        // SUMMER5 already belongs to the discount just created, so the server refuses it, the
        // toast shows its message and the form does not close.
        assertTrue(idleUntil(() -> "The code SUMMER5 is already used.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(updateForm.isFinishing());
        assertTrue(save(updateForm, "SPRING20"));
        shadowOf(activity).receiveResult(update, Activity.RESULT_OK, null);
        // The edited discount shows SPRING20 in the first row after the reload.
        assertTrue(idleUntil(() -> code(discounts(activity).getChildAt(0)).equals("Code SPRING20")));
    }

    @Test
    public void aRefusedBearerTokenShowsTheServersMessage() {
        // A stale bearer token with a valid login token makes the server refuse the request; its
        // message is shown as a toast and no adapter is ever attached.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-alice", "bearer-stale");
        PartnerInfoActivity activity = partner();
        selectTab(activity, 2);
        assertTrue(idleUntil(() -> "Unauthenticated.".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(discounts(activity).getAdapter());
    }

    @Test
    public void theListStaysWhenTheTabsPageIsRebuilt() {
        login("alice");
        // With these account flags the discount list sits on tab 3 instead of tab 2.
        new PrefManager(RuntimeEnvironment.getApplication()).setAccountFlags(0, 0, 1);
        PartnerInfoActivity activity = partner();
        selectTab(activity, 3);
        firstRow(discounts(activity), 1);
        // two tabs away the page loses its view; coming back builds a new one
        selectTab(activity, 0);
        selectTab(activity, 3);
        // The rebuilt page shows the one stored row again.
        assertEquals(1, discounts(activity).getAdapter().getCount());
    }

    @Test
    public void leavingBeforeTheListArrivesStillShowsIt() {
        login("alice");
        ActivityController<PartnerInfoActivity> screen = Robolectric.buildActivity(PartnerInfoActivity.class).setup();
        PartnerInfoActivity activity = screen.get();
        // Tabs are built after the activity starts, so selecting one has to wait until some exist.
        assertTrue(idleUntil(() -> ((PartnerInfoLayout) activity.findViewById(R.id.partner_info_tab)).getTabCount() > 0));
        // Holding the store keeps the server from answering until the screen is stopped.
        synchronized (server.store) {
            // The tab is selected while the answer is held back, so the list request is still
            // pending when the screen stops.
            selectTab(activity, 2);
            screen.pause().stop();
        }
        screen.start().resume();
        // The adapter is checked for null first, because no list exists until the answer has been
        // delivered.
        assertTrue(idleUntil(() -> discounts(activity).getAdapter() != null && discounts(activity).getAdapter().getCount() == 1));
    }
}
