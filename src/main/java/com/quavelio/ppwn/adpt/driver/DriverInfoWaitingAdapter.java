/*
 * Lists orders, one row each, with order number, supplier icon, creation date and formatted total,
 * bound in getView through a ViewHolder over the inflated or recycled row. Unlike the history
 * list, only the detail button reacts to taps: it opens ordetact for that order's unique_id with
 * EXTRA_DRIVER_FLAG set to 1. That activity is started through the owning
 * DriverInfoWaitingFragment, so the fragment receives the result under
 * REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING.
 */
package com.quavelio.ppwn.adpt.driver;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.frg.driver.DriverInfoWaitingFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DriverInfoWaitingAdapter extends ArrayAdapter<Order> {
    private static final String TAG = "DriverInfoWaitingAdapter";

    private Context context;
    private int resource;
    private ArrayList<Order> orders;
    private DriverInfoWaitingFragment driverInfoWaitingFragment;

    /**
     * Only the layout id reaches the superclass; the orders list and the fragment are kept here,
     * the fragment being what starts the detail screen for a result.
     */
    public DriverInfoWaitingAdapter(Context context, int resource, ArrayList<Order> orders, DriverInfoWaitingFragment driverInfoWaitingFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.driverInfoWaitingFragment = driverInfoWaitingFragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Order order = orders.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        final DriverInfoWaitingAdapter.ViewHolder viewHolder = new DriverInfoWaitingAdapter.ViewHolder(convertView);
        convertView.setTag(viewHolder);
        viewHolder.titleText.setText(order.order_no);

        // The icon URL is the app icon base URL joined with supplier_icon, loaded by Glide into
        // the row's ImageView with the shared default options.
        final String photoUrl = Utility.URL_APP_ICON + order.supplier_icon;
        Glide.with(context)
                .load(photoUrl)
                .apply(Utility.defaultRequestOptions())
                .into(viewHolder.icon);

        viewHolder.dateText.setText(Utility.getDateInTimezoneString(order.creation_date));
        // Example: currency "USD" and total_price 2500.75 in an English locale show "USD
        // 2,500.75".
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));

        // The listener is replaced on every bind and captures this row's order, so a recycled row
        // never opens the order it showed before.
        viewHolder.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ordetact.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                driverInfoWaitingFragment.startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING);
            }
        });
        Utility.changeTextColor(context, viewHolder.detailText);

        return convertView;
    }

    @Override
    public int getCount() {
        // The count comes from the stored list, since the superclass was given no items and would
        // report zero.
        return orders.size();
    }

    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final Button detailText;
        public final TextView dateText;
        public final TextView totalText;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            detailText = view.findViewById(R.id.detail_text);
            dateText = view.findViewById(R.id.date_text);
            totalText = view.findViewById(R.id.total);
        }

    }
}
