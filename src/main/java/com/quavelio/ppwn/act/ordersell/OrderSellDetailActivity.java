/*
 * Shows one sold order, taken from the EXTRA_SELECTED_ORDER_ID extra, by posting the token,
 * language and order id to URL_ORDER_SELL_VIEW. A successful reply fills the header texts, then
 * refills the lines and tracks lists in place and notifies the two ListView adapters that wrap
 * them. A receiver for BROADCAST_FILTER_ORDER_SELL is registered in onResume and removed in
 * onPause. While it is registered, a broadcast carrying the same order id runs loadOrder again.
 * onDestroy cancels the last queued request.
 */
package com.quavelio.ppwn.act.ordersell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.ordersell.OrderSellDetailLinesAdapter;
import com.quavelio.ppwn.adpt.ordersell.OrderSellTracksAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;
import com.quavelio.ppwn.model.OrderDetail;
import com.quavelio.ppwn.model.Track;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sold order (Utility.EXTRA_SELECTED_ORDER_ID) of the user's partner app: its lines, its shipment
 * tracks and the complaint photos; reloads when a push about it arrives while it is open.
 */
public class OrderSellDetailActivity extends AppCompatActivity {
    private static final String TAG = OrderSellDetailActivity.class.getSimpleName();
    /**
     * These are keys of the request form and the reply JSON; TAG_ORDER is also the request-queue
     * tag.
     */
    private static final String TAG_ORDER_ID = "order_id";
    private static final String TAG_ORDER = "order";
    private static final String TAG_LINES = "lines";
    private static final String TAG_TRACKS = "tracks";

    private String orderId;
    private PrefManager prefManager;
    /**
     * Holds only the most recently built request, which is the one onDestroy cancels.
     */
    private StringRequest strReq;
    private TextView orderNoText, dateText, customerText, totalText;
    /**
     * Both lists are final and handed to the adapters, so every refresh must change their contents
     * rather than replace them.
     */
    private final ArrayList<OrderDetail> lines = new ArrayList<>();
    private final ArrayList<Track> tracks = new ArrayList<>();
    private OrderSellDetailLinesAdapter linesAdapter;
    private OrderSellTracksAdapter tracksAdapter;

    private final BroadcastReceiver orderSellReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast for a different order, or one with no order id, is ignored.
            if (orderId != null && orderId.equals(intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID))) {
                loadOrder();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify_activity_order_sell_detail);
        orderNoText = findViewById(R.id.notify_order_no);
        dateText = findViewById(R.id.notify_order_date);
        customerText = findViewById(R.id.notify_order_customer);
        totalText = findViewById(R.id.notify_order_total);
        linesAdapter = new OrderSellDetailLinesAdapter(this, R.layout.notify_list_order_sell_line, lines);
        ((ListView) findViewById(R.id.notify_order_lines)).setAdapter(linesAdapter);
        tracksAdapter = new OrderSellTracksAdapter(this, R.layout.notify_list_order_sell_track, tracks);
        ((ListView) findViewById(R.id.notify_order_tracks)).setAdapter(tracksAdapter);
        // getParams reads prefManager and orderId, so both are set before the first loadOrder.
        prefManager = new PrefManager(this);
        orderId = getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);
        loadOrder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with onPause, so pushes that arrive while the screen is paused
        // are missed until the next load.
        registerReceiver(orderSellReceiver, new IntentFilter(Utility.BROADCAST_FILTER_ORDER_SELL));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay symmetric with onResume, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(orderSellReceiver);
    }

    private void loadOrder() {
        // When offline, only a toast is shown, and whatever is already on screen stays.
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_SELL_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s] %s", Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A server-reported error shows its message and leaves the views unchanged.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(OrderSellDetailActivity.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showOrder(jObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s] %s", Utility.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(OrderSellDetailActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token is sent only when one is stored, while the language and order id are
                // always sent.
                if (prefManager.getUserToken() != null) {
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                }
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ORDER_ID, String.valueOf(orderId));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_ORDER);
    }

    private void showOrder(JSONObject jObj) throws JSONException {
        // The reply's order object feeds the header, and its sibling arrays feed the two lists.
        Order order = new Order(jObj.getJSONObject(TAG_ORDER));
        orderNoText.setText(order.order_no);
        dateText.setText(Utility.getDateInTimezoneString(order.creation_date));
        customerText.setText(getString(R.string.notify_order_customer, order.customer_name));
        // The total is grouped for the default locale; for example, 1234567 shows as 1,234,567 in
        // an English locale.
        totalText.setText(getString(R.string.notify_order_total, order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
        lines.clear();
        lines.addAll(OrderDetail.fromJsonDetail(jObj.getJSONArray(TAG_LINES)));
        // The ListView redraws only after this notify, because the list was changed behind the
        // adapter.
        linesAdapter.notifyDataSetChanged();
        tracks.clear();
        tracks.addAll(Track.fromJsonOrderSellView(jObj.getJSONArray(TAG_TRACKS)));
        tracksAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops Volley from delivering a late reply to this destroyed activity.
        if (strReq != null) {
            strReq.cancel();
        }
    }
}
