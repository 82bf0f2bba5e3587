/*
 * Loads one app's description from the server and builds the main screen from it. onCreate wires
 * the toolbar, drawer, frame and pull-to-refresh layout, then takes the app uid from the intent
 * extra or, when that is absent, from the string resource, and calls loadApp. The refresh gesture
 * calls loadApp again. loadApp posts the token, language and uid, and a good reply becomes an App
 * that showApp stores in PrefManager, applies to the toolbar and drawer, and hands to appgenerator
 * to fill the frame. changeMenu and onActivityResult later act on that stored app, and onDestroy
 * cancels the latest request.
 */
package com.quavelio.ppwn.act.ap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.hlp.appgenerator;
import com.quavelio.ppwn.model.App;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the app (R.string.app_view_uid, or the one given by
 * Utility.EXTRA_SELECTED_APP_VIEW_ID) and shows it in its navigation layout.
 */
public class AppViewActivity extends AppCompatActivity {
    private static final String TAG = AppViewActivity.class.getSimpleName();
    /**
     * Serves as both the JSON key of the app object in the reply and the tag the request is queued
     * under.
     */
    private static final String TAG_APP = "app";

    /**
     * Set once in onCreate and sent with every load, so a pull-to-refresh reloads the same app.
     */
    private String appViewUid;
    /**
     * Null until the first successful reply, which is why changeMenu and onActivityResult test it
     * first.
     */
    private App app;
    private PrefManager prefManager;
    /**
     * Replaced on each loadApp call, so onDestroy cancels only the most recent load; it is also
     * passed on to appgenerator.
     */
    private StringRequest strReq;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private FrameLayout appFrame;
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        appFrame = findViewById(R.id.app_frame);
        refreshLayout = findViewById(R.id.refresh_layout);
        // A pull repeats the whole load; every outcome of loadApp, offline included, turns the
        // spinner off again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadApp();
            }
        });
        prefManager = new PrefManager(this);
        appViewUid = getIntent().getStringExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID);
        // Without the extra, the activity shows the app named in the resources.
        if (appViewUid == null) {
            appViewUid = getString(R.string.app_view_uid);
        }
        loadApp();
    }

    private void loadApp() {
        if (!Utility.isOnline(this)) {
            // No request runs offline, so the spinner must be stopped here or a pull started
            // offline would keep spinning.
            refreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s] %s", Utility.TAG_LOG_RESPONSE, response));
                refreshLayout.setRefreshing(false);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // When the server sets the error flag, its message is shown and the screen
                    // keeps what it already shows.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(AppViewActivity.this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showApp(new App(jObj.getJSONObject(TAG_APP)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s] %s", Utility.TAG_LOG_ERROR, error.getMessage()));
                refreshLayout.setRefreshing(false);
                Toast.makeText(AppViewActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // A guest has no user token, so the token key is left out of the form rather than
                // sent empty.
                if (prefManager.getUserToken() != null) {
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                }
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(Utility.TAG_APPUID, appViewUid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_APP);
    }

    private void showApp(App loaded) {
        app = loaded;
        // Saved so that other screens can read the app's colors and account flags.
        prefManager.setLayout(app.color, app.color_font, app.color_icon, app.layout_premium_flag);
        prefManager.setAccountFlags(app.hide_account_shopping, app.hide_account_discussion, app.show_partner_message);
        toolbar.setTitle(app.name);
        toolbar.setBackgroundColor(app.color);
        // Only layout 2 lets the drawer be swiped open; any other layout, for example 1, keeps it
        // locked closed.
        drawerLayout.setDrawerLockMode(app.layout == 2 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // appgenerator builds the menu into appFrame and returns it; the result decides the
        // refresh gesture below.
        Object menu = appgenerator.generateLayout(this, appFrame, app, strReq, refreshLayout);
        // Only the list and grid menus let the refresh gesture follow their scroll position.
        refreshLayout.setEnabled(menu instanceof AbsListView && app.layout != 2);
    }

    /**
     * Names the chosen component in the toolbar.
     */
    public void changeMenu() {
        // The subtitle changes only when selectedComponent indexes an existing component, for
        // example 0 to 2 with three components.
        if (app != null && app.selectedComponent < app.components.size()) {
            toolbar.setSubtitle(app.components.get(app.selectedComponent).name);
        }
    }

    /**
     * An item page's component link names the component to open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful return from an item page that carries data, and only after the
        // app has loaded.
        if (requestCode == Utility.REQUEST_ITEM_VIEW && resultCode == RESULT_OK && data != null && app != null) {
            String viewUid = data.getStringExtra(Utility.RESULT_MENU_VIEW_UID);
            // The loop does not stop at the first match, so every component whose view uid equals
            // the returned one is loaded in turn; a missing extra matches nothing.
            for (int i = 0; i < app.components.size(); i++) {
                if (app.components.get(i).view_uid.equals(viewUid)) {
                    appgenerator.loadComponentFromListSlider(this, app, i);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the first load stopped offline before any request was built.
        if (strReq != null) {
            strReq.cancel();
        }
    }
}
