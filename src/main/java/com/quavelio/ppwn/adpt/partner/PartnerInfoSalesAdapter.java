/*
 * Lists a partner's sales orders, each row showing the order number, the supplier icon, the
 * creation date, the buyer name and a status label. Only the detail button opens the order, not
 * the whole row. It launches the order detail screen with the order's unique id from the sales
 * fragment, so the result returns there with the sales request code.
 */
package com.quavelio.ppwn.adpt.partner;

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
import com.quavelio.ppwn.act.ordersell.OrderSellDetailActivity;
import com.quavelio.ppwn.frg.partner.PartnerInfoSalesFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.util.ArrayList;

public class PartnerInfoSalesAdapter extends ArrayAdapter<Order> {

    private static final String TAG = PartnerInfoSalesAdapter.class.getSimpleName();

    private Context context;
    private int resource;
    /**
     * This list drives getView and getCount, because the super constructor receives no objects.
     */
    private ArrayList<Order> orders;
    private PartnerInfoSalesFragment partnerInfoSalesFragment;

    public PartnerInfoSalesAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Order> orders, PartnerInfoSalesFragment partnerInfoSalesFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.orders = orders;
        this.partnerInfoSalesFragment = partnerInfoSalesFragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Declared final so the detail button's listener opens this row's order.
        final Order order = orders.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        PartnerInfoSalesAdapter.ViewHolder viewHolder = new PartnerInfoSalesAdapter.ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.titleText.setText(order.order_no);

        // The icon URL is the app icon base URL followed by the supplier icon name.
        String icon = Utility.URL_APP_ICON + order.supplier_icon;
        Glide.with(context).load(icon).apply(Utility.defaultRequestOptions()).into(viewHolder.icon);

        viewHolder.dateText.setText(order.creation_date);
        viewHolder.buyerNameText.setText(order.customer_name);
        // The stored status code is turned into a display label by the helper using the current
        // context.
        viewHolder.statusText.setText(Utility.getOrderStatus(order.order_status, getContext()));

        // The listener is set on every bind, so a recycled row's button opens the order that row
        // now shows.
        viewHolder.detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderSellDetailActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                // Starting from the fragment delivers the result to the fragment's
                // onActivityResult.
                partnerInfoSalesFragment.startActivityForResult(intent, Utility.REQUEST_PARTNER_VIEW_ORDER_SALES);
            }
        });

        Utility.changeTextColor(getContext(), viewHolder.detailText);

        return convertView;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    public static class ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView statusText;
        /**
         * This is typed as Button, so the row layout's detail_text view must be a Button or
         * binding fails with a ClassCastException.
         */
        public final Button detailText;
        public final TextView dateText;
        public final TextView buyerNameText;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            statusText = view.findViewById(R.id.status);
            detailText = view.findViewById(R.id.detail_text);
            dateText = view.findViewById(R.id.date_text);
            buyerNameText = view.findViewById(R.id.buyer_name);
        }
    }
}
