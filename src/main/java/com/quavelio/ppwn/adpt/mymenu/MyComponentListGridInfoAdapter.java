/*
 * Fills grid cells with an item's image, its title and a bottom price strip. The strip is shown
 * only for items with a positive price, and courier items format it with the courrier_price_per_km
 * string. The items list is kept here and read by getCount and getView instead of being handed to
 * ArrayAdapter.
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

public class MyComponentListGridInfoAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public MyComponentListGridInfoAdapter(Context context, int resource, ArrayList<Item> items) {
        // The superclass gets no data, so getCount below must return the size of items.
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
        TextView titleText = convertView.findViewById(R.id.top_text);
        TextView priceText = convertView.findViewById(R.id.bottom_text);
        // Container of the price text; its visibility, not the text view's, is switched below.
        View bottom = convertView.findViewById(R.id.bottom);

        Item item = items.get(position);

        // judul
        titleText.setText(item.title);

        // harga
        if (item.price > 0) {
            // Both formats take the currency first and the locale-grouped price second. A plain
            // item with currency IDR and price 2500 reads IDR 2,500 under an English locale.
            if (item.type == Item.TYPE_COURRIER)
                priceText.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            else
                priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            bottom.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared because the cell may be recycled from an item that had a price.
            // INVISIBLE rather than GONE keeps the strip's space in the layout, so the cell keeps
            // its height.
            priceText.setText("");
            bottom.setVisibility(View.INVISIBLE);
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
