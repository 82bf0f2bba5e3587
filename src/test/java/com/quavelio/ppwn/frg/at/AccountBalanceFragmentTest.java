/*
 * Robolectric tests for the wallet screen: its balance and history, the top-up and withdraw
 * dialogs, and the messages shown when the user is logged out or offline. Each test logs a user in
 * with the shared login helper, builds the wallet activity and reads its views by id. The top-up
 * and withdraw tests then find the new order in server.store by the id carried in the started
 * intent. The helpers are static so other tests can reuse them.
 */
package com.quavelio.ppwn.frg.at;

import static com.quavelio.ppwn.frg.at.AccountFragmentTest.firstRow;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.setOnline;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AccountBalanceAct;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AccountBalanceFragmentTest extends AppTestBase {

    public static AccountBalanceAct wallet() {
        // setup() creates, starts and resumes the activity. The wait that follows holds until the
        // total text is non-empty, so callers read loaded data rather than the blank first layout.
        AccountBalanceAct activity = Robolectric.buildActivity(AccountBalanceAct.class).setup().get();
        idleUntil(() -> text(activity, R.id.account_balance_total).length() > 0);
        return activity;
    }

    /** Opens the dialog by its button, fills its fields and submits; returns the dialog's view. */
    public static View submit(AccountBalanceAct activity, int button, String tag, int submit, int[] fields, String... values) {
        activity.findViewById(button).performClick();
        // Idling the main looper runs the fragment transaction that shows the dialog. Without it,
        // findFragmentByTag returns null and the cast below fails.
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
        // fields and values pair by index, so values needs at least fields.length entries or this
        // throws.
        for (int i = 0; i < fields.length; i++) ((EditText) view.findViewById(fields[i])).setText(values[i]);
        view.findViewById(submit).performClick();
        return view;
    }

    public static Intent nextStarted(AccountBalanceAct activity) {
        // peek leaves the intent in place while waiting; get below then consumes it, so a second
        // call waits for a later start.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void walletShowsTheTotalAndHistoryOrTheEmptyNotice() {
        login("alice");
        AccountBalanceAct activity = wallet();
        assertEquals("Wallet", text(activity, R.id.toolbar_title));
        assertEquals("Corner Shop", text(activity, R.id.account_balance_app));
        assertEquals("USD 35,000", text(activity, R.id.account_balance_total));
        // The first user has two history rows, and the first is a withdrawal shown with a negative
        // amount.
        View first = firstRow(activity.findViewById(R.id.balance_list), 2);
        assertEquals("Withdrawal WS1", ((TextView) first.findViewById(R.id.account_row_title)).getText().toString());
        assertEquals("USD -15,000", ((TextView) first.findViewById(R.id.account_row_detail)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_balance).getVisibility());

        login("bob");
        // Logging in again replaces the stored tokens, so this wallet loads a user with no
        // history: the total is 0 and the empty notice replaces the list.
        AccountBalanceAct bobs = wallet();
        assertEquals("USD 0", text(bobs, R.id.account_balance_total));
        assertEquals(View.VISIBLE, bobs.findViewById(R.id.no_balance).getVisibility());
        assertEquals(View.GONE, bobs.findViewById(R.id.balance_list).getVisibility());
    }

    @Test
    public void topupCreatesAnOrderAwaitingPaymentAndOpensItsCheckout() throws Exception {
        login("alice");
        AccountBalanceAct activity = wallet();
        View dialog = submit(activity, R.id.account_balance_topup, "balance_topup", R.id.dialog_topup_submit,
                new int[]{R.id.dialog_topup_type_value}, "2500");
        // The dialog shows the balance before the top-up, 35,000, not 35,000 + 2,500.
        assertEquals("USD 35,000", ((TextView) dialog.findViewById(R.id.dialog_balance_value)).getText().toString());
        Intent started = nextStarted(activity);
        assertEquals(ordcpact.class.getName(), started.getComponent().getClassName());
        // The extra holds the order's unique_id, which find matches to the stored row. That row
        // has status 1, the 2,500 entered in the dialog and the logged-in username.
        JSONObject order = server.store.find("orders", "unique_id", started.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals(1, order.getInt("status"));
        assertEquals(2500, order.getInt("total_price"));
        assertEquals("alice", order.getString("username"));
        // its payment instructions name the account, the code and the deadline
        ordcpact checkout = Robolectric.buildActivity(ordcpact.class, started).setup().get();
        assertTrue(idleUntil(() -> checkout.getSupportFragmentManager().findFragmentById(R.id.container) != null));
        assertEquals("0123456789 (Corner Shop)", text(checkout, R.id.payment_method_bca_account));
        assertEquals("Write the code " + order.getString("confirmation_code") + " in the transfer note.", text(checkout, R.id.information));
        // Only the prefix is checked, since the rest of the deadline text is not fixed by the
        // test.
        assertTrue(text(checkout, R.id.warning).startsWith("Pay within 2 days, before 20"));
        // The new entry is listed, but an unpaid top-up doesn't count yet.
        AccountBalanceAct again = wallet();
        // The history has 3 rows where it had 2, with the new top-up first, yet the total is still
        // 35,000.
        assertEquals("USD 35,000", text(again, R.id.account_balance_total));
        assertEquals("Top-up " + order.getString("order_no"), ((TextView) firstRow(again.findViewById(R.id.balance_list), 3)
                .findViewById(R.id.account_row_title)).getText().toString());
    }

    @Test
    public void withdrawCreatesAnOrderAndOpensItOrShowsTheServersRefusal() throws Exception {
        login("alice");
        // The controller is kept so the same activity can later be cycled through pause, stop and
        // restart, instead of building a fresh one as wallet() does.
        ActivityController<AccountBalanceAct> controller = Robolectric.buildActivity(AccountBalanceAct.class).setup();
        AccountBalanceAct activity = controller.get();
        idleUntil(() -> text(activity, R.id.account_balance_total).length() > 0);
        int[] fields = {R.id.dialog_withdraw_type_value, R.id.dialog_withdraw_note_value};
        // 90,000 is more than the 35,000 balance, so the server refuses and its message arrives as
        // a toast while the dialog stays open.
        submit(activity, R.id.account_balance_withdraw, "balance_withdraw", R.id.dialog_withdraw_submit, fields, "90000", "Bank 123");
        assertTrue(idleUntil(() -> "Your balance is not enough.".equals(ShadowToast.getTextOfLatestToast())));

        // The dialog is fetched again by tag and only the amount is changed. The note field keeps
        // "Bank 123", which the stored order then carries.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("balance_withdraw").getView();
        ((EditText) dialog.findViewById(R.id.dialog_withdraw_type_value)).setText("5000");
        dialog.findViewById(R.id.dialog_withdraw_submit).performClick();
        Intent started = nextStarted(activity);
        assertEquals(ordetact.class.getName(), started.getComponent().getClassName());
        JSONObject order = server.store.find("orders", "unique_id", started.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        assertEquals("Bank 123", order.getString("note"));
        // Back from the order, the wallet shows the new total.
        controller.pause().stop().restart().start().resume();
        // 35,000 minus the 5,000 withdrawn gives 30,000, read after the lifecycle cycle reloads
        // the balance.
        assertTrue(idleUntil(() -> text(activity, R.id.account_balance_total).equals("USD 30,000")));
    }

    @Test
    public void loggedOutAndOfflineGiveTheirMessages() {
        // No login is stored, so setup alone produces the log-in toast; the check runs without
        // idling.
        Robolectric.buildActivity(AccountBalanceAct.class).setup();
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());

        login("alice");
        // With a login but no active network, the offline toast shows instead.
        setOnline(false);
        Robolectric.buildActivity(AccountBalanceAct.class).setup();
        assertEquals("No connection. Check your network and try again.", ShadowToast.getTextOfLatestToast());
    }
}
