/*
 * Shows a list of discounts fetched from the server in a ListView, with a floating button that
 * opens a screen for creating a new discount. onCreateView inflates the layout and wires the
 * button through init. Only on the first view creation since the last onDestroy does it fire an
 * authenticated GET. That response is parsed into the discounts field and handed to a fresh
 * adapter. When the create or update screen returns RESULT_OK the list is fetched again, and
 * onDestroyView cancels the pending request.
 */
package com.quavelio.ppwn.frg.partner;

import android.app.Activity;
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

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.discount.DiscountCreateActivity;
import com.quavelio.ppwn.adpt.discount.DiscountAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Discount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoDiscountFragment extends Fragment {
    private static final String TAG = "PartnerInfoDiscountFragment";

    private static final String TAG_VIEW_PARTNER_INFO_DISCOUNT = "view_my_app_discount";
    private static final String TAG_APP = "app";
    private static final String TAG_APP_NAME = "name";
    private static final String TAG_APP_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";

    private View rootView;
    private PrefManager prefManager;
    /**
     * Holds the most recent request so onDestroyView can cancel it; each fetch replaces it.
     */
    private StringRequest strReq;
    /**
     * Replaced as a whole on every successful response and never edited in place.
     */
    private ArrayList<Discount> discounts;
    private ViewHolder viewHolder;
    /**
     * onCreateView can run again for the same fragment when only its view is rebuilt; this flag
     * limits the automatic fetch to the first run, or a run while no list has arrived, until
     * onDestroy resets it.
     */
    private Boolean isFirst = true;

    public PartnerInfoDiscountFragment() {
        // Opts into options-menu callbacks from the host activity.
        setHasOptionsMenu(true);
    }

    public static PartnerInfoDiscountFragment newInstance() {
        return new PartnerInfoDiscountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_info_discount, container, false);
        // The holder also looks up the toolbar title in the host activity, so the fragment must
        // already be attached here.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // init must run before the fetch because it creates prefManager, which getHeaders reads
        // when the request is sent.
        init();
        if(isFirst || discounts == null) {
            isFirst = false;
            viewAppDiscount();
        } else if (discounts != null) {
            // A rebuilt view shows the list already loaded.
            loadAppDiscount();
        }
        return rootView;
    }

    private void init(){
        prefManager = new PrefManager(getActivity());
        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DiscountCreateActivity.class);
                // Started from the fragment rather than the activity so the result comes back to
                // this fragment's onActivityResult.
                startActivityForResult(intent, Utility.REQUEST_MY_DISCOUNT_CREATE);
            }
        });
        Utility.changeBackgroundTintColor(getContext(), viewHolder.addFab);
        // When the icon preference is set, the default plus icon is swapped for the black variant
        // after the tint is applied.
        if(prefManager.getLayoutColorIcon()) viewHolder.addFab.setImageResource(R.drawable.plus_black);
    }

    private void viewAppDiscount(){
        if (Utility.isOnline(getActivity())) {
            viewAppDiscountOnline();
        } else {
            // Offline: only a toast is shown, and any list already on screen is left as it is.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDiscountOnline(){
        // A GET with no body; the user is identified only through the bearer token and language
        // headers built in getHeaders.
        strReq = new StringRequest(Request.Method.GET, Utility.URL_APP_PARTNER_DISCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    if(obj.getBoolean(Utility.TAG_SUCCESS)){
                        // Starts from an empty list so that a null or empty data field still
                        // reaches loadAppDiscount. For example, "data": [] gives an adapter with
                        // zero rows, which clears rows from an earlier load.
                        discounts = new ArrayList<>();
                        if(!obj.isNull(Utility.TAG_DATA)) {
                            if (obj.getJSONArray(Utility.TAG_DATA).length() > 0) {
                                discounts = Discount.fromJsonPartnerInfoDiscount(obj.getJSONArray(Utility.TAG_DATA));
                            }
                        }
                        loadAppDiscount();
                    }
                    else{
                        // A false success flag shows the server's message and keeps the current
                        // adapter untouched.
                        String errorMessage = obj.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON, or a missing success field, is only printed, so the user
                    // sees no change.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged; no toast is shown.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept","application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };

        // The tag groups this request in the shared queue under the same name used in the log
        // lines.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER_INFO_DISCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either request code refetches the whole list, but only on RESULT_OK; a cancelled screen
        // leaves the list unchanged.
        if(requestCode == Utility.REQUEST_MY_DISCOUNT_CREATE || requestCode == Utility.REQUEST_MY_DISCOUNT_UPDATE){
            if(resultCode == Activity.RESULT_OK){
                viewAppDiscount();
            }
        }
    }

    private void loadAppDiscount(){
        // A new adapter is built on every load rather than updating the old one; it also receives
        // this fragment.
        DiscountAdapter discountAdapter = new DiscountAdapter(getContext(), R.layout.list_partner_info_discount, discounts, this);
        viewHolder.discountList.setAdapter(discountAdapter);
    }

    @Override
    public void onDestroyView() {
        if (strReq != null) {
            // Cancelling stops Volley from delivering the response, so the callbacks never touch a
            // view that is gone; a stopped screen still gets it.
            strReq.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Lets the next onCreateView on this instance fetch again.
        isFirst = true;
    }

    /**
     * Caches the views; the toolbar title comes from the activity, not from the inflated layout.
     */
    public static class ViewHolder{
        public final TextView toolbarText;
        public final ListView discountList;
        public final FloatingActionButton addFab;

        public ViewHolder(View v, Activity activity){
            toolbarText = activity.findViewById(R.id.toolbar_title);
            addFab = v.findViewById(R.id.add_discount_fab);
            discountList = v.findViewById(R.id.discount_list);
        }
    }
}
