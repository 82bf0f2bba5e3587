/*
 * Buys a single list item through the checkout screen and checks the order that reaches the
 * server. open logs carol in and launches the screen for an item of the app lists_app2,
 * choosePayment picks a type from the popup list, and buy taps checkout, takes the newest row of
 * the orders table and checks that the next screen was started for it. A bank transfer gives
 * payment type 1 and an order of status 1 that opens ordcpact. Paying the seller gives type 3 and
 * status 0 and opens ordetact. With no type chosen, nothing is ordered.
 */
package com.quavelio.ppwn.act.crt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavelio.ppwn.AppTestBase;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class csactTest extends AppTestBase {
    private csact activity;

    /** Opens the purchase of a Green Market item as its list row's buy button does. */
    private void open(Class<? extends csact> screen, String item) {
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-carol", "bearer-carol");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item)
                .putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "lists_app2");
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Waits for the checkout button to become enabled, which every test relies on before
        // reading the item's texts or tapping anything.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.button_checkout).isEnabled()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void choosePayment(String title) {
        activity.findViewById(R.id.cart_payment_type_button).performClick();
        // While the payment list is open the purchase layout is hidden, and the first test asserts
        // it is visible again once a row has been chosen.
        assertTrue(idleUntil(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getChildCount() > 0));
        assertEquals(View.GONE, activity.findViewById(R.id.purchase_layout).getVisibility());
        ListView list = activity.findViewById(R.id.list);
        // Every row whose title matches is clicked, with its index passed as both position and id,
        // and the list is then expected to close.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
                list.performItemClick(list.getChildAt(i), i, i);
        }
        assertTrue(idleUntil(() -> activity.findViewById(R.id.list) == null));
    }

    /** Taps the buy button: the order placed, after checking the screen it opened. */
    private JSONObject buy(Class<?> next) throws Exception {
        activity.findViewById(R.id.button_checkout).performClick();
        assertTrue(idleUntil(activity::isFinishing));
        JSONArray orders = server.store.table("orders");
        // The last row is taken as the new order, so this relies on a placed order being appended
        // at the end of the table.
        JSONObject order = orders.getJSONObject(orders.length() - 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), started.getComponent().getClassName());
        assertEquals(order.getString("unique_id"), started.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        return order;
    }

    @Test
    public void aServiceIsBookedWithTheChosenPaymentAndATransferOpensItsPayment() throws Exception {
        open(csact.class, "lists_i6");
        assertEquals("House cleaning", text(R.id.title));
        assertEquals("USD 30", text(R.id.total_price));
        choosePayment("Bank transfer");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchase_layout).getVisibility());
        assertEquals("Checkout", text(R.id.toolbar_title));
        assertEquals("Bank transfer", text(R.id.payment));
        assertEquals(1, activity.getCart().payment_type_id);

        JSONObject order = buy(ordcpact.class);
        assertEquals("lists_app2", order.getString("app_view_uid"));
        assertEquals("lists_i6", order.getJSONArray("lines").getJSONObject(0).getString("view_uid"));
        // The order keeps the item's price of 30, the same amount shown as "USD 30" before buying.
        assertEquals(30, order.getLong("total_price"));
        assertEquals(1, order.getInt("status"));
    }

    @Test
    public void aPaymentPointPaidToTheSellerOpensItsOrder() throws Exception {
        open(CartPPOBAct.class, "lists_i8");
        assertEquals("Phone credit", text(R.id.title));
        choosePayment("Pay the seller");
        assertEquals(3, activity.getCart().payment_type_id);

        JSONObject order = buy(ordetact.class);
        assertEquals("lists_i8", order.getJSONArray("lines").getJSONObject(0).getString("view_uid"));
        assertEquals(10, order.getLong("total_price"));
        assertEquals(0, order.getInt("status"));
    }

    @Test
    public void withoutAPaymentTypeTheCartsMessageShowsAndNothingIsOrdered() {
        // The rows are counted before the screen opens, so the final assertion proves that the
        // refused tap added no order.
        int orders = server.store.table("orders").length();
        open(csact.class, "lists_i6");
        activity.findViewById(R.id.button_checkout).performClick();
        // The toast is read after one idle of the main looper. The button stays enabled so the
        // user can pick a type and try again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Choose a payment type.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.button_checkout).isEnabled());
        assertEquals(orders, server.store.table("orders").length());
        assertFalse(activity.isFinishing());
    }
}
