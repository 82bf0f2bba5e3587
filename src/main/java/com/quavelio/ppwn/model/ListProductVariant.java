/*
 * Reads a product variant from JSON and builds lists of variants from arrays through one shared
 * private loop used by both public factories. Every key is optional: text falls back to null and
 * numbers to 0.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variant of a product: its price and stock (quantity); qty is the amount the user picks.
 */
public class ListProductVariant {
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_QTY = "qty";

    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;

    public String view_uid;
    public String name;
    public long price;
    public int quantity;
    /**
     * Read from its own key, separate from quantity; nothing here keeps it at or below quantity.
     */
    public int qty;

    public ListProductVariant(JSONObject object, int src) {
        try {
            view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
            name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
            // Example: a price of "12a" makes getLong throw, so price, quantity and qty stay 0
            // while view_uid and name are kept.
            price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            quantity = object.isNull(TAG_QUANTITY) ? 0 : object.getInt(TAG_QUANTITY);
            qty = object.isNull(TAG_QTY) ? 0 : object.getInt(TAG_QTY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-object elements are printed and skipped; the others appear in array order.
     */
    private static ArrayList<ListProductVariant> fromJson(JSONArray jsonObjects, int src) {
        ArrayList<ListProductVariant> list = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                list.add(new ListProductVariant(jsonObjects.getJSONObject(i), src));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Shares the parsing of fromJsonItemView; only the src constant passed on differs.
     */
    public static ArrayList<ListProductVariant> fromJsonMyListUpdate(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_MY_LIST_UPDATE);
    }

    public static ArrayList<ListProductVariant> fromJsonItemView(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_ITEM_VIEW);
    }
}
