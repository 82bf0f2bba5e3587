/*
 * Fills grid cells with an item's image, title and price. The title is set first, then the price
 * area, then the image, then the tap handler. The price area is shown or hidden from the item's
 * price, and only non-courier items with a positive old price get the crossed-out figure.
 * setIsOpen(0) stops taps on cells bound after the call.
 */
package com.quavelio.ppwn.adpt.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CTAButton;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Same click rules as AppListGridAdapter, with title, price and struck-through old price added to
 * each cell.
 */
public class AppListGridInfoAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int resource;
    /**
     * Open flag: 0 means cells bound afterwards take no taps; any other value enables them. It
     * starts at 1.
     */
    private int is_open;
    private ArrayList<Item> items;

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * When true, CTA-type items run their action on tap instead of opening the item screen.
     */
    private boolean premium_flag;

    @Override
    public int getCount() {
        return items.size();
    }

    public AppListGridInfoAdapter(Context context, int resource, ArrayList<Item> items, StringRequest strReq, boolean premium_flag) {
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

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent,
                    false);
        }

        ImageView imageView = convertView.findViewById(R.id.image);

        TextView topText = convertView.findViewById(R.id.top_text);
        TextView bottomText = convertView.findViewById(R.id.bottom_text);
        View bottomView = convertView.findViewById(R.id.bottom);

        // The item is read once here for the text. The image URL and the click handler look it up
        // again by position.
        Item item = items.get(position);

        topText.setText(item.title);
        // The old price is hidden first, so a recycled cell that showed a discount does not carry
        // it into a row without one. Courier rows never turn it back on.
        convertView.findViewById(R.id.price_before_discount).setVisibility(View.GONE);
        // A price of zero or below counts as no price, which blanks the text and hides the whole
        // lower area.
        if (item.price > 0) {
            // Type 3 is a courier item priced per km
            if (item.type == Item.TYPE_COURRIER) {
                // The courier string resource gets two arguments in this order: the currency, then
                // the locale-formatted price.
                bottomText.setText(String.format(Locale.getDefault(),
                        context.getString(R.string.courrier_price_per_km),
                        item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                // For example, currency "USD" and price 1500 in an English locale give "USD
                // 1,500", because NumberFormat adds the locale's grouping.
                bottomText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));

                TextView priceBeforeDiscount = convertView.findViewById(R.id.price_before_discount);

                // The old price shows only when it is above zero. Its value is not compared with
                // the current price.
                if (item.price_before_discount > 0) {
                    priceBeforeDiscount.setVisibility(View.VISIBLE);

                    priceBeforeDiscount.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
                    // The strike flag is OR-ed into the existing paint flags, so the text's other
                    // paint settings stay as they are.
                    priceBeforeDiscount.setPaintFlags(priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else
                    priceBeforeDiscount.setVisibility(View.GONE);
            }

            bottomView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the lower area's space in the layout while hiding it.
            bottomText.setText("");

            bottomView.setVisibility(View.INVISIBLE);
        }

        String url = Utility.URL_ITEM_IMAGE + items.get(position).images[Item.MAIN_IMAGE];
        Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);

        // The closed state clears the listener, so a recycled cell does not keep a tap handler
        // from an open row.
        if (this.is_open == 0)
            convertView.setOnClickListener(null);
        else
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads items at click time, so if the list changes before the click
                    // the item at that position is used.
                    if (items.get(position).type == Item.TYPE_CTA && premium_flag) {
                        CTAButton button = new CTAButton();
                        button.value = items.get(position).content;
                        button.type = items.get(position).style;
                        button.label = items.get(position).label_search;
                        Utility.CTAOnClick(context, button, prefManager, strReq, null);
                    } else {
                        // The cast needs the context to be an AppCompatActivity, and the item
                        // screen's result returns under REQUEST_ITEM_VIEW.
                        Intent intent = new Intent(context, ItmVActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
                        ((AppCompatActivity) context).startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                    }
                }
            });

        return convertView;
    }

}
