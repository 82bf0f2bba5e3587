package com.quavelio.ppwn.act.ord;

import android.os.Bundle;
import android.widget.TextView;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver search of a city-courier order: its number and whether a driver has taken it (then
 * the driver's name and plate); reloads when a push about it arrives while it is on top.
 */
public class OrderDriverFindActivity extends OrderViewActivity {
    private TextView orderNoText, driverText;

    public OrderDriverFindActivity() {
        super(Utility.BROADCAST_FILTER_DRIVER_FIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_activity_driver_find);
        orderNoText = findViewById(R.id.order_no);
        driverText = findViewById(R.id.order_driver);
        loadOrder();
    }

    @Override
    protected void onOrderReply(String tag, JSONObject jObj) throws JSONException {
        Order order = new Order(jObj.getJSONObject(TAG_ORDER));
        orderNoText.setText(order.order_no);
        driverText.setText(order.driver_name == null ? getString(R.string.order_driver_finding)
                : getString(R.string.order_driver_found, order.driver_name, order.driver_license_plate));
    }
}
