/*
 * Shows the items inside one supplier's cart; SupplierCartAdapter builds one of these per supplier
 * row. Each row shows an image, a title, a formatted price, a quantity with minus and plus
 * buttons, a check box and a delete button. The controls write straight into the Item objects of
 * the shared list, so whoever owns that list sees the new quantity and check state. A delete first
 * passes a connectivity check, a login check and a confirmation dialog. The row is then removed at
 * once, a POST goes to the server, and the row is put back if the server reports an error or the
 * request fails.
 */
package com.quavelio.ppwn.adpt.crt;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartHeaderItemAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int resource;
    /**
     * The list shared with the caller; every read, removal and re-insert in this adapter works on
     * it, so the caller's cart sees the same changes.
     */
    private ArrayList<Item> items;

    private static final String TAG = CartHeaderItemAdapter.class.getSimpleName();
    private PrefManager prefManager;
    private static final String TAG_DELETE_CART = "delete_cart";
    private static final String TAG_UNIQUE_ID = "unique_id";
    /**
     * Starts as the request passed in, but each confirmed delete replaces it with a new request
     * before queuing it.
     */
    private StringRequest strReq;

    /**
     * Calls super without the list, so ArrayAdapter's own storage stays empty; getCount and
     * getView work only from items.
     */
    public CartHeaderItemAdapter(Context context, int resource, ArrayList<Item> items, StringRequest strReq) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
        this.strReq = strReq;

        prefManager = new PrefManager(context);
    }

    // Rows are bound only when first inflated, so none is handed back as a convertView for
    // another item.
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Listeners are attached only when a row is first inflated, and they capture this item and
        // position; rows are not recycled (see getItemViewType), so they act on the item shown.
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
                        // The count is read from the shown text, not from item.qty, so each step
                        // starts from what the row displays.
                        int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                        // Zero is the floor: with "0" shown, a click leaves it at 0.
                        if (qty > 0) {
                            qty -= 1;
                            viewHolder.qtyText.setText(String.valueOf(qty));
                        }
                        // item.qty is re-read from the text so that it matches what the row shows
                        // after the change.
                        item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    } catch (NumberFormatException nfe) {
                        // If the text isn't a whole number, the row is reset to "0" but item.qty
                        // keeps its old value.
                        viewHolder.qtyText.setText("0");
                    }
                }
            });
            viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                        // The count stops at item.max_qty. With max_qty 5 and "5" shown, the click
                        // changes nothing; with "4" shown, the row shows 5 and item.qty becomes 5.
                        if (qty < item.max_qty)
                        {
                            qty+=1;
                            viewHolder.qtyText.setText(String.valueOf(qty));
                        }
                        item.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                    } catch (NumberFormatException nfe) {
                        viewHolder.qtyText.setText("0");
                    }
                }
            });
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // The box has already toggled when this runs, so isChecked() gives the new
                   // state, which is copied into the item.
                   item.checked = viewHolder.checkBox.isChecked();
               }
            });
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the one captured when this row was inflated.
                    deleteCart(item.cart_unique_id, position);
                }
            });
        } else {
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        }
        // The image address is Utility.URL_ITEM_IMAGE followed by the entry at Item.MAIN_IMAGE of
        // the item's images array.
        String itemImage = Utility.URL_ITEM_IMAGE+item.images[Item.MAIN_IMAGE];
        Glide.with(context).load(itemImage).apply(Utility.defaultRequestOptions()).into(viewHolder.image);
        viewHolder.nameText.setText(item.title);
        // Grouping follows the device locale: a price of 15000 shows as "15,000" in an English
        // locale or "15.000" in an Indonesian one. The next line puts the currency value and a
        // space in front of it.
        String price = NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price);
        viewHolder.priceText.setText(String.format(Locale.getDefault(),"%s %s", item.currency, price));

        // These are set on every bind, so the row starts from the item's stored quantity and check
        // state.
        viewHolder.qtyText.setText(String.valueOf(item.qty));
        viewHolder.checkBox.setChecked(item.checked);

        Utility.changeTextColor(context, viewHolder.priceText);
        Utility.changeButtonTintColor(context, viewHolder.checkBox);

        return rowView;
    }

    /**
     * Runs three gates in order: connectivity, login, then a yes/cancel dialog. Only yes reaches
     * deleteCartOnline; cancel has a null listener and just closes the dialog. context must be an
     * Activity, or the cast throws.
     */
    private void deleteCart(final String unique_id, final int i) {
        if (Utility.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                AlertDialog aDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.cart_header_delete_confirmation_title))
                        .setMessage(context.getString(R.string.cart_header_delete_confirmation_message))
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() { // ini digunakan untuk menandai bahwa tombol ini tombol untuk Melanjutkan
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCartOnline(unique_id, i);
                            }
                        }).setNegativeButton(context.getString(R.string.cancel), null).create();
                aDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), aDialog));
                aDialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }
    private void deleteCartOnline(final String unique_id, final int i) {
        // Kept so that a failed delete can put this same object back.
        final Item removed = items.get(i);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_DELETE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, Utility.TAG_LOG_RESPONSE, response));

                try {

                    // The reply must be a JSON object with a boolean error field. If error is
                    // false, nothing more happens and the row stays removed.
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (error) {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // Example: the item was removed from index 3 and the list has since shrunk
                        // to 2 rows. Math.min gives 2, so the item goes back at the end.
                        items.add(Math.min(i, items.size()), removed);
                        notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    // A reply that isn't JSON, or that lacks the error field, only prints the
                    // stack trace, so the row stays removed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
                // A network or HTTP failure restores the row the same way, but shows no toast.
                items.add(Math.min(i, items.size()), removed);
                notifyDataSetChanged();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form body of the POST: the user's token, the language
                // setting and the cart entry's unique id.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        // The row is removed before the request is queued and put back (at its place, or last if
        // rows went since) on a server error or a network failure.
        items.remove(i);
        notifyDataSetChanged();
        // add request to volley
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_CART);
    }

    @Override
    public int getCount() {
        // Counts the shared list, so removals and restores take effect on the next
        // notifyDataSetChanged.
        return items.size();
    }

    /**
     * Holds the row's widgets, found by id in the inflated layout. Each id must exist in the
     * layout passed to the constructor, or its field is null and binding throws.
     */
    public static class ViewHolder {
        public final CheckBox checkBox;
        public final ImageView image;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;
        public final ImageButton deleteButton;

        public ViewHolder(View view) {
            checkBox = view.findViewById(R.id.check_box);
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
            deleteButton = view.findViewById(R.id.delete);
        }
    }
}
