/*
 * Builds the on-screen view for one component by its category, and for list components fetches the
 * component's items from the server and fills a list or grid with them. generateView inflates the
 * layout and returns it right away; for lists, loadItems posts a request whose response later
 * reaches showItems, which picks an adapter from the component's style. The component object is
 * shared state: it receives the web view and loading layout, and supplies the URL, view_uid and
 * style. The passed StringRequest, header and app premium flag are only handed on to the adapters.
 */
package com.quavelio.ppwn.hlp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.adpt.app.AppListGridAdapter;
import com.quavelio.ppwn.adpt.app.AppListGridInfoAdapter;
import com.quavelio.ppwn.adpt.app.AppListGridSpaceAdapter;
import com.quavelio.ppwn.adpt.app.AppListListAdapter;
import com.quavelio.ppwn.adpt.app.AppListListDetailAdapter;
import com.quavelio.ppwn.model.App;
import com.quavelio.ppwn.model.Component;
import com.quavelio.ppwn.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the view of one component: a web page for web components, the items of a list
 * component. The caller adds the view to the container.
 */
public class componentgenerator {
    private static final String TAG = componentgenerator.class.getSimpleName();
    private static final String TAG_COMPONENT_VIEW = "component_view";
    private static final String TAG_COMPONENT_UID = "component_uid";
    private static final String TAG_IS_OPEN = "is_open";
    private static final String TAG_ITEMS = "items";

    public static View generateView(Context context, ViewGroup container, final Component component, int header, App app, StringRequest strReq) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because && binds tighter than ||, a plain web component always gets the web view, while
        // a premium web component gets it only when app.premium_flag is true; otherwise it falls
        // through to the empty layout.
        if (component.category == Component.CATEGORY_WEB || component.category == Component.CATEGORY_WEB_PREMIUM && app.premium_flag) {
            View view = inflater.inflate(R.layout.component_web, container, false);
            // Stored on the component so the page-finished callback below, and any holder of the
            // component, can reach the web view and its loading overlay.
            component.webView = view.findViewById(R.id.web_view);
            component.loadingLayout = view.findViewById(R.id.loading_layout);
            component.webView.getSettings().setJavaScriptEnabled(true);
            component.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The loading overlay is hidden and the page shown only once the first load
                    // completes.
                    component.loadingLayout.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            });
            // attr1 holds the page address for web components.
            component.webView.loadUrl(component.attr1);
            return view;
        }
        if (component.category == Component.CATEGORY_LIST) {
            View view = inflater.inflate(R.layout.lists_component, container, false);
            // The view is returned before the items arrive; loadItems fills it asynchronously when
            // the response comes back.
            loadItems(context, view, component, header, app, strReq);
            return view;
        }
        // Reached by any category other than web and list, and by premium web components when the
        // app is not premium.
        return inflater.inflate(R.layout.component_empty, container, false);
    }

    private static void loadItems(final Context context, final View view, final Component component, final int header, final App app, final StringRequest strReq) {
        final PrefManager prefManager = new PrefManager(context);
        StringRequest listReq = new StringRequest(Request.Method.POST, Utility.URL_COMPONENT_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_COMPONENT_VIEW, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws when the error key is missing, which lands in the catch
                    // below, so no items are shown.
                    if (jObj.getBoolean(Utility.TAG_ERROR)) {
                        Toast.makeText(context, jObj.getString(Utility.TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // When is_open is absent, optInt falls back to 1 and that value is passed to
                    // the adapter.
                    showItems(context, view, component, header, app, strReq, jObj.getJSONArray(TAG_ITEMS), jObj.optInt(TAG_IS_OPEN, 1));
                } catch (JSONException e) {
                    // On malformed JSON the exception is only printed, so the list stays empty and
                    // the user sees no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_COMPONENT_VIEW, Utility.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The token is sent only when one is stored, so requests without a signed-in user
                // carry just the language and component id.
                if (prefManager.getUserToken() != null) params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // view_uid identifies which component's items the server returns.
                params.put(TAG_COMPONENT_UID, component.view_uid);
                return params;
            }
        };
        // The request is queued under the component_view tag; the listeners above run only after
        // the server answers.
        AppController.getInstance().addToRequestQueue(listReq, TAG_COMPONENT_VIEW);
    }

    /**
     * Shows the items by the component's style: 0 a list with quantities (AppListListAdapter), 1 the
     * same with the content line (AppListListDetailAdapter), 2 a grid of images (AppListGridAdapter),
     * 3 a grid of images with title and price (AppListGridInfoAdapter), 4 a grid of cells
     * (AppListGridSpaceAdapter). The two lists read use_variant, which only FROM_APP_VIEW parses, and
     * share the cart summary bar.
     */
    private static void showItems(Context context, View view, Component component, int header, App app, StringRequest strReq, JSONArray items, int isOpen) {
        // Both widgets come from the same inflated layout; only one receives an adapter.
        ListView list = view.findViewById(R.id.lists_list);
        GridView grid = view.findViewById(R.id.lists_grid);
        RelativeLayout cartSummary = view.findViewById(R.id.lists_cart_summary);
        Utility.changeBackgroundColor(context, cartSummary);
        switch (component.style) {
            case 1:
                // Only the two list adapters receive header and the cart summary bar; the grid
                // adapters get neither.
                AppListListDetailAdapter detailAdapter = new AppListListDetailAdapter(context, R.layout.lists_row_detail, Item.fromJsonAppView(items), header, cartSummary, strReq, app.premium_flag);
                detailAdapter.setIsOpen(isOpen);
                list.setAdapter(detailAdapter);
                break;
            case 2:
                // Grid styles parse with fromJsonAppListView into a new empty list, unlike the
                // list styles, which use fromJsonAppView.
                AppListGridAdapter imageAdapter = new AppListGridAdapter(context, R.layout.lists_cell, Item.fromJsonAppListView(new ArrayList<Item>(), items), strReq, app.premium_flag);
                imageAdapter.setIsOpen(isOpen);
                grid.setAdapter(imageAdapter);
                break;
            case 3:
                AppListGridInfoAdapter infoAdapter = new AppListGridInfoAdapter(context, R.layout.lists_cell_info, Item.fromJsonAppListView(new ArrayList<Item>(), items), strReq, app.premium_flag);
                infoAdapter.setIsOpen(isOpen);
                grid.setAdapter(infoAdapter);
                break;
            case 4:
                AppListGridSpaceAdapter cellAdapter = new AppListGridSpaceAdapter(context, R.layout.lists_cell_space, Item.fromJsonAppListView(new ArrayList<Item>(), items), strReq, app.premium_flag);
                cellAdapter.setIsOpen(isOpen);
                grid.setAdapter(cellAdapter);
                break;
            // Style 0 and every value not listed above end up here.
            default:
                AppListListAdapter listAdapter = new AppListListAdapter(context, R.layout.lists_row, Item.fromJsonAppView(items), header, cartSummary, strReq, app.premium_flag);
                listAdapter.setIsOpen(isOpen);
                list.setAdapter(listAdapter);
        }
        // Only styles 2 to 4 set a grid adapter, so only they hide the list and show the grid; the
        // list styles leave visibility as inflated.
        if (grid.getAdapter() != null) {
            list.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
    }
}
