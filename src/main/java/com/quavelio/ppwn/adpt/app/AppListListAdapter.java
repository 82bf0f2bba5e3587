/*
 * Builds the rows of an item list and keeps a shared cart-summary bar in step with the quantities
 * chosen in them. getView inflates each row once, fills its image, title and price, and wires
 * buttons by item type: a quantity stepper for plain products, and buy buttons that open the item,
 * service, courier or PPOB screens. Each stepper tap writes the new count back into the Item, then
 * setCartSummary recounts every item to show or hide the bar. Tapping the bar posts every item
 * with a positive quantity in one request and, on success, opens the cart screen. Before each
 * step, isSamePartner refuses quantities from a second partner.
 */
package com.quavelio.ppwn.adpt.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.crt.CartPPOBAct;
import com.quavelio.ppwn.act.crt.csact;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CTAButton;
import com.quavelio.ppwn.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppListListAdapter extends ArrayAdapter<Item> {

    private static final String TAG = AppListListAdapter.class.getSimpleName();

    /**
     * The context is cast to Activity when checking connectivity and to AppCompatActivity when
     * opening an item, so it must be an AppCompatActivity or those paths throw ClassCastException.
     */
    private Context context;
    private int resource;
    private ArrayList<Item> items;
    private int colorIndex;
    /**
     * Bar shown with the list. It must contain the num_item, total_cart and see_cart views looked
     * up in the constructor, and only setCartSummary changes its visibility.
     */
    private RelativeLayout cartSummaryLayout;

    private TextView numItemView, totalCartView, seeCartView;

    /**
     * Only the value 0 gives rows the greyed, closed look in getView; any other value is treated
     * as open.
     */
    private int is_open;
    /**
     * Passed to Utility.CTAOnClick for call-to-action rows; the bulk cart request builds its own
     * separate request.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * When true, rows of the call-to-action type run their action instead of opening the item
     * view.
     */
    private boolean premium_flag;

    /**
     * Key for each entry's quantity inside the bulk cart array.
     */
    private static final String TAG_QTY = "qty";

    public AppListListAdapter(Context context, int resource, ArrayList<Item> items, int colorIndex,
                 RelativeLayout cartSummaryLayout, StringRequest strReq, boolean premium_flag) {
        // The list is not passed to super; getCount reads items directly, so items is the only
        // source the rows are built from.
        super(context, resource);

        this.context = context;
        this.resource = resource;
        this.items = items;
        this.colorIndex = colorIndex;

        this.cartSummaryLayout = cartSummaryLayout;

        // Rows start open until setIsOpen says otherwise.
        is_open = 1;

        numItemView = cartSummaryLayout.findViewById(R.id.num_item);
        totalCartView = cartSummaryLayout.findViewById(R.id.total_cart);
        seeCartView = cartSummaryLayout.findViewById(R.id.see_cart);

        Utility.changeTextColorFont(context, numItemView);
        Utility.changeTextColorFont(context, totalCartView);
        Utility.changeTextColorFont(context, seeCartView);

        prefManager = new PrefManager(context);

        this.premium_flag = premium_flag;
        this.strReq = strReq;

        // Tapping the summary bar is the only path that sends the chosen quantities to the server.
        cartSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBulkCart();
            }
        });
    }

    /**
     * is_open is read once, when a row is built, so only rows inflated after this call see the new
     * value.
     */
    public void setIsOpen(int is_open) {
        this.is_open = is_open;
    }

    /**
     * Checked in order. Offline shows a no-connection toast. A logged-out user is sent to the
     * login screen and nothing is posted. Only an online, logged-in user triggers the bulk
     * request.
     */
    private void addBulkCart() {
        if (Utility.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                addBulkCartOnline();
            } else {
                Intent intent = new Intent(getContext(), LgnAct.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private static final String TAG_ADD_BULK_CART = "add_bulk_cart";
    private static final String TAG_CART = "cart";
    private static final String TAG_ITEM = "item";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_VIEW_UID = "view_uid";

    private void addBulkCartOnline() {
        // Disabled so repeated taps cannot queue duplicate requests; the success listener and the
        // error listener both enable it again.
        cartSummaryLayout.setEnabled(false);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ITEM_ADD_BULK_CART, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject cartObj = new JSONObject(response);

                    boolean error = cartObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // A success reply without an item object does nothing beyond re-enabling
                        // the bar.
                        if (!cartObj.isNull(TAG_ITEM)) {
                            JSONObject itemObj = cartObj.getJSONObject(TAG_ITEM);
                            Intent intent = new Intent(getContext(), ctact.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itemObj.getString(TAG_APP_VIEW_UID));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, itemObj.getInt(TAG_PROVINCE));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, itemObj.getInt(TAG_CITY));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, itemObj.getInt(TAG_DISTRICT));
                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, itemObj.getString(TAG_DISTRICT_NAME));
                            // Parent and partner ids are optional in the reply and go into the
                            // intent only when present and non-null.
                            if (!itemObj.isNull(TAG_PARENT_VIEW_UID)) {
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, itemObj.getString(TAG_PARENT_VIEW_UID));
                            }
                            if (!itemObj.isNull(TAG_PARTNER_VIEW_UID)) {
                                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, itemObj.getString(TAG_PARTNER_VIEW_UID));
                            }
                            getContext().startActivity(intent);
                        }
                    } else {
                        // The server's own message is both logged and shown to the user.
                        String errorMsg = cartObj.getString(Utility.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is told to the user. The bar is still re-enabled below.
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.reply_error, Toast.LENGTH_SHORT).show();
                }
                cartSummaryLayout.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no toast, unlike the server-error and
                // malformed-reply paths.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ADD_BULK_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
                cartSummaryLayout.setEnabled(true);
            }
        }) {

            // Volley calls this when it builds the request body, so the cart reflects the
            // quantities at send time, not at tap time. Example: three items with quantities 2, 0
            // and 1 give a cart array of two entries, each holding view_uid and qty. The array is
            // sent as a JSON string under the cart key, together with the token and the language.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();

                map.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                map.put(Utility.TAG_HL, prefManager.getLanguage());

                JSONArray cartArray = new JSONArray();

                try {
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        if (items.get(i).qty > 0) {
                            JSONObject cartObj = new JSONObject();
                            cartObj.put(TAG_VIEW_UID, items.get(i).view_uid);
                            cartObj.put(TAG_QTY, items.get(i).qty);

                            cartArray.put(cartObj);
                        }
                    }
                } catch (JSONException e) {
                    // The try wraps the whole loop, so if an entry fails, the array that is sent
                    // holds only the entries added before it.
                    e.printStackTrace();
                }

                map.put(TAG_CART, cartArray.toString());

                return map;
            }
        };

        // The bulk-cart tag groups this request in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_ADD_BULK_CART);
    }

    /**
     * Holds the row's child views so that click listeners can read and update the quantity text;
     * it is attached to the row as its tag.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final RelativeLayout cartLayout;
        public final TextView qtyText;
        public final Button minusButton;
        public final Button plusButton;
        public final Button buyButton;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);

            cartLayout = view.findViewById(R.id.cart_layout);

            qtyText = view.findViewById(R.id.quantity);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
            buyButton = view.findViewById(R.id.buy_button);
        }
    }

    @Override
    public int getCount() {
        // Row positions index directly into items, from 0 to size minus 1.
        return items.size();
    }

    // Rows are bound only when first inflated, so none is handed back as a convertView for
    // another item.
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(final int _position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder viewHolder;

        // All binding happens inside this branch. A non-null convertView is returned unchanged,
        // still showing whatever it was bound to.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);

            viewHolder = new ViewHolder(view);

            view.setTag(viewHolder);

            // Captured by the stepper, service and PPOB listeners, so those act on this Item
            // object whatever position it later holds.
            final Item itm = items.get(_position);

            // The main image name is appended to the image base URL, and Glide loads it with the
            // shared default options.
            String url = Utility.URL_ITEM_IMAGE + itm.images[Item.MAIN_IMAGE];

            Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(viewHolder.image);

            viewHolder.titleText.setText(itm.title);

            // A price of zero or less leaves the detail text blank and skips the colour change.
            // Courier items use the per-kilometre format string. Other items show the currency,
            // then the amount grouped by the device locale: a currency of Rp and a price of 15000
            // reads "Rp 15,000" under an English locale.
            if (itm.price > 0) {
                if (itm.type == Item.TYPE_COURRIER) {
                    viewHolder.detailText.setText(String.format(Locale.getDefault(),
                            context.getString(R.string.courrier_price_per_km), itm.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(itm.price)));
                } else {
                    viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s",
                            itm.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(itm.price)));

                    // Only priced, non-courier rows touch this view. For courier rows and unpriced
                    // rows it keeps the visibility the layout gives it.
                    TextView priceBeforeDiscountView = view.findViewById(R.id.price_before_discount);
                    if (itm.price_before_discount > 0) {
                        priceBeforeDiscountView.setVisibility(View.VISIBLE);
                        priceBeforeDiscountView.setText(String.format(Locale.getDefault(), "%s %s",
                                itm.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(itm.price_before_discount)));
                        // The strike-through flag is OR-ed into the existing paint flags, so the
                        // other flags survive.
                        priceBeforeDiscountView.setPaintFlags(priceBeforeDiscountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        priceBeforeDiscountView.setVisibility(View.GONE);
                    }
                }
                Utility.changeTextColor(context, viewHolder.detailText);
            } else {
                viewHolder.detailText.setText("");
            }

            // Reads the item by position at click time rather than using the captured itm. A
            // call-to-action row with premium_flag set runs Utility.CTAOnClick, using content as
            // value, style as type and label_search as label. Every other case opens the item view
            // for a result under REQUEST_ITEM_VIEW.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items.get(_position).type == Item.TYPE_CTA && premium_flag) {
                        CTAButton ctaButton = new CTAButton();
                        ctaButton.value = items.get(_position).content;
                        ctaButton.type = items.get(_position).style;
                        ctaButton.label = items.get(_position).label_search;
                        Utility.CTAOnClick(context, ctaButton, prefManager, strReq, null);
                    } else {
                        Intent intent = new Intent(context, ItmVActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, items.get(_position).view_uid);
                        ((AppCompatActivity) context).startActivityForResult(intent, Utility.REQUEST_ITEM_VIEW);
                    }
                }
            };

            Utility.changeBackgroundColor(context, viewHolder.buyButton);

            // Branches on type and the purchasable flag. Each purchasable branch shows the cart
            // area and picks either a buy button or the stepper. Non-purchasable items of any type
            // fall through to the last branch.
            if (itm.type == Item.TYPE_PRODUCT && itm.purchasable) {
                // Items with variants get no stepper here; their buy button opens the item view
                // through the shared listener.
                if (itm.use_variant) {
                    viewHolder.cartLayout.setVisibility(View.VISIBLE);

                    viewHolder.buyButton.setVisibility(View.VISIBLE);
                    viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_variant));

                    viewHolder.qtyText.setVisibility(View.GONE);
                    viewHolder.minusButton.setVisibility(View.GONE);
                    viewHolder.plusButton.setVisibility(View.GONE);

                    viewHolder.buyButton.setOnClickListener(onClickListener);
                } else {
                    viewHolder.cartLayout.setVisibility(View.VISIBLE);

                    viewHolder.buyButton.setVisibility(View.GONE);

                    viewHolder.qtyText.setVisibility(View.VISIBLE);
                    viewHolder.minusButton.setVisibility(View.VISIBLE);
                    viewHolder.plusButton.setVisibility(View.VISIBLE);

                    // Starts from the quantity already stored on the Item, so a rebuilt row shows
                    // the count chosen earlier.
                    viewHolder.qtyText.setText(String.valueOf(itm.qty));

                    viewHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Refused with a toast when an item from another partner already has a
                            // quantity, which keeps the cart to one partner.
                            if (isSamePartner(itm)) {
                                try {
                                    // The displayed text, not itm.qty, is the starting point for
                                    // the step, and the count never drops below 0. If the text is
                                    // not a number, it is reset to "0" while itm.qty keeps its old
                                    // value, because the exception is thrown before the
                                    // write-back.
                                    int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                    if (qty > 0) {
                                        qty--;
                                        viewHolder.qtyText.setText(String.valueOf(qty));
                                    }

                                    itm.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                } catch (NumberFormatException e) {
                                    viewHolder.qtyText.setText("0");
                                }
                                // Recounted after every tap, including taps at a limit that change
                                // nothing.
                                setCartSummary();
                            } else {
                                Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    viewHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isSamePartner(itm)) {
                                try {
                                    int qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                    // Stops at max_qty unless the item does not track quantity.
                                    // Example: with max_qty 3, taps take the count to 1, 2, 3 and
                                    // further taps leave it at 3. With APP_USE_QUANTITY_NO, the
                                    // count keeps rising.
                                    if (qty < itm.max_qty || itm.app_use_quantity == com.quavelio.ppwn.model.Item.APP_USE_QUANTITY_NO) {
                                        qty++;
                                        viewHolder.qtyText.setText(String.valueOf(qty));
                                    }
                                    itm.qty = Integer.parseInt(viewHolder.qtyText.getText().toString());
                                } catch (NumberFormatException e) {
                                    viewHolder.qtyText.setText("0");
                                }
                                setCartSummary();
                            } else {
                                Toast.makeText(getContext(), R.string.not_same_partner, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // For products the row itself stays unclickable; only the image, title and detail
                // open the item.
                viewHolder.image.setOnClickListener(onClickListener);
                viewHolder.titleText.setOnClickListener(onClickListener);
                viewHolder.detailText.setOnClickListener(onClickListener);
            } else if (itm.type == Item.TYPE_SERVICE && itm.purchasable) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);

                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_service_button_buy));

                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);

                // Service purchases skip the item view and open csact directly with the list and
                // app view ids.
                viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), csact.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, itm.view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);
                        context.startActivity(intent);
                    }
                });
            } else if (itm.type == Item.TYPE_COURRIER && itm.purchasable) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);

                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_courier));

                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);

                // Courier rows reuse the shared listener, so their buy button opens the item view.
                viewHolder.buyButton.setOnClickListener(onClickListener);
            } else if (itm.type == Item.TYPE_PPOB && itm.purchasable) {
                viewHolder.cartLayout.setVisibility(View.VISIBLE);

                viewHolder.buyButton.setVisibility(View.VISIBLE);
                viewHolder.buyButton.setText(context.getString(R.string.item_view_button_buy_ppob));

                viewHolder.qtyText.setVisibility(View.GONE);
                viewHolder.minusButton.setVisibility(View.GONE);
                viewHolder.plusButton.setVisibility(View.GONE);

                // PPOB purchases open CartPPOBAct directly with the list and app view ids.
                viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), CartPPOBAct.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, itm.view_uid);
                        intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, itm.app_view_uid);
                        context.startActivity(intent);
                    }
                });
            } else {
                // Non-purchasable items have no cart area; tapping anywhere on the row opens the
                // item or runs its call-to-action.
                viewHolder.cartLayout.setVisibility(View.GONE);

                view.setOnClickListener(onClickListener);
            }

            // A closed state overrides every branch above. The title and detail take the closed
            // colour, the cart area is hidden, and the row, image, title and detail lose their
            // click listeners.
            if (is_open == 0) {
                viewHolder.titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
                viewHolder.cartLayout.setVisibility(View.GONE);
                view.setOnClickListener(null);

                viewHolder.image.setOnClickListener(null);
                viewHolder.titleText.setOnClickListener(null);
                viewHolder.detailText.setOnClickListener(null);

                viewHolder.detailText.setTextColor(ContextCompat.getColor(getContext(), R.color.closed));
            }

            // A per-item label replaces any label set above, even on rows whose buy button is
            // hidden.
            if (itm.text_buy != null) {
                viewHolder.buyButton.setText(itm.text_buy);
            }
        }

        return view;
    }

    // Items without a partner are treated as belonging to partner "-1"
    private boolean isSamePartner(Item item) {
        // Returns true when every item with a positive quantity shares the given item's partner,
        // so an empty cart always passes. Example: if item A of partner P has a quantity of 2,
        // stepping item B of partner Q returns false, while stepping A or another item of P
        // returns true.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).qty > 0) {
                String uid1 = items.get(i).partner_view_uid;
                String uid2 = item.partner_view_uid;
                if (uid1 == null) {
                    uid1 = "-1";
                }
                if (uid2 == null) {
                    uid2 = "-1";
                }
                if (!uid1.equals(uid2)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Sums over every item with a positive quantity. Example: quantities of 2 at 15000 and 1 at
     * 5000 give 3 items and a total of 35000. The currency shown is taken from the last counted
     * item.
     */
    private void setCartSummary() {
        int numItem = 0;
        int cartTotal = 0;
        String currency = "";
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (items.get(i).qty > 0) {
                cartTotal += items.get(i).qty * items.get(i).price;
                numItem += items.get(i).qty;

                currency = items.get(i).currency;
            }
        }

        // The bar appears only while at least one unit is chosen, and hides again once every
        // quantity is back to 0.
        if (numItem > 0) {
            cartSummaryLayout.setVisibility(View.VISIBLE);

            numItemView.setText(String.format(Locale.getDefault(), context.getString(R.string.app_view_list_num_item), numItem));
            totalCartView.setText(String.format(Locale.getDefault(), "%s %s",
                    currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(cartTotal)));
        } else {
            cartSummaryLayout.setVisibility(View.GONE);
        }
    }
}
