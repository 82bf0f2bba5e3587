/*
 * Loads one item by POST and then picks the fragment that displays it. onCreate calls loadItem,
 * whose listener parses the reply into itm and replaces the container's content with a fragment
 * chosen by itm.type. The activity also holds state its fragments can reach through public
 * methods: the loaded item, one shared WebChromeClient and the WebView whose history the back
 * button walks. A server error shows a toast and a network error is only logged; in both cases the
 * container stays empty.
 */
package com.quavelio.ppwn.act.itm;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.frg.im.ItemViewWebFragment;
import com.quavelio.ppwn.frg.im.ItemViewCourrierFragment;
import com.quavelio.ppwn.frg.im.ItemViewProductFragment;
import com.quavelio.ppwn.hlp.AppController;
import com.quavelio.ppwn.hlp.PrefManager;
import com.quavelio.ppwn.hlp.Utility;
import com.quavelio.ppwn.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item page: loads the item of Utility.EXTRA_SELECTED_LIST_VIEW_ID and shows it with the
 * fragment of its type: ItemViewCourrierFragment for couriers, ItemViewWebFragment for links and
 * widgets, ItemViewProductFragment for the others.
 */
public class ItmVActivity extends AppCompatActivity {
    private static final String TAG = ItmVActivity.class.getSimpleName();
    private static final String TAG_VIEW_ITEM = "view_item";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ITEM = "item";

    /**
     * Null until the item response has been parsed; getItm returns it as is.
     */
    private Item itm;
    /**
     * Set through setWebView; while null, back behaves as usual.
     */
    private WebView webView;
    /**
     * One instance for the activity's whole life, handed out by getWebChromeClient.
     */
    private final WebChromeClient webChromeClient = new WebChromeClient();
    private PrefManager prefManager;
    private StringRequest strReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // no fragment is restored: each needs the item, which is loaded again
        super.onCreate(null);
        setContentView(R.layout.item_act);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        prefManager = new PrefManager(this);
        loadItem();
    }

    private void loadItem() {
        if (!Utility.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Read once before the request is built and captured by getParams as the view_uid sent.
        final String view_uid = getIntent().getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_VIEW, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getBoolean(Utility.TAG_ERROR)) {
                    Toast.makeText(this, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    return;
                }
                // itm is set before any fragment is created, so the chosen fragment can find it
                // through getItm.
                itm = new Item(jObj.getJSONObject(TAG_ITEM), Item.FROM_ITEM_VIEW);
                Fragment fragment;
                // Chosen by type: e.g. a widget item gets ItemViewWebFragment, and any type other
                // than courier, link or widget, unknown ones included, gets
                // ItemViewProductFragment.
                if (itm.type == Item.TYPE_COURRIER)
                    fragment = new ItemViewCourrierFragment();
                else if (itm.type == Item.TYPE_LINK || itm.type == Item.TYPE_WIDGET)
                    fragment = new ItemViewWebFragment();
                else
                    fragment = new ItemViewProductFragment();
                // commitAllowingStateLoss, because the reply can arrive after the activity's state
                // was saved, where commit would throw IllegalStateException.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, Utility.TAG_LOG_ERROR, error.getMessage()))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token is added only for a logged-in user; otherwise the item is requested
                // with language and id alone.
                if (prefManager.isLoggedIn())
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    public Item getItm() {
        return itm;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * The web page's view: back goes back in its history first.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Closes the page whose fragment is done (a dialog opened from it was closed).
     */
    public void finishFragment() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first steps back through the page's history; only at its first page does it leave
        // the activity.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps the listener from creating a fragment after the activity is destroyed.
        if (strReq != null)
            strReq.cancel();
    }
}
