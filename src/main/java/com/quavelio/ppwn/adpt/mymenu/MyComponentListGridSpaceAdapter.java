/*
 * Fills grid cells with an item's image, title and price, hiding the price text itself when the
 * item has no positive price. Courier items format the price with the courrier_price_per_km
 * string; all others show the currency followed by the locale-grouped amount. The items list lives
 * in this adapter and is read by getCount and getView, because the superclass is given no data.
 */
package com.quavelio.ppwn.adpt.mymenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyComponentListGridSpaceAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public MyComponentListGridSpaceAdapter(Context context, int resource, ArrayList<Item> items) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ImageView image = convertView.findViewById(R.id.image);
        TextView titleText = convertView.findViewById(R.id.title);
        TextView priceText = convertView.findViewById(R.id.price);

        Item item = items.get(position);

        // judul
        titleText.setText(item.title);

        // harga
        if (item.price > 0) {
            // The courier check runs only once the price is known to be positive, so a courier
            // item priced at 0 shows no price text at all.
            if (item.type == Item.TYPE_COURRIER)
                priceText.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            else
                priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            // Visibility is set in both branches because a recycled cell may still carry the state
            // of the item it showed before.
            priceText.setVisibility(View.VISIBLE);
        } else {
            priceText.setText("");
            // INVISIBLE keeps the price's space in the layout, so the title and image do not move
            // when the price is missing.
            priceText.setVisibility(View.INVISIBLE);
        }

        // gambar
        String imageUrl = Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE];
        Glide.with(context)
                .load(imageUrl)
                .apply(Utility.defaultRequestOptions())
                .into(image);

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
