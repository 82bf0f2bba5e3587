/*
 * Binds Order rows showing the order number, the converted creation date, a status label from
 * Utility.getOrderStatus, and the currency with the locale-formatted total. The whole row is
 * clickable and starts ordetact with the order's unique_id through the given fragment, which then
 * gets REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING in onActivityResult. The nested ViewHolder is also used
 * by AccountBalanceAdapter.
 */
package com.quavelio.ppwn.adpt.cta;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The user's orders: number, date, status and total; a row opens the order, its result going back
 * to the fragment.
 */
public class AccountShoppingAdapter extends ArrayAdapter<Order> {
    private final int resource;
    private final ArrayList<Order> orders;
    private final Fragment fragment;

    /**
     * Any Fragment can be passed; it is used only to start the order screen so that the result
     * returns to it.
     */
    public AccountShoppingAdapter(Context context, int resource, ArrayList<Order> orders, Fragment fragment) {
        super(context, resource);
        this.resource = resource;
        this.orders = orders;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // The holder is rebuilt on each call and never stored as a tag.
        ViewHolder viewHolder = new ViewHolder(convertView);
        final Order order = orders.get(position);
        viewHolder.titleText.setText(order.order_no);
        viewHolder.dateText.setText(Utility.getDateInTimezoneString(order.creation_date));
        // The numeric status is turned into text by Utility using this context.
        viewHolder.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));
        // For example, currency "EUR" and total_price 1500 under a German locale give "EUR 1.500".
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
        // The click is set on the whole row and replaced on each bind, so a recycled row opens the
        // order now at its position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ordetact.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                fragment.startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING);
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    /**
     * This holder is shared with the balance rows, where statusText is never written. totalText
     * reads the account_row_detail view.
     */
    public static class ViewHolder {
        public final TextView titleText;
        public final TextView dateText;
        public final TextView statusText;
        public final TextView totalText;

        public ViewHolder(View view) {
            titleText = view.findViewById(R.id.account_row_title);
            dateText = view.findViewById(R.id.account_row_date);
            statusText = view.findViewById(R.id.account_row_status);
            totalText = view.findViewById(R.id.account_row_detail);
        }
    }
}
