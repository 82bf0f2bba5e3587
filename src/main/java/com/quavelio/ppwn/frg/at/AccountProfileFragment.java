/*
 * Shows the signed-in user's name, username and balance, fetched with a Volley POST to
 * URL_ACCOUNT_VIEW. onCreateView inflates the layout, fills the holder and creates the
 * PrefManager. The PrefManager must exist before the request's getParams reads the token and
 * language. onStart then sends the request and onStop cancels it. A success builds an Account from
 * the profile object and loadAccount writes it to the views; a server error shows as a toast,
 * while a network error or bad JSON is only logged.
 */
package com.quavelio.ppwn.frg.at;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AccountBalanceAct;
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
 * Account tab with the user's profile and balance; the wallet button opens the balance screen.
 */
public class AccountProfileFragment extends Fragment {
    private static final String TAG = AccountProfileFragment.class.getSimpleName();

    /**
     * The key of the JSON object in the response that holds the profile fields.
     */
    private static final String TAG_PROFILE = "profile";
    /**
     * Used both as the Volley queue tag for this request and as the label in its log lines.
     */
    private static final String TAG_VIEW_ACCOUNT = "view_account";

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * The last request sent, kept so onStop can cancel it.
     */
    private StringRequest strReq;

    public static AccountProfileFragment newInstance() {
        return new AccountProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_profile, container, false);
        // The holder must be set before onStart, since the response handler writes into it.
        viewHolder = new ViewHolder(rootView);
        prefManager = new PrefManager(getActivity());

        Utility.changeBackgroundColor(getContext(), viewHolder.walletButton);
        viewHolder.walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AccountBalanceAct.class));
            }
        });
        return rootView;
    }

    /**
     * Loaded on every start, so coming back from the wallet shows the new balance.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewAccount();
    }

    private void viewAccount() {
        // When offline, only a toast is shown and no request is made, so the views keep what they
        // last showed.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // An error value of false means success. If the key is missing, getBoolean
                    // throws JSONException, which lands in the catch and leaves the views
                    // unchanged.
                    if (!jObj.getBoolean(Utility.TAG_ERROR)) {
                        loadAccount(new Account(jObj.getJSONObject(TAG_PROFILE), Account.FROM_PROFILE));
                    } else {
                        // The message text comes from the server response as it is.
                        Toast.makeText(getActivity(), jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged only; the user sees no message and the views stay as
                // they were.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The app id comes from a string resource, not from preferences.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        // The tag lets the queue identify this request by TAG_VIEW_ACCOUNT.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT);
    }

    private void loadAccount(Account act) {
        viewHolder.nameText.setText(act.name);
        viewHolder.usernameText.setText(act.username);
        // For example, currency "EUR" and balance_total 1500 under a German locale give "EUR
        // 1.500".
        viewHolder.balanceText.setText(String.format(Locale.getDefault(), "%s %s", act.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(act.balance_total)));
        Utility.changeTextColor(getContext(), viewHolder.balanceText);
    }

    @Override
    public void onStop() {
        // After a cancel, Volley delivers neither listener, so no toast or view update comes once
        // the fragment has stopped.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Holds the three text views and the wallet button, found once in onCreateView.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView balanceText;
        public final Button walletButton;

        public ViewHolder(View view) {
            nameText = view.findViewById(R.id.account_profile_name);
            usernameText = view.findViewById(R.id.account_profile_username);
            balanceText = view.findViewById(R.id.account_profile_balance);
            walletButton = view.findViewById(R.id.account_profile_wallet);
        }
    }
}
