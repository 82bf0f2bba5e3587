/*
 * Cart overview. onCreate shows CartHeaderFragment at once, with the empty list, when the device
 * is offline or the user is logged out; otherwise it posts the token, language and app uid. A good
 * reply replaces carts with the groups parsed by CartSupplier.fromJsonCartHeader. Every outcome of
 * the request then calls showCarts. The fragment reads the list through getCarts, so carts must be
 * assigned before showCarts runs, as the response listener does.
 */
package com.quavelio.ppwn.act.crt;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.cart.CartHeaderFragment;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.CartSupplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart overview: loads the user's cart lines grouped by seller and shows them in
 * CartHeaderFragment, which reads them through getCarts().
 */
public class chact extends AppCompatActivity {
    private static final String TAG = chact.class.getSimpleName();
    private static final String TAG_CART_HEADER = "cart_header";
    private static final String TAG_CART = "cart";

    /**
     * Starts empty, so the fragment gets an empty list when offline, logged out or when the load
     * fails; a good reply replaces the whole list.
     */
    private ArrayList<CartSupplier> carts = new ArrayList<>();
    private PrefManager prefManager;
    private StringRequest strReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_host);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prefManager = new PrefManager(this);
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            showCarts();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            showCarts();
        } else {
            viewCartHeaderOnline();
        }
    }

    private void viewCartHeaderOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_CART_HEADER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CART_HEADER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        carts = CartSupplier.fromJsonCartHeader(jObj.getJSONArray(TAG_CART));
                    } else {
                        Toast.makeText(chact.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after success, a server error and a parse failure alike, so the fragment
                // appears whatever the reply held.
                showCarts();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CART_HEADER, Utility.TAG_LOG_ERROR, error.getMessage()));
                // On a network failure only the log records it; the fragment still appears, with
                // the empty list.
                showCarts();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The app uid comes from the resources, not from any intent extra.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CART_HEADER);
    }

    private void showCarts() {
        // A reply that arrives after finish() has been called adds no fragment. Allowing state
        // loss lets a reply that lands after the state was saved still commit.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new CartHeaderFragment()).commitAllowingStateLoss();
        }
    }

    public ArrayList<CartSupplier> getCarts() {
        return carts;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending load from calling showCarts on a destroyed activity.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
}
