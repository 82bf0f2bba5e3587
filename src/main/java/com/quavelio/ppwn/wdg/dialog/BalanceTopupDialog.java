/*
 * Shows the account's currency and formatted balance and sends a positive whole-number top-up
 * amount to the checkout top-up endpoint as a POST. A tap on submit runs topup, which checks
 * connectivity, then login, then the typed value, and shows a toast for the first check that
 * fails; only a value above zero reaches topupOnline. topupOnline disables the button until Volley
 * answers. On success it opens the order screen for the returned order id and closes the dialog.
 * The view holder built in onCreateView is the state the click handler and network callbacks later
 * share.
 */
package com.quavelio.ppwn.wdg.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.itm.ItmVActivity;
import com.quavelio.ppwn.act.ord.ordcpact;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that shows the account balance and posts a top-up amount; the setters must all be called
 * before it is shown, since topup uses context and prefManager without null checks, and
 * onCreateView closes a dialog that has no act.
 */
public class BalanceTopupDialog extends DialogFragment {
    /**
     * Looks up the balance label, amount field and submit button once, so the click handler and
     * network callbacks reuse them instead of searching the view tree again.
     */
    public static class ViewHolder {
        public final TextView balanceText;
        public final EditText valueText;
        public final Button submitButton;

        public ViewHolder(View vi) {
            balanceText = vi.findViewById(R.id.dialog_balance_value);
            valueText = vi.findViewById(R.id.dialog_topup_type_value);
            submitButton = vi.findViewById(R.id.dialog_topup_submit);
        }
    }

    private static final String TAG = "BalanceTopupDialog";

    private static final String TAG_BALANCE_TOPUP = "balance_topup";
    private static final String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_ACCOUNT_VIEW_UID = "account_view_uid";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VALUE = "value";
    private static final String TAG_MESSAGE = "message";
    private Context context;
    private ViewHolder viewHolder;
    /**
     * Replaced by a new request on every submission in topupOnline.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    private Account act;

    public void setAccount(Account account) {
        act = account;
    }

    public void setStrReq(StringRequest strReq) {
        this.strReq = strReq;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A copy the system recreates (rotation, process restore) was never given these values.
        if (act == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.dialog_balance_topup, container);
        // Window features must be requested before the window's content is set, so the title bar
        // is removed here while the dialog is still being built.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        viewHolder = new ViewHolder(v);
        // Also stored as the root view's tag, so code holding only the view can reach the holder.
        v.setTag(viewHolder);

        // Writes the currency, a space, then the total with the default locale's grouping; for
        // example currency USD and a total of 12500 under an English locale show as USD 12,500.
        viewHolder.balanceText.setText(String.format(Locale.getDefault(),
                "%s %s", act.currency, NumberFormat.getNumberInstance(Locale
                        .getDefault()).format(act.balance_total)));

        Utility.changeBackgroundColor(getContext(), viewHolder.submitButton);
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topup();
            }
        });

        return v;
    }

    private void topup() {
        // The stored context is cast to Activity, so setContext must receive an Activity before
        // the first tap on submit.
        if (Utility.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                try {
                    // parseInt throws on an empty field, on non-digits, or on a number beyond int
                    // range such as 3000000000; the catch below turns each of these into the same
                    // value-error toast.
                    int value = Integer.parseInt(viewHolder.
                            valueText.getText().toString());

                    // Zero and negative numbers such as -5 parse without error but are refused
                    // here with the same message as unparseable text.
                    if (value > 0) {
                        topupOnline(String.valueOf(value));
                    } else {
                        Toast.makeText(getContext(),
                                R.string.dialog_balance_value_error,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(),
                            R.string.dialog_balance_value_error,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(),
                        R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void topupOnline(final String value) {
        // Disabled so repeated taps cannot queue duplicate top-ups while this request is in
        // flight; each callback path below enables it again unless the dialog has already gone.
        viewHolder.submitButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ORDER_CHECKOUT_TOPUP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_BALANCE_TOPUP, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            // The body must be a JSON object with a boolean error flag; parsing
                            // and getBoolean both throw JSONException otherwise, which lands in
                            // the catch and re-enables the button.
                            JSONObject jsonObj = new JSONObject(response);

                            // Check for error node in json
                            boolean error = jsonObj.getBoolean(Utility.TAG_ERROR);

                            // The dialog may be closed by the time the response arrives; in that
                            // case the result is dropped.
                            if (isAdded()) {
                                viewHolder.submitButton.setEnabled(true);

                                if (!error) {
                                    // A successful reply must carry the order's unique id, passed
                                    // to the order screen under the selected-order extra; if it is
                                    // missing, getString throws and the dialog stays open with the
                                    // button enabled.
                                    Intent intent = new Intent(getContext(), ordcpact.class);
                                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jsonObj.getString(TAG_ORDER_UNIQUE_ID));
                                    startActivity(intent);
                                    // Closing here also runs onDismiss below.
                                    dismiss();
                                } else {
                                    // Get the error message
                                    String errorMsg = jsonObj.getString(Utility.TAG_ERROR_MESSAGE);
                                    // The server's own message is shown as-is, for the long toast
                                    // duration.
                                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // viewHolder is only set once onCreateView has built the view, so this
                        // check skips the re-enable when there is no view to touch.
                        if (viewHolder != null) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_BALANCE_TOPUP, Utility.TAG_LOG_ERROR, error.getMessage()));
                            viewHolder.submitButton.setEnabled(true);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VALUE, value);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_BALANCE_TOPUP);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // When the host is ItmVActivity, its finishFragment runs on every dismissal, whether or
        // not a top-up was sent.
        if (getContext() != null && getContext() instanceof ItmVActivity) {
            ((ItmVActivity) getContext()).finishFragment();
        }
    }
}
