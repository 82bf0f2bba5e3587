/*
 * Shows a list of carts taken from the hosting activity, each holding items and origin location
 * fields, and lets the user check out the one selected in the list. onCreateView builds a
 * ViewHolder and then init reads the carts from the host, fills either the list or the empty view,
 * and wires the checkout button. A tap runs local pre-checks before checkoutOnline POSTs the
 * selected cart's items with the user token and language. A success reply starts the next activity
 * with that cart's location and id extras and finishes the host. The carts list, adapter and
 * pending request are shared fields, and the pending request is cancelled in onDestroyView.
 */
package com.quavelio.ppwn.frg.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.chact;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.adpt.crt.SupplierCartAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CartSupplier;
import com.quavelio.ppwn.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartHeaderFragment extends Fragment {
    private static final String TAG = CartHeaderFragment.class.getSimpleName();
    /**
     * Labels checkout log lines and is also the tag the checkout request is queued under.
     */
    private static final String TAG_CHECKOUT = "checkout";
    private static final String TAG_CART = "cart";
    /**
     * Key names inside each item object of the cart JSON array sent at checkout, while TAG_CART
     * above is the form field that carries that whole array.
     */
    private static final String TAG_CART_UNIQUE_ID = "cart_unique_id";
    private static final String TAG_QTY = "qty";
    private static final String TAG_CHECKED = "checked";
 private ViewHolder viewHolder;

    /**
     * The most recent checkout request, null until the first checkout starts, kept so
     * onDestroyView can cancel it.
     */
    private StringRequest strReq;
    /**
     * Taken from the host in init; both the adapter and checkout index into it by the adapter's
     * selected position.
     */
    private ArrayList<CartSupplier> carts;
    /**
     * Created only when carts is non-empty; its selected position, where -1 means nothing is
     * selected, picks the cart to check out.
     */
    private SupplierCartAdapter cartAdapter;

    private PrefManager prefManager;

    private View rootView;

    public CartHeaderFragment() {
        // Required empty public constructor
    }

    /**
     * Must run after viewHolder is built, since every step here touches its views; being called
     * from onCreateView, each new view reloads carts and builds a fresh adapter.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        //Change titlebar text
        viewHolder.toolbarText.setText(getString(R.string.cart_header_view_title));
        // carts is only assigned when hosted by chact. Any other host leaves it null, and loadCarts
        // would then throw on carts.size().
        if (this.getActivity() instanceof chact)
            carts = ((chact) this.getActivity()).getCarts();
        loadCarts();

        //Set listeners for buttons
        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        //Change button theme color
        Utility.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.frg_cart_hdr, container, false);
        // The activity is passed because the toolbar title belongs to the activity's layout, not
        // to this fragment's layout.
        viewHolder = new ViewHolder(rootView,this.getActivity());

        // store the references in the view
        rootView.setTag(viewHolder);

        init();
        return rootView;
    }

    /**
     * Returns true when at least one item of the selected cart is checked; for example [unchecked,
     * checked, unchecked] gives true, and a cart with no items gives false. The loop keeps
     * scanning after a hit, so the result depends only on whether any flag is set.
     */
    private boolean checkCheckedItems() {
        boolean hasChecked = false;
        ArrayList<Item> items = carts.get(cartAdapter.getSelectedPosition()).items;
        int productCount = items.size();
        for (int i = 0; i < productCount; i++) {
            if (items.get(i).checked)
                hasChecked = true;
        }
        return hasChecked;
    }

    /**
     * Runs the pre-checks in a fixed order and shows only the first failing one as a toast. The
     * selection check must come before checkCheckedItems, which indexes carts by the selected
     * position and would throw at -1.
     */
    private void checkout() {
        boolean continueProcess = true;
        if (cartAdapter.getSelectedPosition() == -1) {
            continueProcess = false;
            Toast.makeText(getContext(), R.string.cart_header_no_select_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            continueProcess = false;
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (!checkCheckedItems()) {
            continueProcess = false;
            Toast.makeText(getContext(), R.string.cart_header_no_product_error, Toast.LENGTH_SHORT).show();
        } else if (!Utility.isOnline(this.getActivity())) {
            continueProcess = false;
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        // Still true only when all four checks passed.
        if (continueProcess)
            checkoutOnline();
    }

    private void checkoutOnline() {
        // Disabled before sending so a second tap cannot queue a duplicate checkout; each failure
        // path below enables it again, while success leaves it off because the host is finished.
        viewHolder.checkoutButton.setEnabled(false);
        // The cart selected at the tap; a later change of selection does not reach this request.
        final CartSupplier selected = carts.get(cartAdapter.getSelectedPosition());
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_CHECKOUT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObjData = new JSONObject(response);
                    // The error flag decides the branch; a reply that is not JSON or lacks the
                    // flag throws JSONException and goes to the catch, which only restores the
                    // button.
                    if (!jObjData.getBoolean(Utility.TAG_ERROR)) {
                        Intent i = new Intent(getContext(), ctact.class);

                        // These extras are read from the cart that was checked out.
                        i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY,selected.city);
                        i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT,selected.district);
                        i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT,selected.district_name);
                        i.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID,selected.supplier_view_uid);
                        i.putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE,selected.province);
                        i.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID,selected.parent_view_uid);
                        i.putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID,selected.partner_view_uid);
                        startActivity(i);
                        // Finishing the host takes the cart screen off the back stack, so Back
                        // from the next screen does not return here.
                        getActivity().finish();
                    } else {
                        // The server's message is shown to the user as it arrives.
                        String errorMessage = jObjData.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures land here; only the button is restored and no toast is
                // shown.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {
            // The body is built when Volley sends the request, not when it is created, so it
            // reflects the item state of the selected cart at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // Every item is sent, unchecked ones included, as one object with its unique id,
                // quantity and checked flag as the string "1" or "0"; for example a checked item
                // with qty 2 becomes {"cart_unique_id": <id>, "qty": 2, "checked": "1"}.
                JSONArray jArrCart = new JSONArray();
                try {
                    ArrayList<Item> items = selected.items;
                    int productCount = items.size();
                    for (int i = 0; i < productCount; i++) {
                        JSONObject jObjItem = new JSONObject();
                        jObjItem.put(TAG_CART_UNIQUE_ID, items.get(i).cart_unique_id);
                        jObjItem.put(TAG_QTY, items.get(i).qty);
                        jObjItem.put(TAG_CHECKED, String.valueOf(items.get(i).checked ? 1: 0));
                        jArrCart.put(jObjItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The array travels as a single JSON string in one form field, beside the token
                // and language fields.
                params.put(TAG_CART, jArrCart.toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueueLong(strReq, TAG_CHECKOUT);
    }

    private void loadCarts() {
        // A non-empty list gets a new adapter and the list layout; an empty one shows only the
        // no-cart view and leaves cartAdapter as it was.
        if (carts.size() > 0) {
            cartAdapter = new SupplierCartAdapter(this.getContext(), R.layout.lst_crt_hdr, carts, strReq);
            viewHolder.cartList.setAdapter(cartAdapter);
            viewHolder.noCartView.setVisibility(View.GONE);
            viewHolder.cartLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.noCartView.setVisibility(View.VISIBLE);
            viewHolder.cartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any in-flight checkout so its callbacks do not touch views or start an activity
     * after the view is gone; a reply that comes while the screen is only stopped still lands.
     */
    @Override
    public void onDestroyView() {
        // Null when no checkout was ever started in this fragment.
        if (strReq != null)
            strReq.cancel();
        super.onDestroyView();
    }

    /**
     * Looks up the fragment's views once and keeps them in final fields; onCreateView also stores
     * it as the root view's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView cartList;
        public final Button checkoutButton;
        public final RelativeLayout cartLayout;
        public final TextView noCartView;

        public ViewHolder(View v, Activity a) {
            // Found through the activity rather than the inflated layout, so the fragment must be
            // attached when this is built.
            toolbarText = a.findViewById(R.id.toolbar_title);
            cartList = v.findViewById(R.id.list_cart);
            checkoutButton = v.findViewById(R.id.button_checkout);
            cartLayout = v.findViewById(R.id.cart_layout);
            noCartView = v.findViewById(R.id.no_cart);
        }
    }
}
