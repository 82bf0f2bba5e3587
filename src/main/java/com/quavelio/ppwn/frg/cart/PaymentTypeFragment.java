/*
 * Shows the payment types the server offers for the host activity's cart and records the one the
 * user taps. On view creation, init takes the CartSupplier from whichever of the three cart
 * activities hosts the fragment, sets the toolbar title and, when online, posts a Volley request
 * with the user token, language, supplier view uid and, if set, expedition type. The response
 * fills the types list and a PaymentTypeAdapter. A tap writes the chosen id and title into the
 * cart object and goes back, so the host reads the choice from its own cart. A null payment_type
 * entry instead finishes the activity with RESULT_OK, and a pending request is cancelled when the
 * view is destroyed.
 */
package com.quavelio.ppwn.frg.cart;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.CartPPOBAct;
import com.quavelio.ppwn.act.crt.csact;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.adpt.crt.PaymentTypeAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.PaymentType;
import com.quavelio.ppwn.model.CartSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeFragment extends Fragment {

    private static final String TAG = PaymentTypeFragment.class.getSimpleName();
    /**
     * Used both in log lines and as the queue tag for the payment type request.
     */
    private static final String TAG_VIEW_PAYMENT_TYPE = "view_payment_type";

    /**
     * Form parameter names sent in the POST body; TAG_PAYMENT_TYPE is also the response key
     * holding the array.
     */
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_EXPEDITION_TYPE = "expedition_type";
    private static final String TAG_PAYMENT_TYPE = "payment_type";

    /**
     * Keys read from each element of the payment_type array.
     */
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DETAIL = "detail";

    private PrefManager prefManager;
    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Built from the latest response and handed to the adapter, so a row position indexes straight
     * into it.
     */
    private ArrayList<PaymentType> types;
    private StringRequest strReq;

    private Boolean updated = false;
    private int selectedPosition = -1;
    /**
     * Cart taken from the host activity; the selected payment type is written into this object.
     */
    private CartSupplier cart;

    public PaymentTypeFragment() {
        // Requests options-menu callbacks, but onCreateOptionsMenu adds nothing.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cart_payment_type, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());

        rootView.setTag(viewHolder);
        // Must run after viewHolder is built, because init sets the toolbar text and starts the
        // load.
        init();

        return rootView;
    }

    private void init() {
        // If the host is none of these three activities, cart stays null.
        if (getActivity() instanceof ctact) {
            cart = ((ctact) getActivity()).getCart();
        } else if (getActivity() instanceof csact) {
            cart = ((csact) getActivity()).getCart();
        } else if (getActivity() instanceof CartPPOBAct) {
            cart = ((CartPPOBAct) getActivity()).getCart();
        }

        viewHolder.toolbarText.setText(getString(R.string.cart_select_payment_type));

        viewPaymentType();
    }

    private void viewPaymentType() {
        if (Utility.isOnline(getActivity())) {
            // prefManager is only created on the online path, before the request whose getParams
            // reads it.
            prefManager = new PrefManager(getActivity());
            viewPaymentTypeOnline();
        } else {
            // Offline, nothing is requested and the list stays empty.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPaymentTypeOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_PAYMENT_TYPE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the error key is absent, which lands in
                    // the catch below.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // isNull is true both for a missing key and for an explicit JSON null.
                        if (!jObj.isNull(TAG_PAYMENT_TYPE)) {
                            JSONArray jsonArray = jObj.getJSONArray(TAG_PAYMENT_TYPE);

                            int jsonArrayLength = jsonArray.length();
                            // A fresh list per response; an empty array gives an empty list and no
                            // rows.
                            types = new ArrayList<>();
                            for (int i = 0; i < jsonArrayLength; i++) {
                                PaymentType t = new PaymentType();
                                t.id = jsonArray.getJSONObject(i).getInt(TAG_ID);
                                t.title = jsonArray.getJSONObject(i).getString(TAG_TITLE);
                                t.detail = jsonArray.getJSONObject(i).getString(TAG_DETAIL);
                                types.add(t);
                            }

                            PaymentTypeAdapter adapter = new PaymentTypeAdapter(getActivity(),
                                    R.layout.list_cart_payment_type, types);
                            viewHolder.listView.setAdapter(adapter);

                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The adapter was built from types, so the tapped position
                                    // picks the same entry: tapping the third row gives position 2
                                    // and types.get(2) supplies the id and title.
                                    selectedPosition = position;
                                    cart.payment_type_id = types.get(selectedPosition).id;
                                    cart.payment_type_title = types.get(selectedPosition).title;
                                    // Returns to the previous screen; the host sees the choice
                                    // through the cart fields just set.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            // No payment types: the activity closes with RESULT_OK and no
                            // selection written into the cart.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Server-reported failure: the message is logged and shown, and the list
                        // is left as it was.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed; the user sees nothing.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, cart.supplier_view_uid);

                // Expedition type is optional and sent as a decimal string, so a type of 2 becomes
                // "2".
                if (cart != null && cart.expType != null) {
                    params.put(TAG_EXPEDITION_TYPE, String.valueOf(cart.expType.type));
                }

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PAYMENT_TYPE);
    }

    @Override
    public void onDestroyView() {
        // A cancelled Volley request delivers no callback, so the listeners cannot touch views
        // that no longer exist.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * The toolbar title is found in the activity layout, the list in the fragment's own view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View v, Activity a) {
            toolbarText = a.findViewById(R.id.toolbar_title);
            listView = v.findViewById(R.id.list);
        }
    }

}
