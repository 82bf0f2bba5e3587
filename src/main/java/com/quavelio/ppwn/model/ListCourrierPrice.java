/*
 * Reads a courier price entry from JSON; two public factories build lists of them from arrays
 * through one shared private loop.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A price entry of a courier item.
 */
public class ListCourrierPrice {
    private static final String TAG_PRICE = "price";

    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;

    public long price;

    public ListCourrierPrice(JSONObject object, int src) {
        try {
            // A missing or null price gives 0. A non-numeric one throws, is printed, and also
            // leaves 0.
            price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elements that are not JSON objects are printed and skipped, so the list can be shorter than
     * the array; order is kept.
     */
    private static ArrayList<ListCourrierPrice> fromJson(JSONArray jsonObjects, int src) {
        ArrayList<ListCourrierPrice> list = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                list.add(new ListCourrierPrice(jsonObjects.getJSONObject(i), src));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<ListCourrierPrice> fromJsonMyListUpdate(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_MY_LIST_UPDATE);
    }

    public static ArrayList<ListCourrierPrice> fromJsonItemView(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_ITEM_VIEW);
    }
}
