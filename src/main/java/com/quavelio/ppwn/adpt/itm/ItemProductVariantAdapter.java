/*
 * Lists the product variants of one Item, each row showing the variant name, its price in the
 * item's currency and a selected quantity with minus and plus buttons. getView binds the variant
 * at that position from item.listProductVariants, and getCount reads that same list. The buttons
 * adjust the shown count and write it back to the variant's qty field, so the chosen quantities
 * live on the Item's variants rather than in the adapter. Presses outside the allowed range are
 * silently ignored, with no toast or callback.
 */
package com.quavelio.ppwn.adpt.itm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.model.ListProductVariant;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.Locale;

public class ItemProductVariantAdapter extends ArrayAdapter<Item> {
    private static final String TAG = "ItemProductVariantAdapter";

    private static final String TAG_CART = "cart";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ITEM = "item";
    private static final String TAG_QTY = "qty";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";

    private Context context;
    private int resource;
    private Item item;
    private RelativeLayout cartSummaryLayout;
    private TextView numItemView, totalCartView;
    private int colorIndex;
    private PrefManager prefManager;

    /**
     * Only the layout id goes to the superclass; the item's variant list supplies the rows, and a
     * PrefManager is built from the given context.
     */
    public ItemProductVariantAdapter(Context context, int resource, Item item) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.item = item;
        prefManager = new PrefManager(context);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        final ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        final ListProductVariant listProductVariant = item.listProductVariants.get(position);
        viewHolder.titleText.setText(listProductVariant.name);
        viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price)));

        // The shown count starts from listProductVariant.qty; each press parses this text as the
        // current count, so the field and the text move together.
        viewHolder.qtyText.setText(String.valueOf(listProductVariant.qty));
        viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    // Counts never go below 0; a press at 0 changes nothing and the write-back
                    // below stores 0 again.
                    if (qty > 0) {
                        viewHolder.qtyText.setText(String.valueOf(qty - 1));
                    }
                    // If the text is not a number, parseInt above throws, the text resets to "0"
                    // and qty keeps its old value, so text and field can differ until the next
                    // successful press.
                    listProductVariant.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    viewHolder.qtyText.setText("0");
                }
            }
        });
        viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    // The variant's quantity field caps the count unless the item's
                    // app_use_quantity equals APP_USE_QUANTITY_NO: with quantity 3 a count of 3
                    // stays 3, but with that flag set it grows to 4.
                    if (qty < listProductVariant.quantity || item.app_use_quantity == Item.APP_USE_QUANTITY_NO) {
                        viewHolder.qtyText.setText(String.valueOf(qty + 1));
                    }
                    listProductVariant.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                } catch (NumberFormatException e) {
                    viewHolder.qtyText.setText("0");
                }
            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        // The row count follows the item's variant list, as the superclass was built with no
        // items.
        return item.listProductVariants.size();
    }

    public static class ViewHolder {
        public final TextView titleText;
        public final TextView detailText;
        public final TextView qtyText;
        public final RelativeLayout cartLayout;
        public final Button minusButton;
        public final Button plusButton;

        public ViewHolder(View view) {
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            qtyText = view.findViewById(R.id.quantity);
            cartLayout = view.findViewById(R.id.cart_layout);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
        }

    }
}
