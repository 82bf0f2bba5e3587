/*
 * Shown after an order is placed. onCreate checks the connection and the login, then fetches the
 * order whose unique id came in Utility.EXTRA_SELECTED_ORDER_ID. A good reply is parsed into order
 * before the fragment is chosen: checkout when the status is STATUS_WAITING_PAYMENT, checknew for
 * any other status. The fragments can then read it through getOrder. When offline or logged out,
 * the screen only shows a toast; a server error shows its message and a network failure is only
 * logged. In each of those cases the container stays empty.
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
import com.quavelio.ppwn.frg.cart.checknew;
import com.quavelio.ppwn.frg.cart.checkout;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * After an order is placed: loads the order of Utility.EXTRA_SELECTED_ORDER_ID and shows the
 * payment instructions (checkout) when it awaits payment, else the new-order notice (checknew).
 */
public class chcact extends AppCompatActivity {
    private static final String TAG = chcact.class.getSimpleName();
    private static final String TAG_VIEW_ORDER = "view_order";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";

    /**
     * Null until the order loads; whichever fragment is shown is added only after it is set.
     */
    private Order order;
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
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            // When the extra is missing, null is passed and getParams sends it as text.
            viewOrderOnline(getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        }
    }

    private void viewOrderOnline(final String uniqueId) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        // Assigned before the transaction, so the fragment sees the order through
                        // getOrder.
                        order = new Order(jObj.getJSONObject(TAG_ORDER));
                        // Status STATUS_WAITING_PAYMENT gets the payment instructions; every other
                        // status gets the new-order notice.
                        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                                order.order_status == Order.STATUS_WAITING_PAYMENT ? new checkout() : new checknew()).commitAllowingStateLoss();
                    } else {
                        Toast.makeText(chcact.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply leaves order null and adds no fragment.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is only logged: no toast, no fragment.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // String.valueOf turns a missing id into the text "null", so the form never holds
                // a null value.
                params.put(TAG_UNIQUE_ID, String.valueOf(uniqueId));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ORDER);
    }

    public Order getOrder() {
        return order;
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy, so a pending reply cannot commit a fragment
        // afterwards.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
}
