/*
 * Reads a discount code from JSON and turns an array of them into a list, skipping elements that
 * are not objects.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A partner's discount code.
 */
public class Discount {
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CODE = "code";

    public String unique_id;
    public String code;

    public Discount(JSONObject object) {
        try {
            // Read first and required: without it, the code is not read either and both fields
            // stay null.
            unique_id = object.getString(TAG_UNIQUE_ID);
            code = object.isNull(TAG_CODE) ? null : object.getString(TAG_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries follow the array order. The constructor prints its own errors, so an object lacking
     * unique_id still adds an entry with null fields.
     */
    public static ArrayList<Discount> fromJsonPartnerInfoDiscount(JSONArray jsonObjects) {
        ArrayList<Discount> discounts = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                discounts.add(new Discount(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return discounts;
    }
}
