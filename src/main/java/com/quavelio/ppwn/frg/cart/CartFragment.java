/*
 * Runs the checkout screen for one cart: it loads the cart from the server, shows its items,
 * delivery address, shipping choice, dropship fields, voucher and totals, and then posts the
 * order. Every change flows into the shared cart field and is redrawn through one money chain.
 * setTotalItem sums the items and then calls either viewExpeditionType or setTotalPrice,
 * setFreightCharge feeds setTotalPrice, and setTotalPrice re-validates any typed voucher, which
 * ends in setTotalPriceDiscount. Shipping and payment are picked in other fragments that replace
 * this one in R.id.container, so onResume redraws from cart when the view comes back. All network
 * calls go through the single strReq field and answer on Volley listeners that update views
 * directly.
 */
package com.quavelio.ppwn.frg.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.act.ord.OrderDriverFindActivity;
import com.quavelio.ppwn.act.ord.ordacpac;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.act.ord.ordetact;
import com.quavelio.ppwn.act.usr.AddressUpdActivity;
import com.quavelio.ppwn.adpt.crt.CartItemAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CartSupplier;
import com.quavelio.ppwn.model.Expedition;
import com.quavelio.ppwn.model.Item;
import com.quavelio.ppwn.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends Fragment {

    /**
     * Inflates the layout and reads the origin and id extras from the host activity's intent.
     * Missing int extras fall back to -1, and that value is later sent to the server as "-1". The
     * cart is fetched only on the first view creation of this instance, because isFirst stays
     * false until onDestroy. When the view is rebuilt after returning from a child fragment, the
     * fetch is skipped and onResume redraws from the cart that is already held.
     */
    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_cart, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent extras = getActivity().getIntent();
        app_view_uid = extras.getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);
        origin_province = extras.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, -1);
        origin_city = extras.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, -1);
        origin_district = extras.getIntExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, -1);
        origin_name = extras.getStringExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT);
        parent_view_uid = extras.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID);
        partner_view_uid = extras.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID);

        // Listeners have to be attached on every view creation, because the old views are
        // discarded when this fragment is replaced in the container.
        init();

        if (isFirst) {
            isFirst = false;
            viewCart();
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.REQUEST_CART_UPDATE_ADDRESS && resultCode == Activity.RESULT_OK) {
            viewAddress();
        }
    }

    /**
     * Initial function and event listener
     */
    private void init() {
        // Wires every button and the voucher field to the methods below and resets the dropship
        // inputs. Because it runs on every onCreateView, the dropship checkbox is unchecked again
        // each time the user returns from a child fragment, while any typed dropship text is left
        // to the views themselves.
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_view_title));
        viewHolder.updateAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getContext(), AddressUpdActivity.class);
                startActivityForResult(myIntent, Utility.REQUEST_CART_UPDATE_ADDRESS);
            }
        });
        viewHolder.expeditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExpedition();
            }
        });
        viewHolder.expeditionTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExpeditionType();
            }
        });
        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
        // The dropship name and phone layouts are enabled only while the box is checked. The
        // explicit resets that follow give the same starting state even if the checkbox fires no
        // change event.
        viewHolder.useDropshipCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                viewHolder.dropshipNameLayout.setEnabled(isChecked);
                viewHolder.dropshipPhoneLayout.setEnabled(isChecked);
            }
        });
        viewHolder.useDropshipCheck.setChecked(false);
        viewHolder.dropshipNameLayout.setEnabled(false);
        viewHolder.dropshipPhoneLayout.setEnabled(false);
        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentType();
            }
        });
        // Any edit to the voucher code drops the applied voucher, so a stale discount_value can
        // never be subtracted for a different code. Example: with 5000 applied, typing one more
        // character sets discount_value to 0 and the total shows without the discount until the
        // apply button succeeds again.
        viewHolder.discountTypeText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The apply button is shown only while there is a code to send.
                // checkDiscountOnline hides it again after a successful check, until the next
                // edit.
                if (s.length() > 0) {
                    viewHolder.discountTypeButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                }

                CartFragment.this.discount_code = null;
                CartFragment.this.discount_value = 0;
                // The field can change (typed or restored) before the cart has loaded.
                if (cart != null)
                    setTotalPriceDiscount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });
        viewHolder.discountTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDiscount();
            }
        });

        // These calls only restyle text and background colours through Utility; they do not touch
        // state.
        Utility.changeTextColor(getContext(), viewHolder.addressDefaultView);
        Utility.changeTextColor(getContext(), viewHolder.expeditionButton);
        Utility.changeTextColor(getContext(), viewHolder.expeditionTypeButton);
        Utility.changeTextColor(getContext(), viewHolder.paymentTypeButton);
        Utility.changeTextColor(getContext(), viewHolder.discountTypeButton);
        Utility.changeTextColor(getContext(), viewHolder.totalPriceLabelView);
        Utility.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
    }

    /**
     * Refresh the cart views once a cart is loaded
     */
    @Override
    public void onResume() {
        // Runs after the view is rebuilt, including after a child fragment pops from the back
        // stack. It is skipped until the first cart response arrives. It redraws every cart-backed
        // section, including expedition and payment, which viewCartOnline itself never draws.
        // loadItems calls setTotalItem, so the totals and any typed voucher are recalculated here
        // as well.
        super.onResume();

        if (cart != null) {
            loadCartExpedition();
            loadAddress();
            loadItems();
            setUseExpedition();
            setUseDropship();
            setUseDiscount();
            loadPaymentType();
        }
    }

    /**
     * Load expedition that selected
     */
    private void loadCartExpedition() {
        // Both branches show the payment controls. They differ only in whether the service
        // selector frame is shown and whether the service name is written. setFreightCharge runs
        // only when cart.expType is set, so a cart with no chosen service keeps the previous
        // freight text.
        viewHolder.expeditionText.setText(cart.expedition);
        // Expedition types 1 and 2 have no separate service selection
        if (cart.expedition != null && cart.expType != null && (cart.expType.type == Expedition.TYPE_COD || cart.expType.type == Expedition.TYPE_COURRIER)) {
            viewHolder.expeditionTypeFrame.setVisibility(View.GONE);
            viewHolder.paymentTypeView.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeButton.setVisibility(View.VISIBLE);
            setFreightCharge();
        } else {
            viewHolder.expeditionTypeFrame.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeView.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentTypeButton.setVisibility(View.VISIBLE);
            if ( cart.expType != null ) {
                viewHolder.expeditionTypeText.setText(cart.expType.service);
                setFreightCharge();
            }
        }
    }

    /**
     * The field keeps whatever it showed before while no payment title has been chosen; it is only
     * written when cart.payment_type_title is set.
     */
    private void loadPaymentType() {
        if (cart.payment_type_title != null ) {
            viewHolder.paymentTypeText.setText(cart.payment_type_title);
        }
    }

    /**
     * Open Expedition page
     */
    private void openExpedition() {
        // Shipping is chosen in a separate fragment that replaces this one in R.id.container and
        // is pushed on the back stack, so Back returns here and onResume redraws. It is refused
        // until the cart has a district name, because shipping depends on the destination.
        Utility.HideSoftKeyboard(getActivity());
        if(cart != null && cart.district_name != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            CartExpeditionFragment expeditionFragment = new CartExpeditionFragment();
            transaction.setCustomAnimations(
                    R.anim.animation_enter,
                    R.anim.leave,
                    R.anim.an_leave_bck,
                    R.anim.enter_back
            );
            transaction.replace(R.id.container, expeditionFragment);
            transaction.addToBackStack(expeditionFragment.getClass().getName());
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open Expedition Type page
     */
    private void openExpeditionType() {
        // The service list depends on the chosen courier, so this screen is refused until
        // cart.expedition is set. It is stacked the same way as the expedition screen.
        Utility.HideSoftKeyboard(getActivity());
        if (cart != null && cart.expedition != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            CartExpeditionTypeFragment expeditionFragment = new CartExpeditionTypeFragment();
            transaction.setCustomAnimations(
                    R.anim.animation_enter,
                    R.anim.leave,
                    R.anim.an_leave_bck,
                    R.anim.enter_back
            );
            transaction.replace(R.id.container, expeditionFragment);
            transaction.addToBackStack(expeditionFragment.getClass().getName());
            transaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open Payment Type page
     */
    private void openPaymentType() {
        // Unlike the two shipping screens, the payment screen has no precondition and is opened
        // even before a cart has loaded.
        Utility.HideSoftKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        PaymentTypeFragment paymentTypeFragment = new PaymentTypeFragment();
        transaction.setCustomAnimations(
                R.anim.animation_enter,
                R.anim.leave,
                R.anim.an_leave_bck,
                R.anim.enter_back
        );
        transaction.replace(R.id.container, paymentTypeFragment);
        transaction.addToBackStack(paymentTypeFragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Check Discount
     */
    private void checkDiscount() {
        // Checks connectivity first and login second, and shows the matching toast for whichever
        // fails. It is reached both from the apply button and from setTotalPrice whenever the
        // voucher field is not empty.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                checkDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Check Discount in Server
     */
    private void checkDiscountOnline() {
        // The apply button stays disabled while the request is pending, which prevents duplicate
        // voucher checks. Every exit path of both listeners re-enables it.
        viewHolder.discountTypeButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_CHECK_DISCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // A success reply without a discount object leaves the previous code and
                        // value untouched. The reply supplies the code, note and value; a null
                        // value counts as 0, and setTotalPriceDiscount then applies nothing.
                        if (!jObj.isNull(TAG_DISCOUNT)) {
                            JSONObject res_discount = jObj.getJSONObject(TAG_DISCOUNT);
                            CartFragment.this.discount_code = !res_discount.isNull(TAG_VOUCHER_CODE) ? res_discount.getString(TAG_VOUCHER_CODE) : null;
                            String discountInfo = !res_discount.isNull(TAG_VOUCHER_NOTE) ? res_discount.getString(TAG_VOUCHER_NOTE) : null;
                            viewHolder.discountInfoView.setText(discountInfo);
                            CartFragment.this.discount_value = !res_discount.isNull(TAG_VOUCHER_VALUE) ? res_discount.getInt(TAG_VOUCHER_VALUE) : 0;
                            setTotalPriceDiscount();
                            viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
                // Runs after both the success path and a JSON parse failure, so the button never
                // stays disabled after a reply.
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.discountTypeButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_TOTAL, String.valueOf(cart.total_price));
                params.put(TAG_SUBTOTAL, String.valueOf(cart.total_item));
                params.put(TAG_CATEGORY, String.valueOf(0));
                params.put(TAG_VOUCHER_CODE, viewHolder.discountTypeText.getText().toString());
                // For expedition type 2 with no payment chosen yet (-1), payment type 2 is sent in
                // its place. Every other case sends cart.payment_type_id as it is, including -1.
                if ( cart.expedition != null && cart.expType != null && cart.expType.type == Expedition.TYPE_COD) {
                    if (cart.payment_type_id != -1) {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                    } else {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(2));
                    }
                } else {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                }
                // String.valueOf turns a missing partner extra into the text "null" rather than
                // leaving the key out.
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(partner_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    /**
     * Check Order that important to checkout
     */
    private void checkout() {
        // Runs the checks in a fixed order and shows only the first failing message.
        // cart.total_item holds the item price sum from setTotalItem, not an item count, so 0
        // means no items or all prices zero. The address comes before shipping because shipping
        // needs a destination. Carts whose courier name starts with "COD (" skip the service and
        // payment checks. A cart that never loaded counts as no items.
        Boolean checked = false;
        int total_item;

        total_item = cart != null ? cart.total_item : 0;

        if (total_item == 0) {
            Toast.makeText(getContext(), R.string.cart_expedition_no_item, Toast.LENGTH_SHORT).show();
        } else if (cart.district_name == null) {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_address, Toast.LENGTH_SHORT).show();
        } else if (cart.expedition == null && cart.use_expedition == 1) {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition, Toast.LENGTH_SHORT).show();
        } else if (cart.expedition_type == null && cart.use_expedition == 1 && !cart.expedition.startsWith("COD (")) {
            Toast.makeText(getContext(), R.string.cart_expedition_not_select_expedition_type, Toast.LENGTH_SHORT).show();
        } else if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (cart.payment_type_id == -1 && cart.use_expedition == 1 && !cart.expedition.startsWith("COD (")) {
            if (cart.expType != null) {
                Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
            } else {
                checked = true;
            }
        } else if (cart.payment_type_id == -1 && cart.use_expedition == 0) {
            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        } else {
            checked = true;
        }

        if (checked) {
            checkoutOnline();
        }
    }

    /**
     * Checkout Order in Server
     */
    private void checkoutOnline() {
        // The checkout button stays disabled until the request fails or the reply reports an
        // error. On success the host activity finishes, so the button is never re-enabled.
        viewHolder.checkoutButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_CHECKOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // driver_flag 1 starts two activities: ordetact with the driver-find extra
                        // set to 1, then OrderDriverFindActivity. The second is started last, so
                        // it is the one on top. Both receive the order's unique_id.
                        if (jObj.getJSONObject(TAG_ORDER).getInt(TAG_DRIVER_FLAG) == 1) {
                            Intent myIntent = new Intent(getContext(), ordetact.class);
                            myIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            myIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_DRIVER_FIND, 1);
                            startActivity(myIntent);

                            Intent driverFindIntent = new Intent(getContext(), OrderDriverFindActivity.class);
                            driverFindIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                            startActivity(driverFindIntent);
                        } else {
                            // Without the driver flag the order status chooses the next screen: 1
                            // opens ordcpact, 2 opens ordacpac, and any other value opens
                            // ordetact. Each gets only the order id.
                            int res_status = jObj.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);
                            if ( res_status == Order.STATUS_WAITING_PAYMENT ) {
                                Intent myIntent = new Intent(getContext(), ordcpact.class);
                                myIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                startActivity(myIntent);
                            } else if ( res_status == Order.STATUS_ACCEPTED ) {
                                Intent myIntent = new Intent(getContext(), ordacpac.class);
                                myIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                startActivity(myIntent);
                            } else {
                                Intent myIntent = new Intent(getContext(), ordetact.class);
                                myIntent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                startActivity(myIntent);
                            }
                        }

                        // The host activity is finished on every success, so the cart screen is
                        // removed behind the order screen that was started.
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.checkoutButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    viewHolder.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                // Items go as one JSON array string under cart. If a JSONException occurs, the
                // array keeps only the items added before it. Only images[Item.MAIN_IMAGE] is read, so
                // every item needs at least one image.
                JSONArray object = new JSONArray();
                try {
                    int total_item = cart.items.size();
                    for (int i = 0; i < total_item; i++) {
                        JSONObject item = new JSONObject();
                        item.put(TAG_TYPE, cart.items.get(i).type);
                        item.put(TAG_VIEW_UID, cart.items.get(i).view_uid);
                        item.put(TAG_TITLE, cart.items.get(i).title);
                        item.put(TAG_IMAGE, cart.items.get(i).images[Item.MAIN_IMAGE]);
                        item.put(TAG_CURRENCY, cart.items.get(i).currency);
                        item.put(TAG_PRICE, cart.items.get(i).price);
                        item.put(TAG_QTY, cart.items.get(i).qty);
                        item.put(TAG_WEIGHT, cart.items.get(i).weight);

                        if (cart.items.get(i).variant_view_uid != null) {
                            item.put(TAG_VARIANT_VIEW_UID, cart.items.get(i).variant_view_uid);
                        }

                        object.put(item);
                    }
                } catch (JSONException e ) {
                    e.printStackTrace();
                }

                params.put(TAG_CART, object.toString());
                params.put(TAG_TOTAL, String.valueOf(cart.total_price));

                // Courier fields are sent only for carts that use shipping. The courier name is
                // lowercased, and the service name is sent only if one has been chosen.
                if (cart.use_expedition == 1) {
                    params.put(TAG_COURIER, cart.expedition.toLowerCase());
                    if (cart.expedition_type != null) {
                        params.put(TAG_EXPEDITION_TYPE, cart.expedition_type);
                    }

                    // Type 1 services also send the service's view_uid and the origin, destination
                    // and customer coordinates and addresses held in cart.expType.courrier. The
                    // services value is added only when it is present.
                    if (cart.expType != null && cart.expType.type == Expedition.TYPE_COURRIER && cart.expType.courrier != null ) {
                        params.put(TAG_EXP_TYPE, String.valueOf(cart.expType.type));
                        params.put(TAG_EXP_VIEW_UID, cart.expType.view_uid);
                        params.put(TAG_ORIGIN_LAT, cart.expType.courrier.originLat);
                        params.put(TAG_ORIGIN_LNG, cart.expType.courrier.originLng);
                        params.put(TAG_ORIGIN_ADDRESS, cart.expType.courrier.originAddress);
                        params.put(TAG_DESTINATION_LAT, cart.expType.courrier.destinationLat);
                        params.put(TAG_DESTINATION_LNG, cart.expType.courrier.destinationLng);
                        params.put(TAG_DESTINATION_ADDRESS, cart.expType.courrier.destinationAddress);
                        params.put(TAG_CUSTOMER_LAT, cart.expType.courrier.customerLat);
                        params.put(TAG_CUSTOMER_LNG, cart.expType.courrier.customerLng);
                        if ( cart.expType.courrier.services != null ) {
                            params.put(TAG_SERVICES, cart.expType.courrier.services);
                        }
                    }

                    // Type 2 sends only its exp_type marker and none of the coordinate fields.
                    if ( cart.expType != null && cart.expType.type == Expedition.TYPE_COD ) {
                        params.put(TAG_EXP_TYPE, String.valueOf(cart.expType.type));
                    }
                }

                // The dropship block depends on cart.use_dropship, not on whether the dropship
                // layout is visible. The checkbox state is sent as "1" or "0", and name or phone
                // are sent only when they are not empty.
                if (cart.use_dropship == 1) {
                    params.put(TAG_USE_DROPSHIP_FLAG, viewHolder.useDropshipCheck.isChecked() ? "1" : "0");
                    if (viewHolder.dropshipNameText.getText().length() > 0) {
                        params.put(TAG_DROPSHIP_NAME, viewHolder.dropshipNameText.getText().toString());
                    }
                    if (viewHolder.dropshipPhoneText.getText().length() > 0) {
                        params.put(TAG_DROPSHIP_PHONE, viewHolder.dropshipPhoneText.getText().toString());
                    }
                }

                params.put(TAG_NOTE, viewHolder.noteView.getText().toString());

                // Uses the same payment rule as the voucher check, so both requests agree on the
                // payment type they send.
                if ( cart.expedition != null && cart.expType != null && cart.expType.type == Expedition.TYPE_COD) {
                    if (cart.payment_type_id != -1) {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                    } else {
                        params.put(TAG_PAYMENT_TYPE, String.valueOf(2));
                    }
                } else {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                }

                // Only a code confirmed by the server is sent. Text typed into the field but not
                // applied is ignored, because the text watcher clears discount_code on every edit.
                if (discount_code != null) {
                    params.put(TAG_VOUCHER_CODE, discount_code);
                }
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueLong(strReq, TAG_CHECKOUT);
    }

    /**
     * Stores the ScrollView offset as an {x, y} pair under SCROLL_POSITION, which
     * onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current scroll position
        outState.putIntArray(
                SCROLL_POSITION,
                new int[]{viewHolder.scrollView.getScrollX(),
                        viewHolder.scrollView.getScrollY()});
    }

    /**
     * Restore the last scroll position of the ScrollView
     *
     * @param savedInstanceState saved state holding the scroll position
     */
    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        // The scroll is posted to run after the pending layout pass; scrolling right away could be
        // clamped while the content still has no height. Example: a saved {0, 840} scrolls to y
        // 840 once the layout has measured.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore last state for scroll position
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null) {
                viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    /**
     * View Cart
     */
    private void viewCart() {
        // Applies the same connectivity and login checks as viewAddress and checkDiscount before
        // fetching the cart.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewCartOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * View Cart in Server
     */
    private void viewCartOnline() {
        // Replaces cart with a new object built from the server reply. Items, address and section
        // visibility are drawn here; expedition and payment fields wait for onResume. The request
        // sends the origin ids taken from the intent extras.
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_CART)) {
                            JSONObject res_cart = jObj.getJSONObject(TAG_CART);
                            cart = new CartSupplier(res_cart, CartSupplier.FROM_CART_VIEW);
                            // -1 is the "no payment chosen" marker tested by checkout and by the
                            // payment parameter rule. It is set here so a freshly loaded cart
                            // always starts unselected.
                            cart.payment_type_id = -1;
                            cart.origin = origin_district;
                            cart.origin_name = origin_name;
                            cart.parent_view_uid = parent_view_uid;

                            // Hands the same cart object to the host when it is a ctact, so the
                            // host and this fragment hold one shared instance.
                            if ( getActivity() instanceof ctact ) {
                                ((ctact) getActivity()).setCart(cart);
                            }

                            loadItems();
                            loadAddress();
                            setUseExpedition();
                            setUseDropship();
                            setUseDiscount();

                            // A district of 0 sends the user straight to address editing, and the
                            // result comes back through onActivityResult. Otherwise a cart that
                            // needs shipping but has no courier opens the expedition picker at
                            // once.
                            if (cart.district == 0) {
                                Intent myIntent = new Intent(getContext(), AddressUpdActivity.class);
                                startActivityForResult(myIntent, Utility.REQUEST_CART_UPDATE_ADDRESS);
                            } else if (cart.use_expedition == 1 && cart.expedition == null) {
                                openExpedition();
                            }
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_ORIGIN_PROVINCE, String.valueOf(origin_province));
                params.put(TAG_ORIGIN_CITY, String.valueOf(origin_city));
                params.put(TAG_ORIGIN_DISTRICT, String.valueOf(origin_district));
                params.put(TAG_PARENT_VIEW_UID, String.valueOf(parent_view_uid));
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(partner_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART);
    }

    /**
     * View Address
     */
    private void viewAddress() {
        // Reached only from onActivityResult after a successful address edit. It repeats the same
        // online and login checks.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewAddressOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * View Address in Server
     */
    private void viewAddressOnline() {
        // The reply's address object is merged into the existing cart through updateAddress, so
        // cart must already be loaded. As in viewCartOnline, the expedition picker opens next if
        // shipping is needed and no courier is set.
        // Its own request: onResume's freight quote cancels whatever strReq holds.
        StringRequest addressReq = new StringRequest(Request.Method.POST, Utility.URL_CART_VIEW_ADDRESS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_ADDRESS)) {
                            JSONObject res_address = jObj.getJSONObject(TAG_ADDRESS);
                            cart.updateAddress(res_address);

                            loadAddress();
                            setTotalItem();
                            if (cart.use_expedition == 1 && cart.expedition == null) {
                                openExpedition();
                            }
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(addressReq, TAG_VIEW_CART);
    }

    /**
     * Initialing items from list to listview
     */
    @SuppressWarnings("unchecked")
    private void loadItems() {
        // A new CartItemAdapter is built over cart.items on each call and receives this fragment as
        // well. The totals are then recalculated from the same list.
        viewHolder.itemList.setAdapter(new CartItemAdapter(getContext(), R.layout.lst_crt_itm, cart.items, this));
        setTotalItem();
    }

    /**
     * Initialing Address information value
     */
    private void loadAddress() {
        // Copies the six address fields from cart into the views; a null field clears its view.
        viewHolder.nameView.setText(cart.name);
        viewHolder.addressView.setText(cart.address);
        viewHolder.phoneView.setText(cart.phone_number);
        viewHolder.provinceView.setText(cart.province_name);
        viewHolder.cityView.setText(cart.city_name);
        viewHolder.districtView.setText(cart.district_name);
    }

    /**
     * The whole expedition section is shown only when use_expedition is 1; any other value hides
     * it.
     */
    private void setUseExpedition() {
        if (cart.use_expedition == 1) {
            viewHolder.layoutExpedition.setVisibility(View.VISIBLE);
        } else {
            viewHolder.layoutExpedition.setVisibility(View.GONE);
        }
    }

    /**
     * Dropship fields appear only when the cart allows dropship and the chosen service is not type
     * 1. A null cart.expType counts as "not type 1".
     */
    private void setUseDropship() {
        if (cart.use_dropship == 1) {
            if (cart.expType != null && cart.expType.type == Expedition.TYPE_COURRIER) {
                viewHolder.layoutDropship.setVisibility(View.GONE);
            } else {
                viewHolder.layoutDropship.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.layoutDropship.setVisibility(View.GONE);
        }
    }

    /**
     * The voucher section is shown only when cart.discount_flag is 1.
     */
    private void setUseDiscount() {
        if (cart.discount_flag == 1) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Calculate items total price and weight
     */
    @SuppressWarnings("unchecked")
    public void setTotalItem() {
        // Sums price times quantity and weight times quantity over all items into cart.total_item
        // and cart.weight. Example: qty 2 at 15000 and weight 500, plus qty 1 at 20000 and weight
        // 300, gives 50000 and 1300. The sums are int and can overflow on very large carts.
        int total = 0;
        int weight = 0;
        int total_item = cart.items.size();
        for (int i = 0; i< total_item; i++) {
            total += cart.items.get(i).qty * cart.items.get(i).price;
            weight += cart.items.get(i).qty * cart.items.get(i).weight;
        }

        cart.total_item = total;
        cart.weight = weight;
        viewHolder.totalItemView.setText(String.format(java.text.NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.total_item)));
        viewHolder.totalItemCurrencyView.setText(cart.currency);

        // Regular expeditions need their cost refreshed for the new weight
        if (cart.expType != null && cart.expType.type == Expedition.TYPE_EXPEDITION && cart.expedition != null && !cart.expedition.startsWith("COD")) {
            viewExpeditionType();
        } else {
            setTotalPrice();
        }
    }

    /**
     * Check Expedition Type
     */
    private void viewExpeditionType() {
        // Replaces the prefManager field with a new instance tied to the activity before the
        // request reads the token and language from it.
        if (Utility.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewExpeditionTypeOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Get Expedition Type from Server
     */
    private void viewExpeditionTypeOnline() {
        // strReq holds only the latest request, so whatever was stored last (a cart,
        // voucher or checkout call) is cancelled here before the new request overwrites it.
        if (strReq != null)
            strReq.cancel();

        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_EXPEDITION_TYPE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_EXPEDITION_TYPE)) {
                            JSONArray res_expedition = jObj.getJSONArray(TAG_EXPEDITION_TYPE);
                            boolean matched = false;
                            int count, i, costCount;
                            count = res_expedition.length();
                            for (i = 0; i < count; i++) {
                                // Courier codes are uppercased and put in front of the service
                                // name for display. For example, code "abc" with service "REG"
                                // gives the service name "ABC REG".
                                String name = res_expedition.getJSONObject(i).getString(TAG_CODE).toUpperCase();
                                JSONArray costsArray = res_expedition.getJSONObject(i).getJSONArray(TAG_COSTS);
                                costCount = costsArray.length();
                                for (int j = 0; j < costCount; j++) {
                                    // Only the cost entry whose service equals the service already
                                    // chosen is kept. If several couriers list that same service,
                                    // each match replaces cart.expType in turn and the last one
                                    // wins.
                                    if (costsArray.getJSONObject(j).getString(TAG_SERVICE).equals(cart.expedition_type)) {
                                        Expedition expedition = new Expedition();
                                        expedition.service = costsArray.getJSONObject(j).getString(TAG_SERVICE);
                                        expedition.service_name = name + " " + costsArray.getJSONObject(j).getString(TAG_SERVICE);
                                        // Only the first element of the cost array is read, for
                                        // both the price value and the etd.
                                        JSONObject costObject = costsArray.getJSONObject(j).getJSONArray(TAG_COST).getJSONObject(0);
                                        expedition.cost = costObject.getInt(TAG_VALUE);
                                        expedition.etd = costObject.getString(TAG_ETD);
                                        cart.expType = expedition;

                                        setFreightCharge();
                                        matched = true;
                                    }
                                }
                            }
                            // Without a quote for the chosen service the old freight stays, but
                            // the total still follows the new items.
                            if (!matched)
                                setTotalPrice();
                        } else {
                            // A success reply without an expedition_type array ends the host
                            // activity with RESULT_OK instead of updating the freight.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        setTotalPrice();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    setTotalPrice();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, Utility.TAG_LOG_ERROR, error.getMessage()));
                setTotalPrice();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COURIER, cart.expedition);
                params.put(TAG_WEIGHT, String.valueOf(cart.weight));
                params.put(TAG_ORIGIN, String.valueOf(cart.origin));
                params.put(TAG_ORIGIN_NAME, cart.origin_name);
                params.put(TAG_DESTINATION, String.valueOf(cart.district));
                params.put(TAG_DESTINATION_NAME, cart.district_name);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION_TYPE);
    }

    /**
     * Calculate cart expedition cost & total
     */
    public void setFreightCharge() {
        // Writes the service cost into the freight field and then recomputes the total through
        // setTotalPrice. The cost is read from cart.expType, so callers call this only after a
        // service has been set.
        if ( cart.expType != null && cart.expType.type == Expedition.TYPE_COD ) {
            viewHolder.freightChargeView.setText(String.format(java.text.NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.expType.cost)));
        } else {
            viewHolder.freightChargeView.setText(String.format(java.text.NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.expType.cost)));
        }
        viewHolder.freightChargeCurrencyView.setText(cart.currency);
        setTotalPrice();
    }

    /**
     * Calculate cart total price
     */
    public void setTotalPrice() {
        // Total is items plus freight, or items alone when no service is set. Example: 50000 plus
        // 9000 gives 59000. The plain total is drawn at once; with a typed voucher a server check
        // follows, and its confirming reply redraws the total through the discount path.
        if ( cart.expType != null ) {
            this.cart.total_price = this.cart.total_item + this.cart.expType.cost;
        } else {
            this.cart.total_price = this.cart.total_item;
        }

        if ( viewHolder.discountTypeText.getText().length() > 0 ) {
            // The voucher is checked again against the new total, because its value may depend on
            // the amount. The later reply redraws the total through setTotalPriceDiscount.
            checkDiscount();
        }
        viewHolder.totalPriceView.setText(String.format(java.text.NumberFormat.getNumberInstance(Locale.getDefault()).format(cart.total_price)));
        viewHolder.totalPriceCurrencyView.setText(cart.currency);
    }

    /**
     * Calculate cart total price with discount
     */
    public void setTotalPriceDiscount() {
        // Recomputes the base total in the same way as setTotalPrice, without calling back into
        // checkDiscount, so the voucher check cannot loop. The discount is applied only when a
        // code is set and the value is above zero.
        if ( cart.expType != null ) {
            this.cart.total_price = this.cart.total_item + this.cart.expType.cost;
        } else {
            this.cart.total_price = this.cart.total_item;
        }

        if ( discount_code != null && discount_value > 0 ) {
            // Example: a base total of 59000 and a voucher value of 5000 store 54000 in
            // cart.total_price, the same figure checkout later sends.
            cart.total_price -= discount_value;
            viewHolder.discountLabelView.setVisibility(View.VISIBLE);
            viewHolder.discountCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.discountView.setVisibility(View.VISIBLE);
            // The discount is shown as a negative number. For example, 5000 is displayed as the
            // formatted form of -5000.
            viewHolder.discountView.setText(String.format(java.text.NumberFormat.getNumberInstance(Locale.getDefault()).format(discount_value * -1)));
            viewHolder.discountCurrencyView.setText(cart.currency);
        } else {
            viewHolder.discountLabelView.setVisibility(View.GONE);
            viewHolder.discountCurrencyView.setVisibility(View.GONE);
            viewHolder.discountView.setVisibility(View.GONE);
        }

        viewHolder.totalPriceView.setText(String.format(java.text.NumberFormat.getNumberInstance(Locale.getDefault()).format(this.cart.total_price)));
        viewHolder.totalPriceCurrencyView.setText(cart.currency);
    }

    @Override
    public void onDestroyView() {
        // Cancels only the request currently held in strReq; earlier requests that were
        // overwritten keep running and their listeners may still touch the views.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting isFirst means a new view of this instance after destruction fetches the cart
        // again instead of relying on onResume.
        isFirst = true;
    }

    /**
     * Looks up every view once, so the rest of the fragment uses fields instead of repeated
     * findViewById calls. The toolbar title is taken from the activity, not the fragment root,
     * because it lives outside this layout.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ListView itemList;
        public final RelativeLayout layoutExpedition;
        public final CheckBox useDropshipCheck;
        public final EditText discountTypeText;
        public final LinearLayout discountLayout;
        public final Button discountTypeButton;
        public final Button checkoutButton;
        public final FrameLayout layoutDropship, expeditionTypeFrame;
        public final TextInputLayout dropshipNameLayout, dropshipPhoneLayout, expeditionLayout, expeditionTypeLayout, paymentTypeLayout;
        public final AppCompatEditText dropshipNameText, dropshipPhoneText, expeditionText, expeditionTypeText, paymentTypeText;
        public final TextView noteView, nameView, addressView, phoneView, provinceView, cityView, districtView, addressDefaultView;
        public final TextView totalItemView, totalItemCurrencyView, totalPriceView, totalPriceCurrencyView, totalPriceLabelView;
        public final TextView freightChargeView, freightChargeCurrencyView, discountLabelView, paymentTypeView, discountView, discountCurrencyView;
        public final TextView discountInfoView;
        public final TextView toolbarText;
        public final Button expeditionButton, expeditionTypeButton, paymentTypeButton;
        public final ImageButton updateAddressButton;

        public ViewHolder(View root, Activity activity) {
            scrollView = root.findViewById(R.id.scroll_view);
            toolbarText = activity.findViewById(R.id.toolbar_title);
            layoutExpedition = root.findViewById(R.id.layout_expedition);
            itemList = root.findViewById(R.id.list_cart);
            noteView = root.findViewById(R.id.note);
            nameView = root.findViewById(R.id.name_text);
            addressView = root.findViewById(R.id.address_text);
            addressDefaultView = root.findViewById(R.id.address_default);
            phoneView = root.findViewById(R.id.phone_text);
            provinceView = root.findViewById(R.id.province_text);
            cityView = root.findViewById(R.id.city_text);
            districtView = root.findViewById(R.id.district_text);
            updateAddressButton = root.findViewById(R.id.update_address);
            totalPriceLabelView = root.findViewById(R.id.total_price_label);
            totalItemView = root.findViewById(R.id.total_item);
            totalItemCurrencyView = root.findViewById(R.id.total_item_currency);
            freightChargeView = root.findViewById(R.id.freight_charge);
            freightChargeCurrencyView = root.findViewById(R.id.freight_charge_currency);
            totalPriceView = root.findViewById(R.id.total_price);
            totalPriceCurrencyView = root.findViewById(R.id.total_price_currency);
            expeditionLayout = root.findViewById(R.id.input_expedition_layout);
            expeditionText = root.findViewById(R.id.expedition);
            expeditionButton = root.findViewById(R.id.cart_expedition_button);
            expeditionTypeFrame = root.findViewById(R.id.expedition_type_layout);
            expeditionTypeLayout = root.findViewById(R.id.input_expedition_type_layout);
            expeditionTypeText = root.findViewById(R.id.expedition_type);
            expeditionTypeButton = root.findViewById(R.id.cart_expedition_type_button);
            checkoutButton = root.findViewById(R.id.button_checkout);
            layoutDropship = root.findViewById(R.id.layout_dropship);
            useDropshipCheck = root.findViewById(R.id.check_use_dropship);
            dropshipNameLayout = root.findViewById(R.id.dropship_name_layout);
            dropshipNameText = root.findViewById(R.id.dropship_name);
            dropshipPhoneLayout = root.findViewById(R.id.dropship_phone_layout);
            dropshipPhoneText = root.findViewById(R.id.dropship_phone);
            paymentTypeLayout = root.findViewById(R.id.input_payment_type_layout);
            paymentTypeView = root.findViewById(R.id.payment_type);
            paymentTypeText = root.findViewById(R.id.payment);
            paymentTypeButton = root.findViewById(R.id.cart_payment_type_button);
            discountLayout = root.findViewById(R.id.discount_layout);
            discountTypeText = root.findViewById(R.id.discount);
            discountTypeButton = root.findViewById(R.id.cart_discount_type_button);
            discountInfoView = root.findViewById(R.id.discount_info);
            discountView = root.findViewById(R.id.discount_value);
            discountCurrencyView = root.findViewById(R.id.discount_currency);
            discountLabelView = root.findViewById(R.id.discount_label);
        }
    }

    /**
     * Used as the logcat tag; each request also adds its own request tag and the response or error
     * label inside the message.
     */
    private static final String TAG = CartFragment.class.getSimpleName();

    /**
     * JSON and form keys shared with the server's cart, expedition and order replies and requests.
     * Renaming one changes the wire format.
     */
    private static final String TAG_CART = "cart";
    private static final String TAG_CODE = "code";
    private static final String TAG_COST = "cost";
    private static final String TAG_COSTS = "costs";
    private static final String TAG_COURIER = "courier";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_DESTINATION = "destination";
    private static final String TAG_DESTINATION_NAME = "destination_name";
    private static final String TAG_DROPSHIP_NAME = "dropship_name";
    private static final String TAG_DROPSHIP_PHONE = "dropship_phone";
    private static final String TAG_ETD = "etd";
    private static final String TAG_EXPEDITION_TYPE = "expedition_type";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_NOTE = "note";
    private static final String TAG_ORIGIN = "origin";
    private static final String TAG_ORIGIN_NAME = "origin_name";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QTY = "qty";
    private static final String TAG_SERVICE = "service";
    private static final String TAG_SUBTOTAL = "subtotal";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_TITLE = "title";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VALUE = "value";
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_STATUS = "status";
    private static final String TAG_ORDER = "order";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_USE_DROPSHIP_FLAG = "use_dropship_flag";
    /**
     * One shared slot for the most recent Volley request, used by onDestroyView and
     * viewExpeditionTypeOnline to cancel it.
     */
    private StringRequest strReq;

    private static final String TAG_CATEGORY = "category";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_VIEW_ADDRESS = "view_address";
    private static final String TAG_ADDRESS = "address";

    private static final String TAG_ORIGIN_PROVINCE = "origin_province";
    private static final String TAG_ORIGIN_CITY = "origin_city";
    private static final String TAG_ORIGIN_DISTRICT = "origin_district";
    private static final String TAG_VIEW_CART = "view_cart";
    private static final String TAG_CHECKOUT = "checkout";
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_VIEW_EXPEDITION_TYPE = "view_expedition_type";

    /**
     * Key of the {x, y} scroll pair in the saved state bundle.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    private static final String TAG_EXP_TYPE = "exp_type";
    private static final String TAG_EXP_VIEW_UID = "exp_view_uid";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_SERVICES = "services";

    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_DISCOUNT = "discount";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VOUCHER_VALUE = "voucher_value";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Null until the first cart reply, which is why onResume checks it. Most other methods read it
     * without a null check and need a loaded cart.
     */
    private CartSupplier cart;
    /**
     * Declared as a boxed Boolean; it is only ever set to true or false, never null.
     */
    private Boolean isFirst = true;

    /**
     * Filled from intent extras, -1 when absent, and sent to the server for the cart request.
     * origin_district and origin_name are also copied into the cart for the expedition cost
     * request.
     */
    private int origin_province, origin_city, origin_district;
    private String origin_name, app_view_uid, parent_view_uid, partner_view_uid;
    /**
     * Amount subtracted from the total by setTotalPriceDiscount. Any edit to the voucher field
     * resets it to 0.
     */
    private int discount_value;
    /**
     * Null means no voucher has been confirmed. It is set only by a successful check reply and
     * cleared by any edit to the voucher field.
     */
    private String discount_code;
}
