/*
 * Follows payments to ordconpayac from two starting points. A wallet top-up leads through ordcpact
 * and orddetpayact to confirming the payment. ordetact then shows the order done, and a newly
 * opened wallet counts the amount. A shop order written straight into the store is confirmed once,
 * and a second confirmation is refused with a toast while the screen stays open.
 */
package com.quavelio.ppwn.act.ord;

import static com.quavelio.ppwn.act.ord.ordetactTest.open;
import static com.quavelio.ppwn.act.ord.ordetactTest.row;
import static com.quavelio.ppwn.act.ord.ordetactTest.started;
import static com.quavelio.ppwn.act.ord.ordetactTest.text;
import static com.quavelio.ppwn.frg.at.AccountBalanceFragmentTest.nextStarted;
import static com.quavelio.ppwn.frg.at.AccountBalanceFragmentTest.submit;
import static com.quavelio.ppwn.frg.at.AccountBalanceFragmentTest.wallet;
import static com.quavelio.ppwn.frg.at.AccountFragmentTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AccountBalanceAct;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ordconpayacTest extends AppTestBase {

    @Test
    public void aTransferredTopUpShowsItsDetailThenIsConfirmedAndCountsInTheWallet() throws Exception {
        login("alice");
        AccountBalanceAct wallet = wallet();
        // The top-up dialog is submitted with 2500 as its amount, and the screen it starts next
        // shows the payment instructions.
        submit(wallet, R.id.account_balance_topup, "balance_topup", R.id.dialog_topup_submit, new int[]{R.id.dialog_topup_type_value}, "2500");
        ordcpact instructions = open(nextStarted(wallet));
        assertTrue(idleUntil(() -> instructions.findViewById(R.id.view_detail) != null));
        instructions.findViewById(R.id.view_detail).performClick();
        orddetpayact detail = open(started(instructions));
        // The detail is opened from the instructions and must hold exactly one line, the top-up,
        // still waiting for payment.
        assertTrue(idleUntil(() -> ((ListView) detail.findViewById(R.id.notify_order_lines)).getCount() == 1));
        assertEquals("Status: Waiting for payment", text(detail, R.id.order_status));
        assertEquals("Top-up", row(detail, R.id.notify_order_lines, 0, R.id.title));

        // Confirm is pressed on the instructions screen, which is still open under the detail.
        instructions.findViewById(R.id.button_confirm).performClick();
        ordconpayac confirm = open(started(instructions));
        assertTrue(idleUntil(() -> text(confirm, R.id.order_total).equals("Total: USD 2,500")));
        // The detail and confirmation screens must show the same order number, so both refer to
        // the order the top-up created.
        assertEquals(text(detail, R.id.notify_order_no), text(confirm, R.id.order_no));
        confirm.findViewById(R.id.order_confirm_payment).performClick();
        ordetact paid = open(started(confirm));
        // Confirming starts the order's ordetact screen and finishes the confirmation screen.
        assertTrue(confirm.isFinishing());
        assertTrue(idleUntil(() -> text(paid, R.id.order_status).equals("Status: Done")));
        assertEquals("Payment confirmed", row(paid, R.id.notify_order_tracks, 0, R.id.description));
        // wallet() opens a new wallet screen, so its total reflects the confirmed 2,500 rather
        // than the state loaded before the top-up.
        assertEquals("USD 37,500", text(wallet(), R.id.account_balance_total));
    }

    @Test
    public void aPaidShopOrderGoesToItsSellerAndCannotBeConfirmedTwice() throws Exception {
        login("carol");
        JSONObject order = new JSONObject().put("unique_id", "ord-o1").put("order_no", "ORD-1").put("username", "carol")
                .put("app_view_uid", "cart-shop-b").put("currency", "USD").put("total_price", 18).put("status", 1);
        server.store.table("orders").put(order);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ordconpayac.class).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "ord-o1");
        ordconpayac confirm = open(intent);
        assertTrue(idleUntil(() -> text(confirm, R.id.order_no).equals("ORD-1")));
        confirm.findViewById(R.id.order_confirm_payment).performClick();
        // The status check below reads the same JSONObject the orders table was given, so it sees
        // the status the confirmation wrote.
        started(confirm);
        // Baker Street accepts its orders at once.
        assertEquals(2, order.getInt("status"));

        ordconpayac again = open(intent);
        assertTrue(idleUntil(() -> text(again, R.id.order_no).equals("ORD-1")));
        again.findViewById(R.id.order_confirm_payment).performClick();
        // Status 2 no longer counts as waiting for payment, so the toast is shown and the screen
        // does not finish.
        assertTrue(idleUntil(() -> "This order is not waiting for payment.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(again.isFinishing());
    }
}
