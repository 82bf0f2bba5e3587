/*
 * Edits one product variant. The launch intent prefills the name, price and quantity fields, and
 * save validates them and POSTs them together with the product and variant ids from the intent.
 * The quantity field is hidden unless the use-quantity extra is 1, but it is still validated and
 * sent with its prefilled value. When the reply has no error, the activity returns RESULT_OK and
 * closes; in every other outcome it stays open.
 */
package com.quavelio.ppwn.act.mylistproductvariant;

import android.content.Intent;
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
 * The form of one variant of a product: its name, price and, when the app counts stock, its
 * quantity. RESULT_OK once saved.
 */
public class MyListProductVariantUpdateActivity extends AppCompatActivity {
    private static final String TAG = MyListProductVariantUpdateActivity.class.getSimpleName();
    /**
     * Used both in the log lines and as the Volley queue tag of the save request.
     */
    private static final String TAG_UPDATE_VARIANT = "update_my_list_product_variant";

    private PrefManager prefManager;
    private EditText nameText;
    private EditText priceText;
    private EditText quantityText;
    private Button saveButton;
    /**
     * Kept so that onDestroy can cancel a save that is still in flight.
     */
    private StringRequest strReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_variant_form);
        prefManager = new PrefManager(this);
        Intent intent = getIntent();
        nameText = findViewById(R.id.account_variant_name);
        priceText = findViewById(R.id.account_variant_price);
        quantityText = findViewById(R.id.account_variant_quantity);
        saveButton = findViewById(R.id.account_variant_save);
        nameText.setText(intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME));
        // A missing price or quantity extra shows 0 rather than an empty field.
        priceText.setText(String.valueOf(intent.getLongExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE, 0)));
        quantityText.setText(String.valueOf(intent.getIntExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY, 0)));
        // The field is hidden, not removed: save still checks it and posts its prefilled value.
        if (intent.getIntExtra(Utility.EXTRA_SELECTED_APP_USE_QUANTITY, 0) != 1) quantityText.setVisibility(View.GONE);
        Utility.changeBackgroundColor(this, saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // The trimmed values are captured here, and getParams sends these strings, not later edits
        // of the fields.
        final String name = nameText.getText().toString().trim();
        final String price = priceText.getText().toString().trim();
        final String quantity = quantityText.getText().toString().trim();
        // The field's hint names the empty field in the toast.
        if (name.isEmpty()) {
            Toast.makeText(this, getString(R.string.form_error_empty, nameText.getHint()), Toast.LENGTH_SHORT).show();
            return;
        }
        for (EditText number : new EditText[]{priceText, quantityText}) {
            // Each number must be 1 to 12 plain digits, with no sign or separator: "1500" passes,
            // while "-5", "1.5" and "" fail. The price is checked before the quantity, and the
            // first failure stops the save.
            if (!number.getText().toString().trim().matches("[0-9]{1,12}")) {
                Toast.makeText(this, getString(R.string.account_mylist_number_error, number.getHint()), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Checked after validation, so invalid input is reported even when offline.
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before queueing; both listeners enable it again, so a double tap cannot post
        // twice.
        saveButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_MY_LIST_PRODUCT_VARIANT_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_VARIANT, Utility.TAG_LOG_RESPONSE, response));
                // Enabled again before parsing, so a malformed reply does not leave the button
                // disabled.
                saveButton.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(MyListProductVariantUpdateActivity.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    } else {
                        // RESULT_OK is set only when the server reports no error.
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_VARIANT, Utility.TAG_LOG_ERROR, error.getMessage()));
                saveButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The product id and the variant id are read from the intent when Volley builds
                // the body.
                params.put("view_uid", getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_ID));
                params.put("variant_view_uid", getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID));
                params.put("name", name);
                params.put("price", price);
                params.put("quantity", quantity);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_VARIANT);
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy drops any pending reply, so its listener never runs
        // against the finished screen.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onDestroy();
    }
}
