/*
 * Shows an order's header, lines and tracks, plus take and deliver buttons for a driver. Each load
 * refills the two adapter lists in place and sets both buttons' visibility from the reply. Take
 * and deliver both post under TAG_DRIVER_ORDER, and their success sets RESULT_OK and reloads the
 * order, which then hides the used button. Taking first dismisses the notification named in the
 * intent, and it is refused once a timed alert has lapsed.
 */
package com.quavelio.ppwn.act.ord;

import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.ordersell.OrderSellDetailLinesAdapter;
import com.quavelio.ppwn.adpt.ordersell.OrderSellTracksAdapter;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;
import com.quavelio.ppwn.model.OrderDetail;
import com.quavelio.ppwn.model.Track;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order: its number, date, status, total, lines and tracks, in the sold-order screen's layout;
 * reloads when a push about it arrives while it is on top. A driver (Utility.EXTRA_DRIVER_FLAG 1)
 * takes here an order that waits for a driver, and marks delivered the order they carry. From a
 * timed driver alert the order can be taken only within the alert's duration.
 */
public class ordetact extends OrderViewActivity {
    /**
     * Shared by take and deliver, so onOrderReply handles both replies the same way.
     */
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_LINES = "lines";
    private static final String TAG_TRACKS = "tracks";

    /**
     * 1 when the intent marks the viewer as a driver; a missing extra means 0.
     */
    private int driverFlag;
    private TextView orderNoText, dateText, customerText, totalText, statusText;
    private Button takeButton, deliverButton;
    /**
     * The adapters are built on these lists, so each load clears and refills them instead of
     * replacing them.
     */
    private final ArrayList<OrderDetail> lines = new ArrayList<>();
    private final ArrayList<Track> tracks = new ArrayList<>();
    private OrderSellDetailLinesAdapter linesAdapter;
    private OrderSellTracksAdapter tracksAdapter;

    public ordetact() {
        super(Utility.BROADCAST_FILTER_ORDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_detail);
        // The complaint control of the shared layout is hidden on this screen.
        findViewById(R.id.notify_order_complain).setVisibility(View.GONE);
        orderNoText = findViewById(R.id.notify_order_no);
        dateText = findViewById(R.id.notify_order_date);
        customerText = findViewById(R.id.notify_order_customer);
        totalText = findViewById(R.id.notify_order_total);
        statusText = findViewById(R.id.order_status);
        takeButton = findViewById(R.id.order_driver_take);
        deliverButton = findViewById(R.id.order_driver_deliver);
        linesAdapter = new OrderSellDetailLinesAdapter(this, R.layout.notify_list_order_sell_line, lines);
        ((ListView) findViewById(R.id.notify_order_lines)).setAdapter(linesAdapter);
        tracksAdapter = new OrderSellTracksAdapter(this, R.layout.notify_list_order_sell_track, tracks);
        ((ListView) findViewById(R.id.notify_order_tracks)).setAdapter(tracksAdapter);
        // Read once here, then combined with the order's own driver flag on each load.
        driverFlag = getIntent().getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0);

        takeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeOrder();
            }
        });
        deliverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOrder(Utility.URL_ORDER_DRIVER_DELIVER, TAG_DRIVER_ORDER);
            }
        });
        loadOrder();
    }

    /**
     * The driver's answer to the order: the alert that brought it goes away; a timed alert's order
     * is taken only until its duration (seconds from the alert) has passed.
     */
    private void takeOrder() {
        // The notification is dismissed on any tap, before the time check, so it goes away even
        // when taking has lapsed.
        if (getIntent().hasExtra(Utility.EXTRA_SELECTED_NOTIFICATION_ID)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getIntent().getIntExtra(Utility.EXTRA_SELECTED_NOTIFICATION_ID, 0));
        }
        // The deadline is the alert's start in milliseconds plus 1000 times the duration in
        // seconds: a start of 1,000,000 ms with a 30 s duration lapses after 1,030,000 ms. Without
        // the duration extra there is no deadline, and a missing start reads as 0.
        if (getIntent().hasExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION)
                && System.currentTimeMillis() > getIntent().getLongExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, 0)
                + 1000L * getIntent().getIntExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION, 0)) {
            // The button stays hidden until the next load recomputes its visibility.
            takeButton.setVisibility(View.GONE);
            Toast.makeText(this, R.string.order_driver_take_lapsed, Toast.LENGTH_SHORT).show();
            return;
        }
        sendOrder(Utility.URL_ORDER_DRIVER_TAKE, TAG_DRIVER_ORDER);
    }

    @Override
    protected void onOrderReply(String tag, JSONObject jObj) throws JSONException {
        if (tag.equals(TAG_DRIVER_ORDER)) {
            // The callers reload their lists on return.
            setResult(RESULT_OK);
            // Reloading shows the new status and updates the buttons after a take or a delivery.
            loadOrder();
            return;
        }
        Order order = new Order(jObj.getJSONObject(TAG_ORDER));
        orderNoText.setText(order.order_no);
        dateText.setText(Utility.getDateInTimezoneString(order.creation_date));
        customerText.setText(getString(R.string.notify_order_customer, order.customer_name));
        totalText.setText(getString(R.string.notify_order_total, order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
        statusText.setText(getString(R.string.order_status, Utility.getOrderStatus(order.order_status, this)));
        lines.clear();
        // Lines and tracks are parsed after the header is set, so a missing array throws and
        // leaves the header updated while the lists stay unchanged.
        lines.addAll(OrderDetail.fromJsonDetail(jObj.getJSONArray(TAG_LINES)));
        linesAdapter.notifyDataSetChanged();
        tracks.clear();
        tracks.addAll(Track.fromJsonOrderSellView(jObj.getJSONArray(TAG_TRACKS)));
        tracksAdapter.notifyDataSetChanged();

        // The buttons show only when the viewer is a driver and the order uses one: take while the
        // order is accepted and no driver is named, deliver once it is sent. Any other status
        // hides both.
        boolean driverOrder = driverFlag == 1 && order.driver_flag == 1;
        takeButton.setVisibility(driverOrder && order.order_status == Order.STATUS_ACCEPTED && order.driver_name == null ? View.VISIBLE : View.GONE);
        deliverButton.setVisibility(driverOrder && order.order_status == Order.STATUS_SENT ? View.VISIBLE : View.GONE);
    }
}
