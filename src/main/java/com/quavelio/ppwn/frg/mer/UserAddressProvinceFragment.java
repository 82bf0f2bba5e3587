/*
 * Shows one level of the place hierarchy, chosen by level, as fetched from the server for the
 * parent already set in the host's Address. Tapping a place records it in that Address and goes
 * back. The host must be an AddressUpdActivity, and the Address it returns is changed in place, so
 * whoever holds that object sees the choice once this fragment is gone. Lower levels are reset
 * when a higher one changes, keeping province, city and district consistent. onDestroyView cancels
 * the pending request.
 */
package com.quavelio.ppwn.frg.mer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.quavelio.ppwn.act.usr.AddressUpdActivity;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Address;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Province picker of the address form: lists the server's places of its level under the address's
 * chosen parent and writes the tapped one into the address the host activity shares.
 * UserAddressCityFragment and UserAddressDistrictFragment are the city and district levels.
 */
public class UserAddressProvinceFragment extends Fragment {
    private static final String TAG = UserAddressProvinceFragment.class.getSimpleName();
    private static final String TAG_VIEW_PLACE = "view_place";
    private static final String TAG_PLACE = "place";
    private static final String TAG_TYPE = "type";
    private static final String TAG_PARENT = "parent";
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";
    /**
     * Indexed by level, so level must stay within 0 to 2.
     */
    private static final int[] TITLES = {R.string.my_user_address_form_province, R.string.my_user_address_form_city, R.string.my_user_address_form_district};

    /** 0 province, 1 city, 2 district. */
    protected int level = 0;
    /**
     * Owned by the host activity; this fragment only writes the chosen place's id and name into
     * it.
     */
    private Address address;
    private ListView listView;
    /**
     * Kept so onDestroyView can cancel the request if the view goes away before the reply.
     */
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_cart_exp, container, false);
        listView = rootView.findViewById(R.id.list);
        ((TextView) getActivity().findViewById(R.id.toolbar_title)).setText(TITLES[level]);
        address = ((AddressUpdActivity) getActivity()).getAddress();
        // Without an address there is no parent to query, so the list stays empty and no request
        // is sent.
        if (address == null) {
            return rootView;
        }
        if (Utility.isOnline(getActivity())) {
            // The parent is 0 for provinces, the chosen province id for cities and the chosen city
            // id for districts; for example, level 2 with address.city 37 asks for the places
            // under 37.
            viewPlaceOnline(level == 0 ? 0 : level == 1 ? address.province : address.city);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    private void viewPlaceOnline(final int parent) {
        final PrefManager prefManager = new PrefManager(getActivity());
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PLACE_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PLACE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // Kept for the click listener, which reads the tapped place's id and name
                        // from it.
                        final JSONArray places = jObj.getJSONArray(TAG_PLACE);
                        String[] names = new String[places.length()];
                        // Names are taken in array order, so a list position is also the index of
                        // its place in places.
                        for (int i = 0; i < names.length; i++) {
                            names[i] = places.getJSONObject(i).getString(TAG_NAME);
                        }
                        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.li_ca_ex, names));
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                choose(places.optJSONObject(position));
                            }
                        });
                    } else {
                        Toast.makeText(getContext(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PLACE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, String.valueOf(prefManager.getUserToken()));
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The level itself is sent as the place type the server should list.
                params.put(TAG_TYPE, String.valueOf(level));
                params.put(TAG_PARENT, String.valueOf(parent));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PLACE);
    }

    /**
     * A new province clears the city and district below it, a new city the district.
     */
    private void choose(JSONObject place) {
        // optInt and optString fall back to 0 and an empty string when a key is missing.
        int id = place.optInt(TAG_ID);
        String name = place.optString(TAG_NAME);
        if (level == 0) {
            // Picking the same province again keeps the chosen city and district; -1 with a null
            // name marks a level as not chosen.
            if (id != address.province) {
                address.city = -1;
                address.city_name = null;
                address.district = -1;
                address.district_name = null;
            }
            address.province = id;
            address.province_name = name;
        } else if (level == 1) {
            if (id != address.city) {
                address.district = -1;
                address.district_name = null;
            }
            address.city = id;
            address.city_name = name;
        } else {
            address.district = id;
            address.district_name = name;
        }
        // Going back returns to the form, which reads the updated address.
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroyView() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }
}
