/*
 * Loads the driver's order history from the server and shows it in a list. onCreateView inflates
 * the layout, binds a DriverInfoHistoryAdapter to the orders list and calls viewOrders. That
 * method posts the token, language and app uid, and a successful reply refills the list and
 * notifies the adapter. The request is kept in strReq so that onDestroyView can cancel it.
 */
package com.quavelio.ppwn.frg.driver;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.driver.DriverInfoHistoryAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's finished and cancelled orders. A row opens the order in driver mode.
 */
public class DriverInfoHistoryFragment extends Fragment {
    private static final String TAG = "DriverInfoHistoryFragment";
    private static final String TAG_ORDERS = "orders";
    private static final String TAG_VIEW_DRIVER_ORDER_HISTORY = "view_driver_order_history";

    /**
     * This list is final and is handed to the adapter once. Replies change its contents in place
     * instead of replacing it.
     */
    private final ArrayList<Order> orders = new ArrayList<>();
    private DriverInfoHistoryAdapter adapter;
    private PrefManager prefManager;
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.driver_fragment_orders, container, false);
        prefManager = new PrefManager(getActivity());
        adapter = new DriverInfoHistoryAdapter(getContext(), R.layout.driver_list_order_history, orders, this);
        ((ListView) rootView.findViewById(R.id.driver_list)).setAdapter(adapter);
        viewOrders();
        return rootView;
    }

    private void viewOrders() {
        // When offline, no request is sent and strReq stays as it was, so the list keeps its old
        // rows (none on the first load).
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_ORDER_HISTORY, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_ORDER_HISTORY, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // If the error flag is true, the server's message is shown and the list is
                    // left unchanged. A missing flag throws, and the catch below handles it.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(getContext(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Clearing first makes a reload replace the rows instead of adding to them: 3
                    // old orders and a reply of 2 give 2 rows, not 5.
                    orders.clear();
                    orders.addAll(Order.fromJson(jObj.getJSONArray(TAG_ORDERS)));
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no toast, and the list stays unchanged.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_ORDER_HISTORY, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DRIVER_ORDER_HISTORY);
    }

    @Override
    public void onDestroyView() {
        // strReq is null if the only call to viewOrders returned early because the device was
        // offline.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }
}
