/*
 * Loads the partner's components from the server each time its view is built and lets the user
 * pick one for an item being edited in MyListFormFragment. onCreateView starts the POST request,
 * and when the reply arrives loadComponent fills the list. A tap writes the chosen component into
 * the shared item, calls the fragment's loadListSubmenu and closes the dialog. Until a reply fills
 * the adapter the list has no rows, so there is nothing to tap. Offline and logged-out cases show
 * a toast; server and parse errors are only logged and leave the list empty.
 */
package com.quavelio.ppwn.wdg.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.mylist.SelectComponentAdapter;
import com.quavelio.ppwn.frg.mylist.MyListFormFragment;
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

public class SelectComponentDialog extends DialogFragment {

    private static final String TAG = "SelectComponentDialog";

    private static final String TAG_LOAD_LIST_COMPONENT = "load_list_component";
    private static final String TAG_COMPONENT = "component";

    private Item item;
    /**
     * Null until a successful reply with a component array; list positions map one to one onto
     * this list because the adapter is built from it.
     */
    private ArrayList<Component> components;
    private ListView componentList;

    private MyListFormFragment fragment;
    private StringRequest strReq;
    private PrefManager prefManager;

    /**
     * Must run before the dialog is shown: prefManager is read without a null check when the
     * request is built and sent, and fragment is used when a row is tapped.
     */
    public void init(StringRequest strReq, PrefManager prefManager, Item item, MyListFormFragment fragment) {
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the system recreates (rotation, process restore) was never given these values.
        if (item == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.dialog_select_component, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Find UI components
        componentList = v.findViewById(R.id.component_list);

        // Started before the click listener is attached; this order is harmless because rows only
        // appear once the reply has filled the adapter.
        loadListComponent();

        componentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The item object is the caller's own, so these writes reach the form directly;
                // change_menu becomes true on every pick, even when the same component is chosen
                // again.
                item.component_view_uid = components.get(position).view_uid;
                item.component_name = components.get(position).name;
                item.change_menu = true;

                // The item fields are written before this call, so loadListSubmenu sees the newly
                // picked component.
                fragment.loadListSubmenu();

                dismiss();
            }
        });

        return v;
    }

    private void loadListComponent() {
        // Uses the hosting activity here, not a context passed in from outside.
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                loadListComponentOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadListComponentOnline() {
        // Post request to server
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_PARTNER_VIEW_COMPONENT_PRODUCT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A dialog closed (or recreated) before the reply drops it.
                        if (!isAdded()) return;
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            // Check for error node in json
                            boolean error = jsonObj.getBoolean(Utility.TAG_ERROR);

                            if (!error) {
                                // A null or absent component field counts as success with nothing
                                // to show, and the list stays empty with no message.
                                if (!jsonObj.isNull(TAG_COMPONENT)) {
                                    components = Component.fromJsonPartnerProductView(jsonObj.getJSONArray(TAG_COMPONENT));

                                    loadComponent();
                                }
                            } else {
                                // Get the error message
                                String errorMsg = jsonObj.getString(Utility.TAG_ERROR_MESSAGE);
                                // Server-reported errors are only logged; the user just sees an
                                // empty list.
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, Utility.TAG_LOG_ERROR, errorMsg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, Utility.TAG_LOG_ERROR, error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Only the token, language and app id are posted; nothing identifying the item is
                // sent.
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_COMPONENT);
    }

    private void loadComponent() {
        // Sets a fresh adapter over the whole list, replacing any earlier one; a null list leaves
        // the list view as it was.
        if (components != null) {
            componentList.setAdapter(new SelectComponentAdapter(getActivity(), R.layout.list_select_component, components));
        }
    }
}
