/*
 * Lists a partner's items, each row showing a title, a main image and a price. Tapping a row opens
 * the list update screen for that item, passing its component and list ids. The screen is started
 * from the product fragment with the update request code, so the result returns to that fragment.
 */
package com.quavelio.ppwn.adpt.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.mylist.MyListUpdateActivity;
import com.quavelio.ppwn.frg.partner.PartnerInfoProductFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartnerInfoProductAdapter extends ArrayAdapter<Item> {

    private static final String TAG = PartnerInfoProductAdapter.class.getSimpleName();

    private Context context;
    private int resource;
    /**
     * This list, not ArrayAdapter's own storage, drives getView and getCount, because the super
     * constructor receives no objects.
     */
    private ArrayList<Item> items;
    private PartnerInfoProductFragment partnerInfoProductFragment;

    public PartnerInfoProductAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Item> items, PartnerInfoProductFragment partnerInfoProductFragment) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.partnerInfoProductFragment = partnerInfoProductFragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Declared final so the click listener below opens this row's item.
        final Item item = items.get(position);
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        PartnerInfoProductAdapter.ViewHolder viewHolder = new PartnerInfoProductAdapter.ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.titleText.setText(item.title);

        // The items array must hold an entry at the main image index, and that entry is appended
        // to the item image base URL.
        String image = Utility.URL_ITEM_IMAGE + item.images[Item.MAIN_IMAGE];
        Glide.with(context).load(image).apply(Utility.defaultRequestOptions()).into(viewHolder.image);

        // A price of zero or less clears the text, so a recycled row never keeps the previous
        // item's price.
        if (item.price > 0) {
            // The price is grouped by the default locale. For example, currency USD with price
            // 2500 in an English locale gives "USD 2,500".
            viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else {
            viewHolder.detailText.setText("");
        }

        Utility.changeTextColor(context, viewHolder.detailText);

        // The listener is replaced on every bind, so a recycled row opens the item it now shows
        // rather than an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MyListUpdateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID, item.view_uid);
                // Starting from the fragment instead of the context delivers the result to the
                // fragment's onActivityResult.
                partnerInfoProductFragment.startActivityForResult(intent, Utility.REQUEST_PARTNER_VIEW_PRODUCT_UPDATE);
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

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
}
