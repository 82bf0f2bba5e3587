/*
 * Runs a product search against the server and shows the results through an adapter that wraps one
 * items list. Each reply clears that list and refills it. The criteria come from the host
 * activity: SearchActivity supplies a keyword and a label, SearchLabelActivity only its labels,
 * and any other host sends only token and language. search runs once from onCreateView, after the
 * adapter and preference manager exist, and can be called again to refill the same list. Under
 * SearchLabelActivity, the reply's label set is also handed back to the host.
 */
package com.quavelio.ppwn.frg.main;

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
import com.quavelio.ppwn.act.main.SearchActivity;
import com.quavelio.ppwn.act.main.SearchLabelActivity;
import com.quavelio.ppwn.adpt.app.SearchProductAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;
import com.quavelio.ppwn.model.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The products matching the host's search: the text and label of SearchActivity, or the checked
 * labels of SearchLabelActivity (which also gets the labels the server knows).
 */
public class SearchProductFragment extends Fragment {
    private static final String TAG = SearchProductFragment.class.getSimpleName();
    /**
     * Used as the Volley queue tag and as the log prefix of every search.
     */
    private static final String TAG_SEARCH = "search_product";
    private static final String TAG_KEYWORD = "keyword";
    private static final String TAG_LABEL = "label";
    private static final String TAG_ITEMS = "items";
    private static final String TAG_LABELS = "labels";

    /**
     * Final because the adapter holds this instance; results must be changed in place, not
     * assigned a new list.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private SearchProductAdapter adapter;
    private PrefManager prefManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.lists_results, container, false);
        adapter = new SearchProductAdapter(getContext(), R.layout.lists_search_row, items);
        list.setAdapter(adapter);
        prefManager = new PrefManager(getContext());
        // Runs only after the adapter and preference manager are set, because search reads
        // prefManager and its reply updates the adapter.
        search();
        return list;
    }

    public void search() {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        final Map<String, String> params = new HashMap<>();
        // A missing token is left out of the request, so the search is still sent without a
        // signed-in user.
        if (prefManager.getUserToken() != null) params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        // Stays null for any host other than the two search activities, and is then not sent.
        String label = null;
        if (getActivity() instanceof SearchActivity) {
            // Only SearchActivity contributes a keyword; SearchLabelActivity searches by labels
            // alone.
            params.put(TAG_KEYWORD, ((SearchActivity) getActivity()).getSearchText());
            label = ((SearchActivity) getActivity()).getLabel();
        } else if (getActivity() instanceof SearchLabelActivity) {
            label = ((SearchLabelActivity) getActivity()).getLabels();
        }
        if (label != null) params.put(TAG_LABEL, label);
        StringRequest strReq = new StringRequest(Request.Method.POST, Utility.URL_SEARCH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SEARCH, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // On a server error, the toast is shown and the current results stay
                    // untouched.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(getContext(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Clearing first makes each reply replace the results instead of adding to
                    // them.
                    items.clear();
                    Item.fromJsonSearchProduct(items, jObj.getJSONArray(TAG_ITEMS));
                    // Needed because the list was changed in place behind the adapter.
                    adapter.notifyDataSetChanged();
                    if (getActivity() instanceof SearchLabelActivity) {
                        ((SearchLabelActivity) getActivity()).setLabels(Label.fromJson(jObj.getJSONArray(TAG_LABELS)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SEARCH, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The map was filled when search ran, so later changes in the host do not affect
                // this request.
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SEARCH);
    }
}
