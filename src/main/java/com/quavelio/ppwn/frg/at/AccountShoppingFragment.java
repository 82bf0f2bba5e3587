/*
 * Loads the user's orders with a Volley POST to URL_ACCOUNT_ORDER_VIEW and shows them through
 * AccountShoppingAdapter, with a message when there are none. The first request is sent from
 * onCreateView, after the holder and PrefManager are set. Another is sent whenever an activity
 * started with REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING returns, which is the code the adapter's row
 * click uses. onDestroyView cancels the request in flight.
 */
package com.quavelio.ppwn.frg.at;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.cta.AccountShoppingAdapter;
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
 * Account tab listing the user's orders; a row opens the order (ordetact) and the list reloads on
 * return.
 */
public class AccountShoppingFragment extends Fragment {
    private static final String TAG = AccountShoppingFragment.class.getSimpleName();

    /**
     * The key of the JSON array in the response that holds the orders.
     */
    private static final String TAG_ORDER = "order";
    /**
     * Serves as both the Volley queue tag and the label in this request's log lines.
     */
    private static final String TAG_VIEW_ACCOUNT_ORDER = "view_account_order";

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private StringRequest strReq;

    public static AccountShoppingFragment newInstance() {
        return new AccountShoppingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_list, container, false);
        viewHolder = new ViewHolder(rootView);
        // The text is set once here; loadOrders only changes its visibility.
        viewHolder.emptyText.setText(R.string.account_no_order);
        prefManager = new PrefManager(getActivity());
        // The request is sent before the view is returned, but its response comes back later on
        // the main thread, after viewHolder has been set.
        viewOrder();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, triggers a reload, and data is not read.
        if (requestCode == Utility.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING) {
            viewOrder();
        }
    }

    private void viewOrder() {
        // When offline, only a toast is shown and the list keeps its current adapter and
        // empty-text state.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_ORDER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_ORDER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // Order.fromJson turns the order array into the list that loadOrders
                        // shows.
                        loadOrders(Order.fromJson(jObj.getJSONArray(TAG_ORDER)));
                    } else {
                        Toast.makeText(getActivity(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token and language are read from preferences when Volley builds the body.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        // The queue tag matches the log label, so this request can be found by
        // TAG_VIEW_ACCOUNT_ORDER.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_ORDER);
    }

    private void loadOrders(ArrayList<Order> orders) {
        // A new adapter is built on every load. Rows use list_account_balance, which must hold the
        // account_row ids that AccountShoppingAdapter.ViewHolder reads, and this fragment is
        // passed so row clicks report back here.
        viewHolder.list.setAdapter(new AccountShoppingAdapter(getActivity(), R.layout.list_account_balance, orders, this));
        // For example, an empty order array shows the message, while a single order hides it.
        viewHolder.emptyText.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here, not in onStop, lets a reply still reach the views while the fragment is
        // stopped but its view exists.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Holds the list and its empty-state text, found once in onCreateView.
     */
    public static class ViewHolder {
        public final ListView list;
        public final TextView emptyText;

        public ViewHolder(View view) {
            list = view.findViewById(R.id.account_list);
            emptyText = view.findViewById(R.id.account_list_empty);
        }
    }
}
