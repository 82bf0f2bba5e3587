/*
 * Builds a grid of item pictures from the list passed in. getCount and getView both read that
 * list, and each cell loads the item's main image with Glide. A tap either runs a call-to-action
 * or opens the item screen. setIsOpen changes whether taps work, but the flag is read only in
 * getView, so it affects only cells bound after the change.
 */
package com.quavelio.ppwn.adpt.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CTAButton;
import com.quavelio.ppwn.model.Item;

import java.util.ArrayList;

/**
 * Like the other item grids, rows come from items, not from ArrayAdapter's own storage.
 */
public class AppListGridAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int resource;
    /**
     * Open flag: 0 removes taps from cells, and any other value enables them; it starts at 1.
     */
    private int is_open;
    private ArrayList<Item> items;

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * When true, items of the CTA type run their action instead of opening the item screen; when
     * false, they open like any other item.
     */
    private boolean premium_flag;

    @Override
    public int getCount() {
        return items.size();
    }

    public AppListGridAdapter(Context context, int resource, ArrayList<Item> items, StringRequest strReq, boolean premium_flag) {
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.items = items;
        this.is_open = 1;
        prefManager = new PrefManager(context);
        this.premium_flag = premium_flag;
        this.strReq = strReq;
    }

    public void setIsOpen(int is_open) {
        this.is_open = is_open;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled cell is reused as it is, and only a fresh cell is inflated from resource.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent,
                    false);
        }

        ImageView imageView = convertView.findViewById(R.id.image);

        // The URL is the image base path plus the main image name, so each item's images array
        // must reach index MAIN_IMAGE.
        String url = Utility.URL_ITEM_IMAGE + items.get(position).images[Item.MAIN_IMAGE];
        Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);

        // A closed cell has its listener cleared, because a recycled cell would otherwise keep the
        // listener from the open row it last showed.
        if (this.is_open == 0)
            convertView.setOnClickListener(null);
        else
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The CTA is rebuilt from the item's content, style and label_search, then
                    // handed to Utility.CTAOnClick together with the adapter's shared prefManager
                    // and strReq.
                    if (items.get(position).type == Item.TYPE_CTA && premium_flag) {
                        CTAButton button = new CTAButton();
                        button.value = items.get(position).content;
                        button.type = items.get(position).style;
                        button.label = items.get(position).label_search;
                        Utility.CTAOnClick(context, button, prefManager, strReq, null);
                    } else {
                        // The item screen is keyed by view_uid, and its result comes back under
                        // REQUEST_ITEM_VIEW. The cast needs the context to be an
                        // AppCompatActivity, otherwise the tap throws ClassCastException.
                        Intent intent = new Intent(context, ItmVActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
                        ((AppCompatActivity) context).startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                    }
                }
            });

        return convertView;
    }

}
