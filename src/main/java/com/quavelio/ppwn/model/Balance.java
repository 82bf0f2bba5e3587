/*
 * Reads one balance history entry from JSON, and turns an array of such objects into a list in
 * array order.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the account's balance history: a top-up (positive value) or a withdrawal
 * (negative).
 */
public class Balance {
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_VALUE = "value";
    private static final String TAG_CREATION_DATE = "creation_date";

    public String unique_id;
    public String description;
    public String currency;
    public long value;
    public String creation_date;

    public Balance(JSONObject object) {
        try {
            // unique_id is required and read first. If it is missing, the exception is printed and
            // every other field stays null or 0.
            unique_id = object.getString(TAG_UNIQUE_ID);
            description = object.isNull(TAG_DESCRIPTION) ? null : object.getString(TAG_DESCRIPTION);
            currency = object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY);
            value = object.isNull(TAG_VALUE) ? 0 : object.getLong(TAG_VALUE);
            creation_date = object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An element that is not a JSON object makes getJSONObject throw; it is printed and skipped,
     * so the list can be shorter than the array. The constructor handles its own errors, so every
     * object element yields an entry.
     */
    public static ArrayList<Balance> fromJsonAccountBalance(JSONArray jsonObjects) {
        ArrayList<Balance> balances = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                balances.add(new Balance(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return balances;
    }
}
