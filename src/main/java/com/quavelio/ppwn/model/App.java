/*
 * Builds an app's description from a server JSON object: layout and look settings, colours,
 * balance, visibility flags, and the component and slider lists, each parsed by its own class.
 * view_uid, name and layout are required, so a missing one throws. The catch prints it, and every
 * field after it keeps its initial value. Optional keys are read with optInt or isNull, so they
 * fall back to 0, 1 or the preset colour.
 */
package com.quavelio.ppwn.model;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app as the server describes it: its navigation layout, look and menu components.
 */
public class App {
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_LAYOUT = "layout";
    private static final String TAG_PREMIUM_FLAG = "premium_flag";
    private static final String TAG_LAYOUT_PREMIUM_FLAG = "layout_premium_flag";
    private static final String TAG_FONT_TYPE = "font_type";
    private static final String TAG_COL_NUM = "col_num";
    private static final String TAG_BORDER_TYPE = "border_type";
    private static final String TAG_NUM_LIST = "num_list";
    private static final String TAG_COLOR = "color";
    private static final String TAG_COLOR_FONT = "color_font";
    private static final String TAG_COLOR_ICON = "color_icon";
    private static final String TAG_HEADER = "header";
    private static final String TAG_SLIDER_INTERVAL = "slider_interval";
    private static final String TAG_BALANCE_TOTAL = "balance_total";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_HIDE_ACCOUNT_SHOPPING = "hide_account_shopping";
    private static final String TAG_HIDE_ACCOUNT_DISCUSSION = "hide_account_discussion";
    private static final String TAG_SHOW_PARTNER_MESSAGE = "show_partner_message";
    private static final String TAG_COMPONENTS = "components";
    private static final String TAG_SLIDERS = "sliders";

    public String view_uid;
    public String name;
    public String icon;
    public int layout;
    public boolean premium_flag;
    public boolean layout_premium_flag;
    public int font_type;
    /**
     * Starts at 1, and optInt(key, 1) below also gives 1 when the key is missing or not a number.
     */
    public int col_num = 1;
    public int border_type;
    public int num_list;
    /**
     * Default colour, replaced only when the JSON carries a non-null "color".
     */
    public int color = Color.parseColor("#3F51B5");
    /** -1 when the app sets no font colour */
    public int color_font = -1;
    public boolean color_icon;
    public int header;
    public int slider_interval;
    public long balance_total;
    public String currency;
    public int hide_account_shopping;
    public int hide_account_discussion;
    public int show_partner_message;
    /**
     * These start as empty lists, so a missing or null key, or a parse that stops early, never
     * leaves them null.
     */
    public ArrayList<Component> components = new ArrayList<>();
    public ArrayList<Slider> sliders = new ArrayList<>();
    /**
     * Not read from JSON here; starts at 0.
     */
    public int selectedComponent;

    public App(JSONObject object) {
        try {
            view_uid = object.getString(TAG_VIEW_UID);
            name = object.getString(TAG_NAME);
            icon = object.isNull(TAG_ICON) ? null : object.getString(TAG_ICON);
            // Example: a JSON object with view_uid and name but no layout throws here. layout then
            // stays 0, col_num 1 and color the preset, and components and sliders stay empty.
            layout = object.getInt(TAG_LAYOUT);
            // Only a value of 1 makes the flag true; 0, any other number or a missing key gives
            // false. The same holds for color_icon.
            premium_flag = object.optInt(TAG_PREMIUM_FLAG) == 1;
            layout_premium_flag = object.optInt(TAG_LAYOUT_PREMIUM_FLAG) == 1;
            font_type = object.optInt(TAG_FONT_TYPE);
            col_num = object.optInt(TAG_COL_NUM, 1);
            border_type = object.optInt(TAG_BORDER_TYPE);
            num_list = object.optInt(TAG_NUM_LIST);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. That
            // is not a JSONException, so it leaves this constructor instead of being printed.
            if (!object.isNull(TAG_COLOR)) color = Color.parseColor(object.getString(TAG_COLOR));
            if (!object.isNull(TAG_COLOR_FONT)) color_font = Color.parseColor(object.getString(TAG_COLOR_FONT));
            color_icon = object.optInt(TAG_COLOR_ICON) == 1;
            header = object.optInt(TAG_HEADER);
            slider_interval = object.optInt(TAG_SLIDER_INTERVAL);
            balance_total = object.optLong(TAG_BALANCE_TOTAL);
            currency = object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY);
            hide_account_shopping = object.optInt(TAG_HIDE_ACCOUNT_SHOPPING);
            hide_account_discussion = object.optInt(TAG_HIDE_ACCOUNT_DISCUSSION);
            show_partner_message = object.optInt(TAG_SHOW_PARTNER_MESSAGE);
            if (!object.isNull(TAG_COMPONENTS)) components = Component.fromJson(object.getJSONArray(TAG_COMPONENTS));
            if (!object.isNull(TAG_SLIDERS)) sliders = Slider.fromJson(object.getJSONArray(TAG_SLIDERS));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
