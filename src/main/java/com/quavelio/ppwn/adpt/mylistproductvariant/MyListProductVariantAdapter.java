/*
 * Binds each product variant of one list to a row that shows its name and locale-formatted price,
 * plus the variant's quantity when the parent item tracks stock, and an update button. The adapter
 * keeps its own variant list and the parent Item instead of passing them to ArrayAdapter, so
 * getCount and getView read only those fields. Tapping update packs the list id and the variant's
 * current values into an Intent. It then starts the update screen through the hosting fragment, so
 * the result comes back to that fragment under the update request code.
 */
package com.quavelio.ppwn.adpt.mylistproductvariant;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.mylistproductvariant.MyListProductVariantUpdateActivity;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.ListProductVariant;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyListProductVariantAdapter extends ArrayAdapter<ListProductVariant> {
    private Context context;
    private int resource;
    private ArrayList<ListProductVariant> listProductVariants;
    /**
     * The parent list: its app_use_quantity picks the row format and its view_uid is sent as the
     * selected list id.
     */
    private Item item;
    private Fragment fragment;


    public static class ViewHolder {
        public final TextView descriptionText;
        public final TextView updateButton;

        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            updateButton = view.findViewById(R.id.update_button);
        }
    }

    public MyListProductVariantAdapter(Context context, int resource, ArrayList<ListProductVariant> listProductVariants, Item item, Fragment fragment) {
        // No list is handed to the superclass, so its own storage stays empty and getCount must
        // report the size of listProductVariants for any row to appear.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.listProductVariants = listProductVariants;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        // Declared final so the anonymous click listener below captures this row's variant. A new
        // listener is set on each bind, so a recycled row opens the variant it now shows.
        final ListProductVariant listProductVariant = listProductVariants.get(position);
        // Only the exact APP_USE_QUANTITY_YES value selects the three-argument format with
        // quantity; any other value uses the two-argument format. The price is grouped by the
        // default locale first, so 15000 shows as 15,000 under an English locale.
        if (item.app_use_quantity == Item.APP_USE_QUANTITY_YES) {
            // dengan stok
            viewHolder.descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.my_list_product_variant_description), listProductVariant.name, NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price), listProductVariant.quantity));
        } else {
            // tanpa stok
            viewHolder.descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.my_list_product_variant_description_no_stock), listProductVariant.name, NumberFormat.getNumberInstance(Locale.getDefault()).format(listProductVariant.price)));
        }

        // tombol update
        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyListProductVariantUpdateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID, item.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, listProductVariant.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME, listProductVariant.name);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE, listProductVariant.price);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY, listProductVariant.quantity);
                intent.putExtra(Utility.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                // Started from the fragment rather than the context so that fragment's
                // onActivityResult receives the outcome tagged with
                // REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE.
                fragment.startActivityForResult(intent, Utility.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE);
            }
        });
        Utility.changeTextColor(getContext(), viewHolder.updateButton);

        return convertView;
    }

    @Override
    public int getCount() {
        return listProductVariants.size();
    }
}
