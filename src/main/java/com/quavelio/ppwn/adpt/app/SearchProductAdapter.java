/*
 * Binds search results to list rows showing image, title and price. Each tap opens the item screen
 * for that row's item. A holder of view lookups is built on every getView call and stored as the
 * view's tag.
 */
package com.quavelio.ppwn.adpt.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SearchProductAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int resource;

    /**
     * The caller's list, read directly by getCount and getView.
     */
    private ArrayList<Item> items;

    public SearchProductAdapter(Context context, int resource, ArrayList<Item> items) {
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row is reused, and only a fresh one is inflated from resource.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent,
                    false);
        }

        // The holder is rebuilt and re-tagged on every call, so its fields always point at this
        // cell's views.
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);

        final Item item = items.get(position);
        // The item's images array must reach index MAIN_IMAGE.
        String image_url = Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE];
        Glide.with(context).load(image_url).apply(Utility.defaultRequestOptions()).into(holder.productImage);

        holder.titleText.setText(item.title);
        // A price of zero or below clears the text and leaves its colour unchanged. For example,
        // currency "USD" and price 99 give "USD 99".
        if (item.price > 0) {
            holder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            Utility.changeTextColor(context, holder.priceText);
        } else
            holder.priceText.setText(null);

        // The item is captured at bind time, so a tap opens this row's item. It starts the screen
        // without asking for a result, unlike the grid adapters.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ItmVActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        public final ImageView productImage;
        public final TextView titleText;
        public final TextView priceText;

        public ViewHolder(View view) {
            productImage = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
        }
    }
}
