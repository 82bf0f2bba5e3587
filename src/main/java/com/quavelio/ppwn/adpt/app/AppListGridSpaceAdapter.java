/*
 * Binds grid cells with title, image and price text for items from the caller's list. The price
 * logic matches the info grid: courier items use a per-km string, other items may show a
 * crossed-out old price, and a price of zero or below hides the price. Every cell first gets a tap
 * handler. Closed mode then greys the text and removes that handler, so the last block of getView
 * decides the final state.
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
import androidx.core.content.ContextCompat;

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

public class AppListGridSpaceAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int resource;
    /**
     * Open flag read in getView: 0 greys the text and drops the tap handler; any other value keeps
     * both normal. It starts at 1.
     */
    private int is_open;
    private ArrayList<Item> items;

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * When true, CTA-type items run their action instead of opening the item screen.
     */
    private boolean premium_flag;

    @Override
    public int getCount() {
        return items.size();
    }

    public AppListGridSpaceAdapter(Context context, int resource, ArrayList<Item> items, StringRequest strReq, boolean premium_flag) {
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

        TextView titleTxt = convertView.findViewById(R.id.title);
        TextView priceTxt = convertView.findViewById(R.id.price);

        Item item = items.get(position);

        titleTxt.setText(item.title);
        // The old price is hidden up front, so recycled cells lose any earlier discount. Only the
        // non-courier branch can show it again.
        convertView.findViewById(R.id.price_before_discount).setVisibility(View.GONE);

        // A price of zero or below counts as no price.
        if (item.price > 0) {
            // Type 3 is a courier item priced per km
            if (item.type == Item.TYPE_COURRIER) {
                priceTxt.setText(String.format(Locale.getDefault(),
                        context.getString(R.string.courrier_price_per_km),
                        item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                // For example, currency "EUR" and price 2500 give "EUR 2,500" in an English
                // locale; the separator follows the default locale.
                priceTxt.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));

                TextView priceBeforeDiscount = convertView.findViewById(R.id.price_before_discount);

                // The old price is shown only when it is positive, and it gets a strike-through
                // added to its paint flags.
                if (item.price_before_discount > 0) {
                    priceBeforeDiscount.setVisibility(View.VISIBLE);

                    priceBeforeDiscount.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
                    priceBeforeDiscount.setPaintFlags(priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else
                    priceBeforeDiscount.setVisibility(View.GONE);
            }

            // The price colour is applied only after the text is set, and only for priced rows.
            // Unpriced rows hide the price anyway.
            Utility.changeTextColor(context, priceTxt);

            priceTxt.setVisibility(View.VISIBLE);
        } else {
            priceTxt.setText("");
            // INVISIBLE keeps the price's space in the layout, so the title's position does not
            // depend on whether a price exists.
            priceTxt.setVisibility(View.INVISIBLE);
        }

        String url = Utility.URL_ITEM_IMAGE + items.get(position).images[Item.MAIN_IMAGE];
        Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(imageView);

        // The handler is attached for every row, and the closed branch below removes it. Moving
        // this line after that block would make closed cells tappable again.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap reads items at click time. A CTA item opens its action only when
                // premium_flag is set; otherwise it opens like a normal item.
                if (items.get(position).type == Item.TYPE_CTA && premium_flag) {
                    CTAButton button = new CTAButton();
                    button.value = items.get(position).content;
                    button.type = items.get(position).style;
                    button.label = items.get(position).label_search;
                    Utility.CTAOnClick(context, button, prefManager, strReq, null);
                } else {
                    // The cast needs an AppCompatActivity context, and the result returns under
                    // REQUEST_ITEM_VIEW.
                    Intent intent = new Intent(context, ItmVActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, items.get(position).view_uid);
                    ((AppCompatActivity) context).startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                }
            }
        });

        // Closed rows are grey; an open row gets the title's own colour back, so a recycled view
        // from a closed row does not stay grey.
        if (this.is_open == 0) {
            titleTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
            convertView.setOnClickListener(null);
            // The price is greyed only in closed mode. The open branch resets just the title, so
            // an open priced row gets its price colour from changeTextColor above.
            priceTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
        } else
            titleTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));

        return convertView;
    }

}
