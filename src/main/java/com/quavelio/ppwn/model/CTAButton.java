/*
 * Holds one call-to-action read from JSON and parses an array of them into a list.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call-to-action: its type says what runs (see Utility.CTAOnClick), value and label what it runs
 * with.
 */
public class CTAButton {
    private static final String TAG_VALUE = "value";
    private static final String TAG_TYPE = "type";
    private static final String TAG_LABEL = "label";

    public String value;
    public int type;
    public String label;

    public CTAButton() {
    }

    /**
     * Unlike most model constructors here, it lets JSONException out: a missing or non-integer
     * "type" fails the whole button.
     */
    public CTAButton(JSONObject object) throws JSONException {
        value = object.isNull(TAG_VALUE) ? null : object.getString(TAG_VALUE);
        type = object.getInt(TAG_TYPE);
        label = object.isNull(TAG_LABEL) ? null : object.getString(TAG_LABEL);
    }

    /**
     * A button whose constructor throws is printed and left out, so the list holds only buttons
     * with a readable type. An empty array gives an empty list.
     */
    public static ArrayList<CTAButton> fromJson(JSONArray jsonObjects) {
        ArrayList<CTAButton> buttons = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                buttons.add(new CTAButton(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return buttons;
    }
}
