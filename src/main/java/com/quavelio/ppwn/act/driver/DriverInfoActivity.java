/*
 * Shows nothing in the content area until one POST to the driver view URL answers; the reply alone
 * picks the content. onCreate sets up the toolbar and calls viewDriver once; its listener parses
 * the account with Account.FROM_DRIVER and then either calls showTabs or puts
 * DriverRegisterFragment into the container. A server error flag or a network error only shows a
 * toast, leaving the content empty. The request is held in strReq so onStop can cancel it.
 */
package com.quavelio.ppwn.act.driver;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.driver.DriverInfoAdapter;
import com.quavelio.ppwn.frg.driver.DriverRegisterFragment;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Account;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver screen (CTA 16). It asks for the user's driver record, then hosts
 * DriverRegisterFragment while the user is not an active driver (driver_status 2) and the driver
 * tabs otherwise. The fragments ask for permissions through this activity, so it hands the results
 * on to them.
 */
public class DriverInfoActivity extends AppCompatActivity {
    private static final String TAG = DriverInfoActivity.class.getSimpleName();
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";

    private PrefManager prefManager;
    /**
     * The driver request, kept so onStop can cancel it; viewDriver is its only writer.
     */
    private StringRequest strReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_activity_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        Utility.changeBackgroundColor(this, toolbar);
        setSupportActionBar(toolbar);
        // The fragments name the screen in toolbar_title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prefManager = new PrefManager(this);
        // The only place the request is sent, so the content is chosen once per activity instance.
        viewDriver();
    }

    private void viewDriver() {
        // Offline, nothing is sent and the screen keeps only its toolbar.
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ACCOUNT_DRIVER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(DriverInfoActivity.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // JSONObject.isNull is true both for a missing account field and for an
                    // explicit null, and either counts as no driver record.
                    Account act = jObj.isNull(TAG_ACCOUNT) ? null : new Account(jObj.getJSONObject(TAG_ACCOUNT), Account.FROM_DRIVER);
                    // Only status 2 gets the tabs; e.g. a status of 1, or no account at all, takes
                    // the else branch and shows the registration form.
                    if (act != null && act.driver_status == 2) {
                        showTabs();
                    } else {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, DriverRegisterFragment.newInstance()).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                // Unlike a server error, a failed request shows the connection message.
                Toast.makeText(DriverInfoActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token is left out when none is stored rather than sent as null; language and
                // app id are always sent.
                if (prefManager.getUserToken() != null) {
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                }
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DRIVER);
    }

    private void showTabs() {
        TabLayout tabs = findViewById(R.id.driver_tabs);
        ViewPager pager = findViewById(R.id.driver_pager);
        // The pages live in the activity's fragment manager, the same one whose fragments receive
        // permission results below.
        pager.setAdapter(new DriverInfoAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(pager);
        // Tab i is titled from the i-th DriverInfoTabEnum constant, so the adapter must not have
        // more pages than the enum has constants or values()[i] throws.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setText(Utility.DriverInfoTabEnum.values()[i].getTitleId());
        }
        // Tabs and pager are made visible only here; the registration path leaves them as the
        // layout sets them.
        tabs.setVisibility(View.VISIBLE);
        pager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment gets every result, so each must check requestCode itself to know whether
        // the request was its own.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A response arriving after stop is dropped; since viewDriver runs only from onCreate,
        // returning to the screen does not send it again.
        if (strReq != null) {
            strReq.cancel();
        }
    }
}
