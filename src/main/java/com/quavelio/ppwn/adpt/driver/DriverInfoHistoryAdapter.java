/*
 * Lists orders, one row each, showing the order number, the supplier icon loaded by Glide, the
 * creation date and the formatted total. getView binds the order at the given position into a
 * ViewHolder built over the inflated or recycled row. Tapping anywhere on the row opens ordetact
 * for that order's unique_id with EXTRA_DRIVER_FLAG set to 1; it is started with plain
 * startActivity, so no result comes back to the list.
 */
package com.quavelio.ppwn.adpt.driver;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.frg.driver.DriverInfoHistoryFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DriverInfoHistoryAdapter extends ArrayAdapter<Order> {
    private static final String TAG = "DriverInfoHistoryAdapter";

    private Context context;
    private int resource;
    private ArrayList<Order> orders;
    private DriverInfoHistoryFragment driverInfoHistoryFragment;

    /**
     * Only the layout id reaches the superclass; the orders list is stored here and read directly
     * by getView and getCount, so the superclass itself holds no items and would count zero.
     */
    public DriverInfoHistoryAdapter(Context context, int resource, ArrayList<Order> orders, DriverInfoHistoryFragment driverInfoHistoryFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.driverInfoHistoryFragment = driverInfoHistoryFragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Order order = orders.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        final DriverInfoHistoryAdapter.ViewHolder viewHolder = new DriverInfoHistoryAdapter.ViewHolder(convertView);
        convertView.setTag(viewHolder);
        viewHolder.titleText.setText(order.order_no);

        // The icon URL is the app icon base URL followed by the order's supplier_icon name; Glide
        // loads it asynchronously into the row's ImageView with the shared default request
        // options.
        final String photoUrl = Utility.URL_APP_ICON + order.supplier_icon;
        Glide.with(context)
                .load(photoUrl)
                .apply(Utility.defaultRequestOptions())
                .into(viewHolder.icon);

        viewHolder.dateText.setText(Utility.getDateInTimezoneString(order.creation_date));
        // The total is prefixed with the currency and grouped for the default locale; for example
        // currency "USD" and total_price 150000 in an English locale give "USD 150,000".
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));

        // The listener sits on the whole row view and is replaced on each bind, capturing this
        // row's order, so a recycled row opens the order it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ordetact.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView dateText;
        public final TextView totalText;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            dateText = view.findViewById(R.id.date_text);
            totalText = view.findViewById(R.id.total);
        }

    }
}
