/*
 * Loads the user's partner products from the server into one list, and on demand loads the
 * components into a second list that the add button shows and hides. One method, load, serves both
 * lists: the url picks the endpoint and, in the response, which list to fill, while the tag labels
 * the log lines and the queued request. onCreateView must create the PrefManager before the first
 * load, because each request reads the token and language from it when it is sent. The request
 * made last is kept so that onDestroyView can cancel it.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.partner.PartnerInfoProductAdapter;
import com.quavelio.ppwn.adpt.partner.SelectPartnerComponentAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Component;
import com.quavelio.ppwn.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Partner tab listing the partner's products; a row opens its update form. The add button lists
 * the components a product can be created in, and a component opens the create form. Both forms
 * reload the list on RESULT_OK.
 */
public class PartnerInfoProductFragment extends Fragment {
    private static final String TAG = PartnerInfoProductFragment.class.getSimpleName();

    /**
     * JSON array keys of the two responses: the products come under "product", the components
     * under "component".
     */
    private static final String TAG_PRODUCT = "product";
    private static final String TAG_COMPONENT = "component";
    /**
     * One request tag per list; each labels the log lines and the queued request.
     */
    private static final String TAG_VIEW_PARTNER_PRODUCT = "view_partner_product";
    private static final String TAG_VIEW_PARTNER_COMPONENT = "view_partner_component";

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Holds only the request made last; a later load replaces it, and onDestroyView cancels what
     * it holds.
     */
    private StringRequest strReq;

    public static PartnerInfoProductFragment newInstance() {
        return new PartnerInfoProductFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_partner_product, container, false);
        viewHolder = new ViewHolder(rootView);
        // Created here, before the load below, since each request's getParams reads the token and
        // language from it.
        prefManager = new PrefManager(getActivity());
        viewHolder.emptyText.setText(R.string.account_partner_no_product);
        Utility.changeBackgroundTintColor(getContext(), viewHolder.addFab);
        // When the stored colour-icon flag is set, the button gets the black plus icon instead of
        // the layout's own.
        if (prefManager.getLayoutColorIcon()) viewHolder.addFab.setImageResource(R.drawable.plus_black);
        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: an open component list is closed with no request, and a
                // closed one opens only once its components arrive (see load).
                if (viewHolder.componentLayout.getVisibility() == View.VISIBLE) {
                    viewHolder.componentLayout.setVisibility(View.GONE);
                } else {
                    load(Utility.URL_PARTNER_VIEW_COMPONENT_PRODUCT, TAG_VIEW_PARTNER_COMPONENT);
                }
            }
        });
        // The product list loads each time the view is created.
        load(Utility.URL_PARTNER_VIEW_PRODUCT, TAG_VIEW_PARTNER_PRODUCT);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A success from either form reloads the list; any other result, such as a cancel, leaves
        // the screen as it is.
        if ((requestCode == Utility.REQUEST_PARTNER_VIEW_PRODUCT_CREATE || requestCode == Utility.REQUEST_PARTNER_VIEW_PRODUCT_UPDATE)
                && resultCode == Activity.RESULT_OK) {
            // The component list is closed so that the reloaded product list is what shows.
            viewHolder.componentLayout.setVisibility(View.GONE);
            load(Utility.URL_PARTNER_VIEW_PRODUCT, TAG_VIEW_PARTNER_PRODUCT);
        }
    }

    /**
     * Loads the products or the components (by the url) and shows them.
     */
    private void load(final String url, final String tag) {
        // With no connection only a toast shows; no request is made and strReq keeps the earlier
        // one.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The server reports a failure with a true error flag and a message, which is
                    // shown as it stands.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(getActivity(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    } else if (url.equals(Utility.URL_PARTNER_VIEW_PRODUCT)) {
                        ArrayList<Item> items = Item.fromJsonPartnerProductView(new ArrayList<Item>(), jObj.getJSONArray(TAG_PRODUCT));
                        // A new adapter replaces the old one on each load, so the list shows
                        // exactly the last response.
                        viewHolder.productList.setAdapter(new PartnerInfoProductAdapter(getActivity(), R.layout.account_item_row, items, PartnerInfoProductFragment.this));
                        // The empty text shows only when the product array is empty.
                        viewHolder.emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ArrayList<Component> components = Component.fromJsonPartnerProductView(jObj.getJSONArray(TAG_COMPONENT));
                        viewHolder.componentList.setAdapter(new SelectPartnerComponentAdapter(getActivity(), R.layout.list_select_component, components, PartnerInfoProductFragment.this));
                        // The component list becomes visible only here, after a successful answer;
                        // a failed one leaves it closed.
                        viewHolder.componentLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A response that isn't the expected JSON only prints its stack trace; both
                    // lists keep what they showed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error is only logged; the user sees nothing.
                Log.e(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Every request posts the same three fields: the user's token, the language and
                // the app id from the string resource. Volley reads them when it sends the
                // request, not when the request is built.
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag);
    }

    @Override
    public void onDestroyView() {
        if (strReq != null) {
            // Cancelling keeps Volley from delivering this response to listeners whose views are
            // gone.
            strReq.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Holds the layout's views, found once when the view is made.
     */
    public static class ViewHolder {
        public final ListView productList;
        public final TextView emptyText;
        public final View componentLayout;
        public final ListView componentList;
        public final FloatingActionButton addFab;

        public ViewHolder(View view) {
            productList = view.findViewById(R.id.account_list);
            emptyText = view.findViewById(R.id.account_list_empty);
            componentLayout = view.findViewById(R.id.account_partner_component_layout);
            componentList = view.findViewById(R.id.account_partner_component_list);
            addFab = view.findViewById(R.id.account_partner_add_fab);
        }
    }
}
