/*
 * Fills list rows with an item's image, title and a detail line that holds the formatted price.
 * Each row's views are looked up into a ViewHolder, which is then stored as the view's tag. Items
 * without a positive price get an empty detail line, and courier items use the
 * courrier_price_per_km string.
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

public class MyComponentListListAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    /**
     * Holds the three views found by id in one row. The layout passed as resource must contain
     * image, title and detail, otherwise these fields are null and the setters in getView fail.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
        }
    }

    public MyComponentListListAdapter(Context context, int resource, ArrayList<Item> items) {
        // No data reaches the superclass, so getCount returns the size of items.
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

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        Item item = items.get(position);

        String imageUrl = Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE];
        // Glide replaces any earlier load on this ImageView, so a recycled row shows its new
        // item's image.
        Glide.with(context)
                .load(imageUrl)
                .apply(Utility.defaultRequestOptions())
                .into(viewHolder.image);

        viewHolder.titleText.setText(item.title);

        // A plain item with currency USD and price 1250 reads USD 1,250 under an English locale. A
        // price of 0 sets empty text, so a recycled row does not keep an old price.
        if (item.price > 0) {
            if (item.type == Item.TYPE_COURRIER)
                viewHolder.detailText.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            else
                viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else
            viewHolder.detailText.setText("");

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
