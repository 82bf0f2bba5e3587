/*
 * Asks the server for the service and cost options of the courier in cart.expedition. The request
 * sends the cart's weight, origin and destination, which must already be set, because getParams
 * reads them when Volley sends it. The reply holds one entry per courier, each with several
 * services. These are flattened into one list whose labels come from Expedition.getTypeName.
 * Tapping a row stores that Expedition and its service in the shared cart and goes back. A reply
 * without an expedition_type node closes the host activity with RESULT_OK.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.crt.ctact;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CartSupplier;
import com.quavelio.ppwn.model.Expedition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the service and cost options for the courier already stored in cart.expedition, and writes
 * the chosen one back into the cart.
 */
public class CartExpeditionTypeFragment extends Fragment{

    private static final String TAG = CartExpeditionTypeFragment.class.getSimpleName();

    // json node
    private static final String TAG_VIEW_EXPEDITION_TYPE = "view_expedition_type";
    /**
     * Used only as a request parameter name, carrying cart.expedition.
     */
    private static final String TAG_COURIER = "courier";
    private static final String TAG_ORIGIN = "origin";
    private static final String TAG_ORIGIN_NAME = "origin_name";
    private static final String TAG_DESTINATION = "destination";
    private static final String TAG_DESTINATION_NAME = "destination_name";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_COST = "cost";
    private static final String TAG_COSTS = "costs";
    /**
     * Reply node holding one object per courier, each with its own costs array.
     */
    private static final String TAG_EXPEDITION_TYPE = "expedition_type";
    private static final String TAG_EXPEDITION_NAME = "expedition_name";
    private static final String TAG_CODE = "code";
    private static final String TAG_SERVICE = "service";
    private static final String TAG_VALUE = "value";
    private static final String TAG_ETD = "etd";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private View rootView;

    private Boolean updated = false;
    private CartSupplier cart;
    /**
     * All services of all couriers in reply order. The same index is used in expeditionTypeNames
     * and in the list rows.
     */
    private ArrayList<Expedition> expeditions;

    private String[] expeditionTypeNames;

    /**
     * -1 until a row is tapped.
     */
    private int selectedPosition = -1;

    /**
     * Kept so onDestroyView can cancel a request still in flight.
     */
    private StringRequest strReq;

    public CartExpeditionTypeFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The title view is found in the activity, because the toolbar is part of its layout rather
     * than this fragment's view.
     */
    public static class ViewHolder {
        public final ListView listView;
        public final TextView toolbarText;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_cart_exp_type, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Called after viewHolder is set, since init writes the toolbar title through it.
        init();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    private void init() {
        if(getActivity() instanceof ctact) {
            // The cart is null when the host is not a ctact.
            cart = ((ctact) getActivity()).getCart();
        }

        viewHolder.toolbarText.setText(getString(R.string.cart_select_expedition_type));

        viewExpeditionType();
    }

    private void viewExpeditionType() {
        // When offline only a toast is shown and no request is made.
        if(Utility.isOnline(getActivity())) {
            // Must be created before the request is queued, because getParams reads the token and
            // language from it.
            prefManager = new PrefManager(getActivity());
            viewExpeditionTypeOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewExpeditionTypeOnline() {

        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_EXPEDITION_TYPE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply without a boolean error field throws and is reported as a reply
                    // error by the catch.
                    if(!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        if(!jsonObject.isNull(TAG_EXPEDITION_TYPE)) {
                            JSONArray expTypeArray = jsonObject.getJSONArray(TAG_EXPEDITION_TYPE);
                            expeditions = new ArrayList<>();

                            int count = expTypeArray.length();
                            for(int i=0; i<count; i++) {
                                // The courier code is upper-cased for the label prefix. For
                                // example "abc" with service "REG" gives the service_name "ABC
                                // REG".
                                String code = expTypeArray.getJSONObject(i).getString(TAG_CODE).toUpperCase();
                                // Every courier entry must have a costs array, or parsing stops
                                // with a JSONException and only an error message is shown.
                                JSONArray costArray = expTypeArray.getJSONObject(i).getJSONArray(TAG_COSTS);
                                int countCost = costArray.length();
                                for(int j=0; j<countCost; j++) {
                                    Expedition ex = new Expedition();
                                    // The bare service name is kept apart from the label, because
                                    // it is what a tap stores in cart.expedition_type.
                                    ex.service = costArray.getJSONObject(j).getString(TAG_SERVICE);
                                    ex.service_name = code + " " + costArray.getJSONObject(j).getString(TAG_SERVICE);
                                    // Only the first entry of each service's cost array is used.
                                    // An empty array throws, and the reply is abandoned with an
                                    // error message.
                                    JSONObject costJSON = costArray.getJSONObject(j).getJSONArray(TAG_COST).getJSONObject(0);
                                    // The cost value must be an integer and etd is kept as text;
                                    // either field missing drops the whole reply.
                                    ex.cost = costJSON.getInt(TAG_VALUE);
                                    ex.etd = costJSON.getString(TAG_ETD);
                                    expeditions.add(ex);
                                }
                            }

                            // count is reused for the flattened list of all services from all
                            // couriers. The names below share their index with expeditions, so list
                            // positions match.
                            count = expeditions.size();
                            expeditionTypeNames = new String[count];
                            for (int j = 0; j < count; j++) {
                                // The label text comes from Expedition.getTypeName and uses the
                                // cart's currency.
                                expeditionTypeNames[j] = expeditions.get(j).getTypeName(getContext(), cart.currency);
                            }

                            // Rows follow expeditionTypeNames, so the tapped position indexes
                            // expeditions directly.
                            ArrayAdapter<String> expAdapter = new ArrayAdapter<>(getActivity(), R.layout.li_ca_ex, expeditionTypeNames);
                            viewHolder.listView.setAdapter(expAdapter);

                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    selectedPosition = position;
                                    // The stored Expedition already carries cost and etd from the
                                    // reply, so no further request is needed after the tap.
                                    cart.expType  = expeditions.get(selectedPosition);
                                    cart.expedition_type = expeditions.get(selectedPosition).service;

                                    // Going back returns to the cart with the new choice in place.
                                    getActivity().onBackPressed();

                                }
                            });

                        } else {
                            // With no expedition_type node the host activity is closed with
                            // RESULT_OK instead of showing an empty list.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // An error reply must include a message field, or the reply counts as
                        // unreadable.
                        String errorMessage = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike a server error, which shows the server's text, any parse failure
                    // shows one fixed message.
                    Toast.makeText(getContext(), R.string.reply_error, Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user sees no message and the list stays
                // empty.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The courier code chosen earlier and the cart's shipping data are read when
                // Volley sends the request, not when it is built.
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

    @Override
    public void onDestroyView() {
        // Cancelling stops a late reply from touching the views or the activity after the view is
        // gone; a reply that comes while the screen is only stopped still fills the list.
        if(strReq != null) {
            strReq.cancel();
        }

        super.onDestroyView();
    }
}
