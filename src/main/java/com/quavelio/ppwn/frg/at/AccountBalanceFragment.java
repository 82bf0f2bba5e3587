/*
 * Shows the signed-in user's account balances. Each time the screen starts, it posts the stored
 * token, language and an app view id to the balance endpoint. The JSON reply fills a list of
 * balance entries and a header with the app name and a formatted total. onCreateView inflates the
 * layout and caches the views in ViewHolder before onStart starts the fetch, so the views exist
 * when the reply arrives. The latest request is kept in strReq, which onStop cancels and which is
 * passed, with the parsed account, to the top-up and withdraw dialogs opened by the two header
 * buttons.
 */
package com.quavelio.ppwn.frg.at;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.cta.AccountBalanceAdapter;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.Balance;
import com.quavelio.ppwn.wdg.dialog.BalanceTopupDialog;
import com.quavelio.ppwn.wdg.dialog.BalanceWithdrawDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBalanceFragment extends Fragment {
    private static final String TAG = AccountBalanceFragment.class.getSimpleName();

    private static final String TAG_PROFILE = "profile";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";

    private static final String TAG_BALANCE_TOPUP = "balance_topup";
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";

    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Replaced as a whole by each successful reply that carries a balance array; if a reply has no
     * such array, the previous contents stay.
     */
    private ArrayList<Balance> balances;
    /**
     * Set only from a reply's profile object. The button listeners read this field when clicked,
     * not when attached, so a dialog always gets the most recently loaded profile.
     */
    private Account act;

    private PrefManager prefManager;
    private View rootView;
    private ViewHolder viewHolder;
    /**
     * The most recent balance request, kept so onStop can cancel it and so both dialogs receive
     * it.
     */
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_account_balance, container, false);
        // The toolbar title is looked up in the host activity rather than in this fragment's
        // layout, so the activity's layout must contain that id.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init must run after viewHolder is assigned, because it writes straight into the cached
        // views.
        init();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request is sent on every start, so going back to this screen always fetches fresh
        // data.
        viewBalance();
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.account_balance_title));
        Utility.changeBackgroundColor(getContext(), viewHolder.balanceTopupView);
        Utility.changeBackgroundColor(getContext(), viewHolder.balanceWithdrawView);
    }

    private void viewBalance() {
        // When offline or logged out, only a toast is shown and nothing is sent, so the list and
        // header keep whatever they showed before.
        if (Utility.isOnline(getActivity())) {
            // A fresh PrefManager replaces the one from init; getParams later reads the token and
            // language from this instance.
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewBalanceOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewBalanceOnline() {
        // The list stays hidden until loadBalances runs. After an error reply, a reply with no
        // balance key, a network failure or a JSON parse failure, it remains invisible.
        viewHolder.listBalance.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_ACCOUNT_BALANCE_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);

                    // getBoolean throws if the key is missing or is not a boolean; the catch below
                    // only prints the trace, leaving the screen in its loading state.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);
                    if (!error) {
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either case skips the list update.
                        if (!jObj.isNull(TAG_BALANCE)) {
                            balances = Balance.fromJsonAccountBalance(jObj.getJSONArray(TAG_BALANCE));
                            loadBalances();
                        }

                        if (!jObj.isNull(TAG_PROFILE)) {
                            JSONObject jsonObject = jObj.getJSONObject(TAG_PROFILE);
                            // Only app_name, currency and balance_total of the profile are read here.
                            act = new Account(jsonObject, Account.FROM_PROFILE);
                            loadAccount();
                        }
                    } else {
                        // The server's message is shown to the user as it is, after being logged.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no toast. If Volley gives no message,
                // String.format prints "null".
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // The request is queued on the app-wide Volley queue under this screen's tag. Volley
        // delivers the callbacks above on the main thread, which is why they can touch views
        // directly.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_BALANCE);
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers neither callback, so no toast or view update happens
        // after the screen stops. onStart then sends a new request.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadBalances() {
        // A null or empty list shows the no-balance text in place of the list.
        if (balances != null && balances.size() > 0) {
            viewHolder.listBalance.setVisibility(View.VISIBLE);
            viewHolder.noBalanceView.setVisibility(View.GONE);
            // A new adapter is built for every reply, so the list always matches the latest fetch.
            AccountBalanceAdapter adapter = new AccountBalanceAdapter(getActivity(), R.layout.list_account_balance, balances);
            viewHolder.listBalance.setAdapter(adapter);

            viewHolder.listBalance.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listBalance.setVisibility(View.GONE);
            viewHolder.noBalanceView.setVisibility(View.VISIBLE);
        }
    }

    private void loadAccount() {
        viewHolder.balanceAppView.setText(act.app_name);
        Utility.changeTextColor(getContext(), viewHolder.balanceAppView);

        // The total is grouped with the default locale's number format. For example, currency
        // "USD" and a total of 1234567 give "USD 1,234,567" in an English locale and "USD
        // 1.234.567" in a German one.
        viewHolder.balanceTotalView.setText(String.format(Locale.getDefault(), "%s %s", act.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(act.balance_total)));
        Utility.changeTextColor(getContext(), viewHolder.balanceTotalView);

        // The listeners are attached only once a profile has loaded, so until then the buttons do
        // nothing. Each later load replaces the earlier listener.
        viewHolder.balanceTopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BalanceTopupDialog balanceTopupDialog = new BalanceTopupDialog();
                balanceTopupDialog.setAccount(act);
                balanceTopupDialog.setStrReq(strReq);
                balanceTopupDialog.setPrefManager(prefManager);
                balanceTopupDialog.setContext(getContext());
                // The cast requires the host activity to be an AppCompatActivity; any other host
                // throws ClassCastException on click.
                balanceTopupDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_BALANCE_TOPUP);
            }
        });

        viewHolder.balanceWithdrawView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BalanceWithdrawDialog balanceWithdrawDialog = new BalanceWithdrawDialog();
                balanceWithdrawDialog.setAccount(act);
                balanceWithdrawDialog.setStrReq(strReq);
                balanceWithdrawDialog.setPrefManager(prefManager);
                balanceWithdrawDialog.setContext(getContext());
                balanceWithdrawDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_BALANCE_WITHDRAW);
            }
        });
    }

    /**
     * Caches the screen's views once per inflated layout, so the response handlers do not repeat
     * findViewById lookups.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listBalance;
        public final TextView noBalanceView;
        public final TextView balanceAppView;
        public final TextView balanceTotalView;
        public final Button balanceTopupView;
        public final Button balanceWithdrawView;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listBalance = view.findViewById(R.id.balance_list);
            noBalanceView = view.findViewById(R.id.no_balance);
            balanceAppView = view.findViewById(R.id.account_balance_app);
            balanceTotalView = view.findViewById(R.id.account_balance_total);
            balanceTopupView = view.findViewById(R.id.account_balance_topup);
            balanceWithdrawView = view.findViewById(R.id.account_balance_withdraw);
        }
    }

}
