/*
 * Reads one menu component from JSON, including its call-to-action buttons via CTAButton.fromJson,
 * and turns a JSON array into a component list. view_uid and name are required; the other keys
 * fall back to 0, null, 1 or an empty list. The WebView and loading view fields are not touched by
 * parsing and start null.
 */
package com.quavelio.ppwn.model;

import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an app's menu. category 1 is a list of items shown in the given style, 3 (and 5 for
 * premium apps) a web page at attr1. webView and loadingLayout are set while a web component is
 * shown.
 */
public class Component {
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_STYLE = "style";
    private static final String TAG_LIST_COUNT = "list_count";
    private static final String TAG_ATTR1 = "attr1";
    private static final String TAG_ATTR2 = "attr2";
    private static final String TAG_SIZE = "size";
    private static final String TAG_CTAS = "ctas";

    public static final int CATEGORY_LIST = 1;
    public static final int CATEGORY_WEB = 3;
    public static final int CATEGORY_WEB_PREMIUM = 5;

    public String view_uid;
    public String name;
    public String icon;
    public int category;
    public int style;
    public int list_count;
    public String attr1;
    public String attr2;
    public int size = 1;
    /**
     * An empty list when "ctas" is absent or null, but null if parsing stopped before that key,
     * for example when view_uid is missing.
     */
    public ArrayList<CTAButton> ctas;

    public WebView webView;
    public View loadingLayout;

    public Component(JSONObject object) {
        try {
            view_uid = object.getString(TAG_VIEW_UID);
            name = object.getString(TAG_NAME);
            icon = object.isNull(TAG_ICON) ? null : object.getString(TAG_ICON);
            category = object.isNull(TAG_CATEGORY) ? 0 : object.getInt(TAG_CATEGORY);
            style = object.isNull(TAG_STYLE) ? 0 : object.getInt(TAG_STYLE);
            list_count = object.isNull(TAG_LIST_COUNT) ? 0 : object.getInt(TAG_LIST_COUNT);
            attr1 = object.isNull(TAG_ATTR1) ? null : object.getString(TAG_ATTR1);
            attr2 = object.isNull(TAG_ATTR2) ? null : object.getString(TAG_ATTR2);
            // Defaults to 1 both here and in the field initializer, so it is 1 after a missing key
            // or an early failure.
            size = object.isNull(TAG_SIZE) ? 1 : object.getInt(TAG_SIZE);
            ctas = object.isNull(TAG_CTAS) ? new ArrayList<CTAButton>() : CTAButton.fromJson(object.getJSONArray(TAG_CTAS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each constructor catches its own errors, so only an element that is not a JSON object is
     * skipped; the others keep array order.
     */
    public static ArrayList<Component> fromJson(JSONArray jsonObjects) {
        ArrayList<Component> components = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                components.add(new Component(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return components;
    }

    /**
     * The components a partner may post products in.
     */
    public static ArrayList<Component> fromJsonPartnerProductView(JSONArray jsonObjects) {
        // Parses exactly as fromJson does; no filtering happens here.
        return fromJson(jsonObjects);
    }
}
