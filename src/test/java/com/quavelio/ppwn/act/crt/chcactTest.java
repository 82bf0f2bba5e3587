/*
 * Checks which screen an order's status brings up. open writes one order with the given status
 * into the server's orders table, logs carol in and launches the screen with that order's id, and
 * each test then reads the fragment in R.id.container and its texts. Status 1 in an ordcpact, a
 * chcact subtype, gives the checkout fragment with transfer details and links to the detail and
 * confirm screens. Status 0 in a plain chcact gives the checknew notice, whose button closes the
 * screen.
 */
package com.quavelio.ppwn.act.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordconpayac;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.orddetpayact;
import com.quavelio.ppwn.frg.cart.checknew;
import com.quavelio.ppwn.frg.cart.checkout;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class chcactTest extends AppTestBase {

    /**
     * The stored values are what the assertions read back: total_price 1234 appears as "USD
     * 1,234", confirmation_code 9 in the transfer note, and reject_day 2 with reject_date in the
     * warning. It returns only once a fragment sits in R.id.container, so callers can read its
     * views at once.
     */
    private <T extends chcact> T open(Class<T> screen, int status) throws Exception {
        server.store.table("orders").put(new JSONObject().put("unique_id", "cart-o9").put("order_no", "ORD-9").put("username", "carol")
                .put("currency", "USD").put("total_price", 1234).put("status", status).put("confirmation_code", "9")
                .put("bca_account_number", "0123456789").put("bca_account_name", "Corner Shop").put("reject_day", 2).put("reject_date", "2030-01-03"));
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-carol", "bearer-carol");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "cart-o9");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertTrue(idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) != null));
        return activity;
    }

    private String text(chcact activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anOrderAwaitingPaymentShowsTheTransferInstructions() throws Exception {
        ordcpact activity = open(ordcpact.class, 1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof checkout);
        assertEquals("Payment", text(activity, R.id.toolbar_title));
        assertEquals("USD 1,234", text(activity, R.id.total_payment));
        assertEquals("Write the code 9 in the transfer note.", text(activity, R.id.information));
        assertEquals("0123456789 (Corner Shop)", text(activity, R.id.payment_method_bca_account));
        assertEquals("Pay within 2 days, before 2030-01-03, or the order is cancelled.", text(activity, R.id.warning));

        // The detail link starts orddetpayact with the same order id and leaves this screen open,
        // while the confirm button starts ordconpayac and finishes this one.
        activity.findViewById(R.id.view_detail).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(orddetpayact.class.getName(), detail.getComponent().getClassName());
        assertEquals("cart-o9", detail.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        activity.findViewById(R.id.button_confirm).performClick();
        assertEquals(ordconpayac.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyOtherOrderShowsTheNewOrderNotice() throws Exception {
        chcact activity = open(chcact.class, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof checknew);
        assertEquals("Order placed", text(activity, R.id.toolbar_title));
        // Here the test checks only that confirm closes the screen.
        activity.findViewById(R.id.button_confirm).performClick();
        assertTrue(activity.isFinishing());
    }
}
