/*
 * Lists an item's variants in a dialog, with the item's title above them and a buy button whose
 * click handler the caller supplies. init stores the item and the listener, and onCreateView reads
 * them to fill the title, build the variant adapter and label the button. For that reason init
 * must be called before the dialog is shown.
 */
package com.quavelio.ppwn.wdg.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.itm.ItemProductVariantAdapter;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

public class ProductVariantDialog extends DialogFragment {

    private static final String TAG = "ProductVariantDialog";

    private Item item;

    private TextView titleView;
    private ListView variantList;
    private Button buyButton;

    private Fragment fragment;
    private StringRequest strReq;
    private PrefManager prefManager;

    private View.OnClickListener buyListener;

    /**
     * The item is used without a null check in onCreateView, so a null item, or a recreated copy
     * that never received init, fails there.
     */
    public void init(StringRequest strReq, PrefManager prefManager, Item item, View.OnClickListener buyListener) {
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.item = item;
        this.buyListener = buyListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_product_variant, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Find UI components
        titleView = v.findViewById(R.id.title_view);
        variantList = v.findViewById(R.id.variant_list);
        buyButton = v.findViewById(R.id.buy_button);

        // Change button background color
        Utility.changeBackgroundColor(getContext(), buyButton);

        // Load list
        titleView.setText(item.title);
        // The adapter receives the whole item rather than a prepared list, together with the row
        // layout.
        variantList.setAdapter(new ItemProductVariantAdapter(getContext(), R.layout.list_item_product_variant, item));

        // Set view
        if (item.text_buy != null) {
            buyButton.setText(item.text_buy);
        }

        // The dialog does not close itself on buy; the supplied listener decides that.
        buyButton.setOnClickListener(buyListener);

        return v;
    }
}
