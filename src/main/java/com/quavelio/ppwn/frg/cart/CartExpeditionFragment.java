/*
 * Fetches the available shipping options from the server with a Volley POST, shows their names in
 * a list, and writes the user's choice into the cart owned by the hosting ctact activity. A tap,
 * or an automatic pick when exactly one option comes back, first clears the cart's expedition
 * fields. It then either stores an Expedition and goes back, or, for courier options, opens
 * ItmVActivity for a result. onActivityResult then fills in the Expedition that was stored just
 * before that activity started, adding the returned courier locations, services and price. The
 * pending request is cancelled in onDestroyView.
 */
package com.quavelio.ppwn.frg.cart;

import android.app.Activity;
import android.content.Intent;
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
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Courrier;
import com.quavelio.ppwn.model.CartSupplier;
import com.quavelio.ppwn.model.Expedition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartExpeditionFragment extends Fragment{

    private static final String TAG = CartExpeditionFragment.class.getSimpleName();

    // json node
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VIEW_EXPEDITION = "view_expedition";
    private static final String TAG_EXPEDITION = "expedition";
    private static final String TAG_EXPEDITION_NAME = "expedition_name";
    private static final String TAG_COST = "cost";
    private static final String TAG_VERSION = "version";
    private static final String TAG_PRICE = "price";
    private static final String TAG_SERVICES = "services";
    /**
     * The origin, destination, customer, services and price keys are not read from the server
     * reply; onActivityResult uses them as Intent extra names on the courier picker's result.
     */
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";

    /**
     * Display names for the list. Index i here and index i in expeditionsList come from the same
     * JSON entry, because both are filled in one loop.
     */
    private String[] expeditions;
    private ArrayList<Expedition> expeditionsList;

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private View rootView;

    private Boolean updated = false;
    /**
     * The cart held by the host activity, so anything written here is still there after this
     * fragment is popped. It stays null when the host is not a ctact.
     */
    private CartSupplier cart;

    /**
     * -1 until an option is tapped or picked automatically.
     */
    private int selectedPosition = -1;

    /**
     * Kept in a field so onDestroyView can cancel the request still in flight.
     */
    private StringRequest strReq;

    public CartExpeditionFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The toolbar title belongs to the activity's layout, so it is looked up there, while the list
     * comes from this fragment's own view.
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

        rootView = inflater.inflate(R.layout.frag_cart_exp, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Runs after viewHolder is set, because init writes the toolbar title through it.
        init();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the picker is cancelled, nothing is copied, so cart.expType keeps the courier
        // Expedition stored on the tap but without the returned courier data.
        if(requestCode == Utility.REQUEST_CART_GET_COURRIER) {
            if(resultCode == Activity.RESULT_OK) {
                Courrier courrier = new Courrier();
                courrier.originLat = data.getStringExtra(TAG_ORIGIN_LAT);
                courrier.originLng = data.getStringExtra(TAG_ORIGIN_LNG);
                courrier.originAddress = data.getStringExtra(TAG_ORIGIN_ADDRESS);
                courrier.destinationLat = data.getStringExtra(TAG_DESTINATION_LAT);
                courrier.destinationLng = data.getStringExtra(TAG_DESTINATION_LNG);
                courrier.destinationAddress = data.getStringExtra(TAG_DESTINATION_ADDRESS);
                courrier.customerLat = data.getStringExtra(TAG_CUSTOMER_LAT);
                courrier.customerLng = data.getStringExtra(TAG_CUSTOMER_LNG);
                courrier.services = data.getStringExtra(TAG_SERVICES);

                // A missing price extra gives 0. The cast below keeps only the low 32 bits, so for
                // example 3000000000 becomes -1294967296.
                long price = data.getLongExtra(TAG_PRICE, 0);

                // Writes into the same Expedition object that was put in cart.expType before
                // startActivityForResult, replacing the cost that came from the server list.
                cart.expType.cost = (int) price;
                cart.expType.courrier = courrier;

                // Pops this screen so the cart shows the completed choice.
                getActivity().onBackPressed();
            }
        }
    }

    private void init() {
        if(getActivity() instanceof ctact) {
            cart = ((ctact) getActivity()).getCart();
        }

        viewHolder.toolbarText.setText(getString(R.string.cart_select_expedition));
        viewExpedition();
    }

    private void viewExpedition() {
        // When offline only a toast is shown; the list stays empty and the request is not retried.
        if(Utility.isOnline(getActivity())) {
            // getParams reads prefManager when Volley sends the request, so it must exist before
            // the request is queued.
            prefManager = new PrefManager(getActivity());
            viewExpeditionOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewExpeditionOnline() {

        strReq = new StringRequest(Request.Method.POST, Utility.URL_VIEW_EXPEDITION_COURRIER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply with no boolean error field throws here and ends up in the catch
                    // below.
                    if(!jsonObject.getBoolean(Utility.TAG_ERROR)) {
                        // isNull is also true when the key is missing, so a missing list and a
                        // null list both go to the finish branch.
                        if(!jsonObject.isNull(TAG_EXPEDITION)) {
                            JSONArray expArray = jsonObject.getJSONArray(TAG_EXPEDITION);
                            int count = expArray.length();
                            expeditions = new String[count];
                            expeditionsList = new ArrayList<>();
                            for(int i=0; i<count; i++) {
                                expeditions[i] = expArray.getJSONObject(i).getString(TAG_EXPEDITION_NAME);
                                Expedition ex = new Expedition();
                                ex.service_name = expArray.getJSONObject(i).getString(TAG_EXPEDITION_NAME);
                                ex.type = expArray.getJSONObject(i).getInt(TAG_TYPE);
                                // Absent or null view_uid stays null and is passed on to the
                                // picker as is.
                                ex.view_uid = !expArray.getJSONObject(i).isNull(TAG_VIEW_UID) ? expArray.getJSONObject(i).getString(TAG_VIEW_UID) : null;
                                // Absent or null cost becomes 0. A value that is not a number
                                // throws and drops the whole reply.
                                ex.cost = !expArray.getJSONObject(i).isNull(TAG_COST) ? expArray.getJSONObject(i).getInt(TAG_COST) : 0;
                                expeditionsList.add(ex);
                            }

                            // The list shows the names array, so a tapped position indexes both
                            // expeditions and expeditionsList.
                            ArrayAdapter<String> expAdapter = new ArrayAdapter<>(getActivity(), R.layout.li_ca_ex, expeditions);
                            viewHolder.listView.setAdapter(expAdapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The old expedition fields are cleared before the new choice
                                    // is written, so nothing from an earlier pick is left behind.
                                    selectedPosition = position;
                                    cart.expedition  = expeditions[selectedPosition];
                                    cart.expType = null;
                                    cart.expedition_type = null;

                                    Expedition ex = expeditionsList.get(selectedPosition);
                                    // type 1 lets the user pick a courier item, type 2 is used as is
                                    if(ex.type == Expedition.TYPE_COURRIER) {
                                        cart.expType = ex;
                                        // For courier options the display name also serves as the
                                        // service and as cart.expedition_type.
                                        cart.expType.service = expeditions[selectedPosition];
                                        cart.expedition_type = expeditions[selectedPosition];

                                        Intent intent = new Intent(getContext(), ItmVActivity.class);
                                        // The picker gets the option's view id and the courier
                                        // flag, plus the cart's parent view id only when it has
                                        // one.
                                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, ex.view_uid);
                                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 1);
                                        if(cart.parent_view_uid != null) {
                                            intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, cart.parent_view_uid);
                                        }

                                        // Started from the fragment, so the result comes back to
                                        // this fragment's onActivityResult with the same request
                                        // code.
                                        startActivityForResult(intent, Utility.REQUEST_CART_GET_COURRIER);

                                    } else if (ex.type == Expedition.TYPE_COD) {
                                        cart.expType = ex;

                                        // The option object itself is stored, with its server
                                        // cost, and no picker is opened.
                                        getActivity().onBackPressed();

                                    } else {
                                        // Any other type gets an empty Expedition, so expType is never
                                        // left null after a tap.
                                        cart.expType = new Expedition();
                                        getActivity().onBackPressed();
                                    }

                                }
                            });

                            // With a single option the tap is skipped. Only a courier option acts
                            // at once. For any other type, cart.expedition is set but cart.expType
                            // stays null until the user taps the row.
                            if(count == 1) {
                                selectedPosition = 0;
                                cart.expedition  = expeditions[selectedPosition];
                                cart.expType = null;
                                cart.expedition_type = null;

                                Expedition ex = expeditionsList.get(selectedPosition);
                                if(ex.type == Expedition.TYPE_COURRIER) {
                                    cart.expType = ex;
                                    cart.expType.service = expeditions[selectedPosition];
                                    cart.expedition_type = expeditions[selectedPosition];

                                    Intent intent = new Intent(getContext(), ItmVActivity.class);
                                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, ex.view_uid);
                                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 1);
                                    if(cart.parent_view_uid != null) {
                                        intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID, cart.parent_view_uid);
                                    }

                                    startActivityForResult(intent, Utility.REQUEST_CART_GET_COURRIER);
                                }
                            }

                        } else {
                            // With no expedition list, the host activity is closed with RESULT_OK
                            // instead of showing an empty list.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // An error reply without a message field throws and ends up in the catch.
                        String errorMessage = jsonObject.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Unreadable replies are only printed; the user sees no message and the list
                    // stays as it was.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; no toast is shown and the list stays empty.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();
                // The token and language come from stored preferences at the time the request is
                // sent; the version is fixed at "1".
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, getString(R.string.app_view_uid));
                params.put(TAG_VERSION, "1");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops Volley from delivering the reply after the view is gone; a reply that
        // comes while the screen is only stopped still fills the list.
        if(strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }
}
