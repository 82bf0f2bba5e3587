/*
 * Base for screens that show one order. onCreate reads the order id from the intent, and every
 * request goes through sendOrder, which POSTs the token, the language and that id to a given URL.
 * A reply without error reaches the subclass's onOrderReply together with its tag, so a subclass
 * tells a view reply from its own actions by the tag. The subclass's constructor chooses the
 * broadcast, and while the screen is resumed, a broadcast naming the same order triggers
 * loadOrder. Subclasses must call super.onCreate before loadOrder, since prefManager and orderId
 * are set there.
 */
package com.quavelio.ppwn.act.ord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen of one order (Utility.EXTRA_SELECTED_ORDER_ID): loads it and sends what is done to it
 * (both POST the order's unique_id), and reloads it when the broadcast it listens to names it.
 */
public abstract class OrderViewActivity extends AppCompatActivity {
    private static final String TAG = OrderViewActivity.class.getSimpleName();
    protected static final String TAG_VIEW_ORDER = "view_order";
    protected static final String TAG_ORDER = "order";
    private static final String TAG_UNIQUE_ID = "unique_id";

    /**
     * Null when the intent lacked the extra; the receiver then ignores every broadcast.
     */
    protected String orderId;
    protected PrefManager prefManager;
    /**
     * Only the latest request is kept, so onDestroy cancels just that one.
     */
    private StringRequest strReq;
    /**
     * Fixed per subclass; null means no receiver is ever registered.
     */
    private final String broadcastFilter;

    private final BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about other orders are ignored.
            if (orderId != null && orderId.equals(intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID))) {
                loadOrder();
            }
        }
    };

    /**
     * @param broadcastFilter the push broadcast that reloads the order, or null
     */
    protected OrderViewActivity(String broadcastFilter) {
        this.broadcastFilter = broadcastFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        orderId = getIntent().getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same null check guards both the register and the unregister, which keeps them
        // paired.
        if (broadcastFilter != null) {
            registerReceiver(orderReceiver, new IntentFilter(broadcastFilter));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (broadcastFilter != null) {
            unregisterReceiver(orderReceiver);
        }
    }

    protected void loadOrder() {
        // The reply arrives at onOrderReply with TAG_VIEW_ORDER.
        sendOrder(Utility.URL_ORDER_VIEW, TAG_VIEW_ORDER);
    }

    /**
     * Posts the order to the url; a reply without error goes to onOrderReply with the tag.
     */
    protected void sendOrder(final String url, final String tag) {
        // Offline or logged out, nothing is queued and onOrderReply is not called.
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!prefManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // An error reply shows the server's message and skips onOrderReply. A
                    // JSONException thrown inside onOrderReply lands in the catch below, as a
                    // malformed reply does.
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        onOrderReply(tag, jObj);
                    } else {
                        Toast.makeText(OrderViewActivity.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_ERROR, error.getMessage()));
                // Every Volley failure shows the no-connection toast, whatever its cause.
                Toast.makeText(OrderViewActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // String.valueOf turns a missing id into the text "null" instead of failing.
                params.put(TAG_UNIQUE_ID, String.valueOf(orderId));
                return params;
            }
        };
        // Queued under the caller's tag, the same tag that is later handed to onOrderReply.
        AppController.getInstance().addToRequestQueue(strReq, tag);
    }

    /**
     * A reply without error to sendOrder(.., tag); TAG_VIEW_ORDER's holds the order under TAG_ORDER.
     */
    protected abstract void onOrderReply(String tag, JSONObject jObj) throws JSONException;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (strReq != null) {
            strReq.cancel();
        }
    }
}
