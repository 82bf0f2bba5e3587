/*
 * Edits one discount code. onCreate wires the save button and, when an id came in the intent,
 * sends a GET that fills the code field; save checks the field and posts it, to the list URL for a
 * new discount or to the view URL for an existing one. Both paths go through send, which keeps the
 * request in strReq and disables the button until an answer arrives. Whether code is null is what
 * tells send's listener a load from a save.
 */
package com.quavelio.ppwn.act.discount;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
 * The discount form: a new code, or (given Utility.EXTRA_SELECTED_DISCOUNT_ID) the code of that
 * discount, loaded and saved on the REST-style API with the bearer token. RESULT_OK once saved.
 */
public class DiscountCreateActivity extends AppCompatActivity {
    private static final String TAG = "DiscountForm";
    private static final String TAG_SAVE_DISCOUNT = "save_discount";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CODE = "code";

    /**
     * Null for a new discount; when set, it picks the view URL for loading and saving and is sent
     * as unique_id with the save.
     */
    private String uniqueId;
    private PrefManager prefManager;
    private EditText codeText;
    private Button saveButton;
    /**
     * Holds only the latest request; each send replaces it, and onDestroy cancels whichever one it
     * holds.
     */
    private StringRequest strReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_discount_form);
        prefManager = new PrefManager(this);
        uniqueId = getIntent().getStringExtra(Utility.EXTRA_SELECTED_DISCOUNT_ID);
        codeText = findViewById(R.id.account_discount_code);
        saveButton = findViewById(R.id.account_discount_save);
        Utility.changeBackgroundColor(this, saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // The id travels in the query string, encoded with Uri.encode so characters such as & or =
        // cannot break the parameters.
        if (uniqueId != null) {
            send(Request.Method.GET, Utility.URL_APP_PARTNER_DISCOUNT_VIEW + "?" + TAG_UNIQUE_ID + "=" + Uri.encode(uniqueId), null);
        }
    }

    private void save() {
        // Trimmed, so a code of only spaces counts as empty and is never sent; e.g. "  SPRING " is
        // saved as "SPRING".
        String code = codeText.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, getString(R.string.form_error_empty, getString(R.string.account_discount_code)), Toast.LENGTH_SHORT).show();
        } else if (uniqueId == null) {
            send(Request.Method.POST, Utility.URL_APP_PARTNER_DISCOUNT, code);
        } else {
            send(Request.Method.POST, Utility.URL_APP_PARTNER_DISCOUNT_VIEW, code);
        }
    }

    /**
     * Loads the discount (code null) or saves the code.
     */
    private void send(int method, String url, final String code) {
        // Offline, it returns before disabling the button, so the user can simply try again.
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until a listener runs, so a second save cannot be sent meanwhile; a load
        // disables it too, so nothing is saved before the code is filled in.
        saveButton.setEnabled(false);
        strReq = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_DISCOUNT, Utility.TAG_LOG_RESPONSE, response));
                // Re-enabled before parsing, so a reply that is not valid JSON, which is only
                // printed, still leaves the form usable.
                saveButton.setEnabled(true);
                try {
                    JSONObject obj = new JSONObject(response);
                    // A false success flag shows the server's message for loads and saves alike; a
                    // missing flag throws JSONException.
                    if (!obj.getBoolean(Utility.TAG_SUCCESS)) {
                        Toast.makeText(DiscountCreateActivity.this, obj.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                    } else if (code == null) {
                        codeText.setText(obj.getJSONObject(Utility.TAG_DATA).getString(TAG_CODE));
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_DISCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
                // Network and HTTP errors only log and restore the button; no message is shown.
                saveButton.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Every request carries the bearer token and language stored in PrefManager, read
                // when Volley asks for the headers.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_CODE, code);
                // unique_id is added only when editing, so a new discount posts its code alone.
                if (uniqueId != null) params.put(TAG_UNIQUE_ID, uniqueId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_DISCOUNT);
    }

    @Override
    protected void onDestroy() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
}
