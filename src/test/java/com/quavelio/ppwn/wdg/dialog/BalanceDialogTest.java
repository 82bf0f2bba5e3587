/*
 * Exercises the wallet's top-up and withdraw dialogs against the test server. It covers input
 * checks that refuse before any order is created, offline and logged-out refusals, dialogs
 * dismissed while their request waits on the server store's lock, recreation dropping an open
 * dialog, and the CTA types that open the dialogs from other screens. orders() counts rows in the
 * server's orders table, so each refusal test compares it with a count taken right after login.
 * retype refills a dialog that AccountBalanceFragmentTest.submit opened and clicks submit again,
 * so one dialog serves several attempts.
 */
package com.quavelio.ppwn.wdg.dialog;

import static com.quavelio.ppwn.frg.at.AccountBalanceFragmentTest.submit;
import static com.quavelio.ppwn.frg.at.AccountBalanceFragmentTest.wallet;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.act.AccountBalanceAct;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.CTAButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class BalanceDialogTest extends AppTestBase {
    /**
     * Input ids in the order that submit and retype fill them: top-up takes only an amount,
     * withdraw an amount then a note.
     */
    private static final int[] TOPUP = {R.id.dialog_topup_type_value};
    private static final int[] WITHDRAW = {R.id.dialog_withdraw_type_value, R.id.dialog_withdraw_note_value};

    private int orders() {
        return server.store.table("orders").length();
    }

    /**
     * values[i] goes into fields[i]; passing fewer values than fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void retype(View dialog, int submit, int[] fields, String... values) {
        for (int i = 0; i < fields.length; i++) ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        dialog.findViewById(submit).performClick();
    }

    /** Waits until the stand-in holds n requests at its store's lock, which the test holds. */
    private static void awaitHeldRequests(int n) {
        // Counts threads that are BLOCKED with AppServer.serve on their stack, so the count rises
        // by one for each request stuck on the monitor the test holds.
        assertTrue(idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getState() == Thread.State.BLOCKED
                && Arrays.toString(e.getValue()).contains("AppServer.serve")).count() >= n));
    }

    /**
     * Only the type is set; the CTA test calls CTAOnClick with types 8, 9 and 14.
     */
    private static CTAButton cta(int type) {
        CTAButton button = new CTAButton();
        button.type = type;
        return button;
    }

    @Test
    public void topupRefusesAmountsThatAreNotWholeAndPositive() {
        login("alice");
        int before = orders();
        AccountBalanceAct activity = wallet();
        View dialog = submit(activity, R.id.account_balance_topup, "balance_topup", R.id.dialog_topup_submit, TOPUP, "");
        assertEquals("Enter a whole amount above zero.", ShadowToast.getTextOfLatestToast());
        // Zero, a negative, a fraction and 99999999999 (above Integer.MAX_VALUE, 2147483647) must
        // each get the same toast; the value is the assertion message, so a failure names it.
        for (String value : new String[]{"0", "-5", "1.5", "99999999999"}) {
            // Reset so each assertion sees the toast from its own attempt, not one left over from
            // the last.
            ShadowToast.reset();
            retype(dialog, R.id.dialog_topup_submit, TOPUP, value);
            assertEquals(value, "Enter a whole amount above zero.", ShadowToast.getTextOfLatestToast());
        }
        setOnline(false);
        retype(dialog, R.id.dialog_topup_submit, TOPUP, "100");
        assertEquals("No connection. Check your network and try again.", ShadowToast.getTextOfLatestToast());
        setOnline(true);
        // Clearing the "ppwn" preferences drops the login, so the next submit must ask the user to
        // log in.
        RuntimeEnvironment.getApplication().getSharedPreferences("ppwn", 0).edit().clear().commit();
        retype(dialog, R.id.dialog_topup_submit, TOPUP, "100");
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
        // Queued main-looper work runs first, so any request a refused attempt had started would
        // show up in the count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, orders());
    }

    @Test
    public void withdrawChecksTheAmountThenTheNote() {
        login("alice");
        int before = orders();
        AccountBalanceAct activity = wallet();
        // "abc" fails the same whole-number check as top-up, while "0" gets a message of its own,
        // so the amount passes two checks before the note is looked at.
        View dialog = submit(activity, R.id.account_balance_withdraw, "balance_withdraw", R.id.dialog_withdraw_submit, WITHDRAW, "abc", "note");
        assertEquals("Enter a whole amount above zero.", ShadowToast.getTextOfLatestToast());
        retype(dialog, R.id.dialog_withdraw_submit, WITHDRAW, "0", "note");
        assertEquals("The amount to withdraw must be above zero.", ShadowToast.getTextOfLatestToast());
        retype(dialog, R.id.dialog_withdraw_submit, WITHDRAW, "100", "");
        assertEquals("Write a note for the withdrawal.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, orders());
    }

    @Test
    public void aDialogClosedBeforeItsReplyOpensNothingAndARecreatedOneCloses() {
        login("alice");
        int before = orders();
        AccountBalanceAct activity = wallet();
        synchronized (server.store) { // the stand-in answers only once the dialogs are closed
            submit(activity, R.id.account_balance_topup, "balance_topup", R.id.dialog_topup_submit, TOPUP, "100");
            // Wait until the top-up request is blocked on the held lock before dismissing, so its
            // reply can only arrive after the dialog is gone.
            awaitHeldRequests(1);
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("balance_topup")).dismiss();
            submit(activity, R.id.account_balance_withdraw, "balance_withdraw", R.id.dialog_withdraw_submit, WITHDRAW, "100", "note");
            awaitHeldRequests(2);
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("balance_withdraw")).dismiss();
            // The dismissals must take effect before the lock is released at the end of this
            // block.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the lock is released, both requests complete and each adds one order.
        assertTrue(idleUntil(() -> orders() == before + 2));
        // Half a second of idling gives the late replies time to act; none of them may start an
        // activity from a closed dialog.
        long waited = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > waited);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // rotated: the system's new copy has no account, so it closes
        ActivityController<AccountBalanceAct> controller = Robolectric.buildActivity(AccountBalanceAct.class).setup();
        // A click before the listener is set would do nothing, so wait for it.
        idleUntil(() -> controller.get().findViewById(R.id.account_balance_topup).hasOnClickListeners());
        for (int button : new int[]{R.id.account_balance_topup, R.id.account_balance_withdraw}) {
            controller.get().findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass opens one button's dialog and then recreates the activity; the wait at the
            // end is repeated because each new copy sets its listeners again.
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment));
            idleUntil(() -> controller.get().findViewById(R.id.account_balance_topup).hasOnClickListeners());
        }
    }

    @Test
    public void ctaFromAWebPageLoadsTheBalanceFirstAndClosesThePageAfter() {
        login("alice");
        ItmVActivity page = Robolectric.buildActivity(ItmVActivity.class).setup().get();
        PrefManager prefManager = new PrefManager(page);
        // Type 8 with no Account passed opens the top-up dialog only after the balance has loaded,
        // hence the wait for the fragment.
        Utility.CTAOnClick(page, cta(8), prefManager, null, null);
        assertTrue(idleUntil(() -> page.getSupportFragmentManager().findFragmentByTag("balance_topup") != null));
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("balance_topup");
        // 35,000 is alice's balance on the test server, shown with the currency code and a
        // thousands comma.
        assertEquals("USD 35,000", ((TextView) dialog.getView().findViewById(R.id.dialog_balance_value)).getText().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the dialog also finishes the page it was opened from.
        assertTrue(page.isFinishing());

        // From the home menu the account comes along.
        Account act = new Account();
        act.currency = "USD";
        act.balance_total = 1200;
        AcAct home = Robolectric.buildActivity(AcAct.class).setup().get();
        // Type 9 with an Account given opens the withdraw dialog, which shows that account's 1200
        // as "USD 1,200".
        Utility.CTAOnClick(home, cta(9), prefManager, null, act);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("balance_withdraw");
        assertEquals("USD 1,200", ((TextView) dialog.getView().findViewById(R.id.dialog_balance_value)).getText().toString());

        Utility.CTAOnClick(home, cta(14), prefManager, null, act);
        // Type 14 starts AcAct.
        assertEquals(AcAct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Once logged out, type 8 shows the login toast and no top-up dialog appears, even after
        // the looper runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("ppwn", 0).edit().clear().commit();
        Utility.CTAOnClick(home, cta(8), prefManager, null, null);
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("balance_topup"));
    }
}
