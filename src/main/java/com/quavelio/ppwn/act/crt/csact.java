/*
 * Buys one item without the cart. onCreate records the seller uid, sets the payment type to -1
 * (none chosen) and wires both buttons. It registers loadCart for every back-stack change, draws
 * once, then fetches the item. openPaymentType pushes PaymentTypeFragment onto the back stack.
 * While that is on top, loadCart hides the purchase layout. When it is popped, loadCart redraws
 * with the payment type title held in the cart, which the picker reaches through getCart. The
 * checkout button stays disabled until the item arrives. A click runs checkout, which checks the
 * connection, the login and the payment choice before checkoutOnline posts a one-line order.
 */
package com.quavelio.ppwn.act.crt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.ord.ordacpac;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.frg.cart.PaymentTypeFragment;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CartSupplier;
import com.quavelio.ppwn.model.Item;
import com.quavelio.ppwn.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service purchase screen: loads the item of Utility.EXTRA_SELECTED_LIST_VIEW_ID, sold by the
 * seller of Utility.EXTRA_SELECTED_APP_VIEW_ID, takes its payment type from PaymentTypeFragment
 * over the screen (kept in getCart()) and orders that one item through the checkout.
 */
public class csact extends AppCompatActivity {
    private static final String TAG = csact.class.getSimpleName();
    private static final String TAG_VIEW_ITEM = "view_item";
    private static final String TAG_CHECKOUT = "checkout";
    private static final String TAG_ITEM = "item";
    private static final String TAG_ORDER = "order";
    private static final String TAG_STATUS = "status";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CART = "cart";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QTY = "qty";
    private static final String TAG_WEIGHT = "weight";

    /**
     * A single cart shared with the payment picker through getCart; loadCart reads
     * payment_type_title and checkout reads payment_type_id.
     */
    private final CartSupplier cart = new CartSupplier();
    /**
     * Null until the item reply arrives; checkoutOnline reads its fields, so the checkout button
     * stays disabled until then.
     */
    private Item item;
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Holds the item load and later the checkout request; onDestroy cancels whichever came last.
     */
    private StringRequest strReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_purchase);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        cart.supplier_view_uid = getIntent().getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);
        // -1 means no payment type has been chosen, and checkout refuses to proceed until it
        // changes.
        cart.payment_type_id = -1;
        prefManager = new PrefManager(this);
        viewHolder = new ViewHolder(this);
        viewHolder.paymentTypeButton.setOnClickListener(v -> openPaymentType());
        viewHolder.checkoutButton.setOnClickListener(v -> checkout());
        // Runs on both push and pop, so opening the picker hides the purchase layout and going
        // back redraws it with the new choice.
        getSupportFragmentManager().addOnBackStackChangedListener(this::loadCart);
        loadCart();
        loadItem();
    }

    public CartSupplier getCart() {
        return cart;
    }

    /**
     * Shows the item and the payment type, or hides them while the payment type picker is over
     * the screen.
     */
    private void loadCart() {
        // A non-empty back stack means the picker is on top; openPaymentType is the only call here
        // that adds an entry.
        boolean picking = getSupportFragmentManager().getBackStackEntryCount() > 0;
        viewHolder.purchaseLayout.setVisibility(picking ? View.GONE : View.VISIBLE);
        if (picking)
            return;
        viewHolder.toolbarText.setText(R.string.cart_view_title);
        viewHolder.paymentTypeText.setText(cart.payment_type_title);
        // Keeps checkout off until loadItem has set item.
        viewHolder.checkoutButton.setEnabled(item != null);
        if (item != null) {
            viewHolder.titleText.setText(item.title);
            // Grouping follows the default locale: for example, currency "IDR" and price 15000
            // read "IDR 15,000" in English and "IDR 15.000" in Indonesian.
            viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        }
    }

    private void loadItem() {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Captured once so that getParams sends the same item uid when Volley builds the body.
        final String view_uid = getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_VIEW, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getBoolean(Utility.TAG_ERROR)) {
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    return;
                }
                item = new Item(jObj.getJSONObject(TAG_ITEM), Item.FROM_ITEM_VIEW);
                // Redraws with the item; if the picker is on top, loadCart only keeps the layout
                // hidden.
                loadCart();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Here the token is optional, so guests can view the item; checkout later requires
                // a login.
                if (prefManager.isLoggedIn())
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    /**
     * Open Payment Type page
     */
    private void openPaymentType() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PaymentTypeFragment paymentTypeFragment = new PaymentTypeFragment();
        // The four animations are, in order, for enter, exit, pop enter and pop exit.
        transaction.setCustomAnimations(R.anim.animation_enter, R.anim.leave, R.anim.an_leave_bck, R.anim.enter_back);
        transaction.replace(R.id.container, paymentTypeFragment);
        // The back-stack entry makes loadCart hide the purchase layout and lets Back return to it.
        transaction.addToBackStack(paymentTypeFragment.getClass().getName());
        transaction.commit();
    }

    /**
     * The checks of the cart's checkout that apply to one item.
     */
    private void checkout() {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (cart.payment_type_id == -1) {
            Toast.makeText(this, R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        } else {
            checkoutOnline();
        }
    }

    /**
     * Orders the item; the order's status chooses the next screen as in CartFragment: 1 ordcpact,
     * 2 ordacpac, any other ordetact.
     */
    private void checkoutOnline() {
        // Disabled to prevent duplicate orders. A server error, parse failure or network error
        // turns it back on; on success the screen closes.
        viewHolder.checkoutButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_CHECKOUT, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getBoolean(Utility.TAG_ERROR)) {
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    viewHolder.checkoutButton.setEnabled(true);
                    return;
                }
                JSONObject order = jObj.getJSONObject(TAG_ORDER);
                int status = order.getInt(TAG_STATUS);
                // A status of STATUS_WAITING_PAYMENT opens ordcpact, STATUS_ACCEPTED opens
                // ordacpac, and any other value opens ordetact.
                Class<? extends Activity> next = status == Order.STATUS_WAITING_PAYMENT ? ordcpact.class : status == Order.STATUS_ACCEPTED ? ordacpac.class : ordetact.class;
                // The new screen gets the order's unique id, and finish() keeps Back from
                // returning to an order already placed.
                startActivity(new Intent(this, next).putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.getString(TAG_UNIQUE_ID)));
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                viewHolder.checkoutButton.setEnabled(true);
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_ERROR, error.getMessage()));
            viewHolder.checkoutButton.setEnabled(true);
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                JSONArray items = new JSONArray();
                try {
                    // A single cart line with quantity fixed at 1, using the item's main image.
                    items.put(new JSONObject().put(TAG_TYPE, item.type).put(TAG_VIEW_UID, item.view_uid).put(TAG_TITLE, item.title)
                            .put(TAG_IMAGE, item.images[Item.MAIN_IMAGE]).put(TAG_CURRENCY, item.currency).put(TAG_PRICE, item.price)
                            .put(TAG_QTY, 1).put(TAG_WEIGHT, item.weight));
                } catch (JSONException e) {
                    // If the line cannot be built, the array stays empty and the other fields are
                    // still sent.
                    e.printStackTrace();
                }
                params.put(TAG_CART, items.toString());
                // The total equals the item's price, because the quantity is always 1.
                params.put(TAG_TOTAL, String.valueOf(item.price));
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                // The app uid comes from the resources, not from the seller uid kept in the cart.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueueLong(strReq, TAG_CHECKOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (strReq != null)
            strReq.cancel();
    }

    /**
     * Looks up the purchase views once; it must be built after setContentView, or every lookup
     * returns null.
     */
    public static class ViewHolder {
        public final View purchaseLayout;
        public final TextView toolbarText, titleText, priceText, paymentTypeText;
        public final Button paymentTypeButton, checkoutButton;

        public ViewHolder(Activity activity) {
            purchaseLayout = activity.findViewById(R.id.purchase_layout);
            toolbarText = activity.findViewById(R.id.toolbar_title);
            titleText = activity.findViewById(R.id.title);
            priceText = activity.findViewById(R.id.total_price);
            paymentTypeText = activity.findViewById(R.id.payment);
            paymentTypeButton = activity.findViewById(R.id.cart_payment_type_button);
            checkoutButton = activity.findViewById(R.id.button_checkout);
        }
    }
}
