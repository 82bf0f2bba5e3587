/*
 * Reads one extra courier service from JSON, and builds lists of them from arrays through one
 * private loop reached by two public factories. Every key is optional and falls back to null or 0.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An extra service of a courier item: its price, the amount picked (qty) up to max_qty; required 1 means at least one must be taken.
 */
public class ListCourrierService {
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QTY = "qty";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_REQUIRED = "required";

    public static final int FROM_MY_LIST_UPDATE = 0;
    public static final int FROM_ITEM_VIEW = 1;

    public String name;
    public long price;
    public int qty;
    public int max_qty;
    /**
     * The constructor copies qty, max_qty and required as given and checks none of them against
     * the others.
     */
    public int required;

    public ListCourrierService(JSONObject object, int src) {
        try {
            name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
            price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            // Keys are read in order, so a non-numeric qty stops parsing. qty, max_qty and
            // required are then left at 0, while name and price are kept.
            qty = object.isNull(TAG_QTY) ? 0 : object.getInt(TAG_QTY);
            max_qty = object.isNull(TAG_MAX_QTY) ? 0 : object.getInt(TAG_MAX_QTY);
            required = object.isNull(TAG_REQUIRED) ? 0 : object.getInt(TAG_REQUIRED);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An element that is not an object is printed and skipped. Every object element adds an entry,
     * even one whose fields failed to parse.
     */
    private static ArrayList<ListCourrierService> fromJson(JSONArray jsonObjects, int src) {
        ArrayList<ListCourrierService> list = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                list.add(new ListCourrierService(jsonObjects.getJSONObject(i), src));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static ArrayList<ListCourrierService> fromJsonMyListUpdate(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_MY_LIST_UPDATE);
    }

    public static ArrayList<ListCourrierService> fromJsonItemView(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_ITEM_VIEW);
    }
}
