/*
 * Fills grid cells that show only each item's main image, loaded through Glide from the item image
 * base URL followed by the image name; the cells carry no text.
 */
package com.quavelio.ppwn.adpt.mymenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import java.util.ArrayList;

public class MyComponentListGridAdapter extends ArrayAdapter<Item> {
    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public MyComponentListGridAdapter(Context context, int resource, ArrayList<Item> items) {
        // The superclass gets no data, so getCount returns the size of items and getView reads
        // from that list directly.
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

        // gambar
        String imageUrl = Utility.URL_ITEM_IMAGE + items.get(position).images[Item.MAIN_IMAGE];
        // Glide ties the load to the context and replaces any earlier request on the same
        // ImageView, so a recycled cell loads the image of its new item.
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
