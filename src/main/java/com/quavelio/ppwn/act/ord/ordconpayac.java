/*
 * Shows the number and total of an order and a button that posts the payment confirmation. The
 * first load and the confirmation both go through sendOrder, and onOrderReply tells them apart by
 * tag. A confirmed payment opens the detail screen for the same order and closes this one. No
 * broadcast is given to the base, so this screen never reloads by itself.
 */
package com.quavelio.ppwn.act.ord;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms the payment of an order awaiting it: its number and amount and the button that tells
 * the server it is paid; then the order's detail.
 */
public class ordconpayac extends OrderViewActivity {
    private static final String TAG_CONFIRM_PAYMENT = "confirm_payment";

    private TextView orderNoText, totalText;

    public ordconpayac() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_confirm_payment);
        orderNoText = findViewById(R.id.order_no);
        totalText = findViewById(R.id.order_total);
        findViewById(R.id.order_confirm_payment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOrder(Utility.URL_ORDER_CONFIRM_PAYMENT, TAG_CONFIRM_PAYMENT);
            }
        });
        loadOrder();
    }

    @Override
    protected void onOrderReply(String tag, JSONObject jObj) throws JSONException {
        // The confirmation's reply body is not read; only its success matters.
        if (tag.equals(TAG_CONFIRM_PAYMENT)) {
            Intent intent = new Intent(this, ordetact.class);
            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, orderId);
            startActivity(intent);
            // Finishing after startActivity means going back from the detail screen skips this
            // one.
            finish();
            return;
        }
        Order order = new Order(jObj.getJSONObject(TAG_ORDER));
        orderNoText.setText(order.order_no);
        // The total uses the device locale's grouping, so 150000 shows as 150,000 in an English
        // locale, and it is placed with the currency in the notify_order_total string.
        totalText.setText(getString(R.string.notify_order_total, order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
    }
}
