/*
 * Shows the cart grouped by supplier. Each row has a circular supplier icon, the supplier's name
 * and city, a radio button, and a nested list of that supplier's items bound by
 * CartHeaderItemAdapter. The rows act as one radio group: a click on the row layout, radio button,
 * icon, name or city stores that position in selectedPosition and redraws every row. Only the row
 * whose position equals selectedPosition then shows as checked. The owner reads the choice through
 * getSelectedPosition.
 */
package com.quavelio.ppwn.adpt.crt;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CartSupplier;

import java.util.ArrayList;

public class SupplierCartAdapter extends ArrayAdapter<CartSupplier> {

    private Context context;
    private int resource;
    private ArrayList<CartSupplier> carts;
    /**
     * The constructor overwrites the -1 with 0, so the first supplier starts selected. With an
     * empty list, getSelectedPosition still returns 0.
     */
    private int selectedPosition = -1;
    /**
     * Only handed on to each nested item adapter.
     */
    private StringRequest strReq;

    public SupplierCartAdapter(Context context, int resource, ArrayList<CartSupplier> carts, StringRequest strReq) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.carts = carts;
        selectedPosition = 0;
        this.strReq = strReq;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CartSupplier cart = carts.get(position);
        View rowView = convertView;
        if (rowView == null) {
            // Recycled rows are reused. The holder and all click listeners are set again on every
            // bind, and each one replaces the view's previous listener, because a view keeps only
            // one click listener.
            rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final SupplierCartAdapter.ViewHolder viewHolder = new SupplierCartAdapter.ViewHolder(rowView);
        rowView.setTag(viewHolder);

        final String appIconURL = Utility.URL_APP_ICON+cart.supplier_icon;
        final ImageView appIcon = viewHolder.supplierIconView;
        // Loaded as a bitmap so that setResource can wrap it in a RoundedBitmapDrawable and make
        // it circular before showing it.
        Glide.with(context)
                .asBitmap()
                .load(appIconURL)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(appIcon) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        appIcon.setImageDrawable(circularBitmapDrawable);
                    }
                });
        viewHolder.supplierNameView.setText(cart.supplier_name);
        viewHolder.supplierCityView.setText(cart.city_name);
        // A new nested adapter is built on every bind, sharing cart.items so deletions inside it
        // change this cart's items.
        viewHolder.itemListView.setAdapter(new CartHeaderItemAdapter(context, R.layout.licahi, cart.items, strReq));
        // The check state is worked out from selectedPosition on every bind rather than kept in
        // the row.
        viewHolder.radioButton.setChecked(position == selectedPosition);

        // The tags store the position on the views; the click handlers below use the captured
        // position instead.
        viewHolder.supplierLayout.setTag(position);
        viewHolder.supplierLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemCheckChanged(position);
            }
        });

        viewHolder.radioButton.setTag(position);
        // A RadioButton turns itself on when tapped. itemCheckChanged then redraws the rows, which
        // turns off the row that was selected before.
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemCheckChanged(position);
            }
        });

        viewHolder.supplierIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemCheckChanged(position);
            }
        });

        viewHolder.supplierNameView.setTag(position);
        viewHolder.supplierNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemCheckChanged(position);
            }
        });

        viewHolder.supplierCityView.setTag(position);
        viewHolder.supplierCityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemCheckChanged(position);
            }
        });

        Utility.changeTextColor(context, viewHolder.supplierCityView);
        Utility.changeButtonTintColor(context, viewHolder.radioButton);

        return rowView;
    }

    /**
     * Example: row 0 is selected and the user taps the city on row 2. selectedPosition becomes 2,
     * and notifyDataSetChanged rebinds the rows, unchecking row 0 and checking row 2.
     */
    private void itemCheckChanged(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return carts.size();
    }

    /**
     * All six ids must be present in the row layout, or binding hits a null field.
     */
    public static class ViewHolder {
        public final RelativeLayout supplierLayout;
        public final RadioButton radioButton;
        public final ImageView supplierIconView;
        public final TextView supplierNameView;
        public final TextView supplierCityView;
        public final ListView itemListView;

        public ViewHolder(View view) {
            supplierLayout = view.findViewById(R.id.supplier_layout);
            radioButton = view.findViewById(R.id.radio_button);
            supplierIconView = view.findViewById(R.id.supplier_icon);
            supplierNameView = view.findViewById(R.id.supplier_name);
            supplierCityView = view.findViewById(R.id.supplier_city);
            itemListView = view.findViewById(R.id.list_item);
        }
    }
}
