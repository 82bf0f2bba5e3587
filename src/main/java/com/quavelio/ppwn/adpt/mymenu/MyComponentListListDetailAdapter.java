/*
 * Fills list rows with an item's image, title, price detail and content text. Unlike the plain
 * list adapter, courier items get an empty detail line even when priced. A row whose item has no
 * content shows the my_component_cta_form_content_hint string instead. Row views are found once
 * per bind through the ViewHolder, which is stored as the view's tag.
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

public class MyComponentListListDetailAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    /**
     * Holds the four views of one row; the inflated layout must contain the image, title, detail
     * and content ids.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView contentText;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            contentText = view.findViewById(R.id.content);
        }
    }

    public MyComponentListListDetailAdapter(Context context, int resource, ArrayList<Item> items) {
        // The superclass gets no data, so getCount reads the size of items.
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
        Glide.with(context)
                .load(imageUrl)
                .apply(Utility.defaultRequestOptions())
                .into(viewHolder.image);

        viewHolder.titleText.setText(item.title);

        if (item.price > 0) {
            // A courier item priced at 5 still gets an empty detail, so only non-courier items
            // with a positive price show their currency and amount.
            if (item.type == Item.TYPE_COURRIER) {
                viewHolder.detailText.setText("");
            } else
                viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else
            viewHolder.detailText.setText("");

        // Only null content falls back to the hint string; content that is empty but not null is
        // shown as empty text.
        if (item.content != null)
            viewHolder.contentText.setText(item.content);
        else {
            viewHolder.contentText.setText(context.getString(R.string.my_component_cta_form_content_hint));
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
