/*
 * Shows payment types as rows with a title and a detail, read from the list given to the
 * constructor. No listeners are set, so the rows only display data.
 */
package com.quavelio.ppwn.adpt.crt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.model.PaymentType;

import java.util.ArrayList;

public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {

    private Context context;
    private int resource;
    private ArrayList<PaymentType> types;

    private static final String TAG = PaymentTypeAdapter.class.getSimpleName();

    public PaymentTypeAdapter(Context context, int resource, ArrayList<PaymentType> types) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.types = types;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PaymentType type = types.get(position);
        View rowView = convertView;
        // Unlike the cart adapters, convertView is reused here. A fresh ViewHolder is looked up on
        // every bind, so a recycled row is simply overwritten with this position's texts.
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final ViewHolder viewHolder = new ViewHolder(rowView);
        rowView.setTag(viewHolder);

        viewHolder.titleText.setText(type.title);
        viewHolder.detailText.setText(type.detail);
        return rowView;
    }

    @Override
    public int getCount() {
        // Counts the list held here, not ArrayAdapter's own storage, which the constructor leaves
        // empty.
        return types.size();
    }

    public static class ViewHolder {
        public final TextView titleText;
        public final TextView detailText;
        public ViewHolder(View view) {
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
        }
    }
}
