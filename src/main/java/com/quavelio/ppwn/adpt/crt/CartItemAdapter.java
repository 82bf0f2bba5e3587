/*
 * Lists cart items in a flat list showing image, title, price and a quantity stepper, with no
 * check box or delete button. Each stepper click updates the Item in the shared list and then
 * calls CartFragment.setTotalItem. The fragment's total therefore works from the same Item objects
 * this adapter has just changed.
 */
package com.quavelio.ppwn.adpt.crt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.cart.CartFragment;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CartItemAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int resource;
    private ArrayList<Item> items;

    /**
     * Called after every quantity click, including clicks that change nothing and clicks on text
     * that isn't a number.
     */
    private CartFragment cartFragment;

    public CartItemAdapter(Context context, int resource, ArrayList<Item> items, CartFragment frg) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        cartFragment = frg;
    }

    // Rows are bound only when first inflated, so none is handed back as a convertView for
    // another item.
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Item item = items.get(position);
        final ViewHolder viewHolder;
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);

            viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                        // The count never goes below 0.
                        if (qty > 0) {
                            qty -= 1;
                            viewHolder.qtyText.setText(String.valueOf(qty));
                        }
                        item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    } catch (NumberFormatException nfe) {
                        viewHolder.qtyText.setText("0");
                    }
                    // This runs outside the try, so it still runs after the text was reset to "0".
                    cartFragment.setTotalItem();
                }
            });
            viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                        // items that don't track stock quantity may exceed max_qty
                        if (qty >= item.max_qty && item.app_use_quantity == Item.APP_USE_QUANTITY_NO) {
                            qty+=1;
                            viewHolder.qtyText.setText(String.valueOf(qty));
                        } else if (qty < item.max_qty)
                        {
                            qty+=1;
                            viewHolder.qtyText.setText(String.valueOf(qty));
                        }
                        // item.qty follows the shown text. On text that isn't a number, the row
                        // resets to "0" while item.qty keeps its old value.
                        item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    } catch (NumberFormatException nfe) {
                        viewHolder.qtyText.setText("0");
                    }
                    cartFragment.setTotalItem();
                }
            });
        } else {
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        }
        String itemImage = Utility.URL_ITEM_IMAGE+item.images[Item.MAIN_IMAGE];
        Glide.with(context).load(itemImage).apply(Utility.defaultRequestOptions()).into(viewHolder.image);
        viewHolder.nameText.setText(item.title);
        String price = NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price);
        viewHolder.priceText.setText(String.format(Locale.getDefault(),"%s %s", item.currency, price));

        // The quantity is set from item.qty on every bind, so the row reflects what the clicks
        // stored.
        viewHolder.qtyText.setText(String.valueOf(item.qty));

        Utility.changeTextColor(context, viewHolder.priceText);

        return rowView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Same lookup as the header adapter's holder, without the check box and delete button.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }
    }
}
