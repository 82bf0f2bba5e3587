/*
 * Reads a search label from JSON and builds a list of labels from an array.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search label: its name and whether it is chosen (status 1).
 */
public class Label {
    private static final String TAG_NAME = "name";
    private static final String TAG_STATUS = "status";

    public String name;
    public int status;

    /**
     * Throws when name is missing, so the caller drops that label. A missing status gives 0, which
     * is not chosen.
     */
    public Label(JSONObject object) throws JSONException {
        name = object.getString(TAG_NAME);
        status = object.isNull(TAG_STATUS) ? 0 : object.getInt(TAG_STATUS);
    }

    /**
     * Labels that fail to parse are printed and left out; the order follows the array.
     */
    public static ArrayList<Label> fromJson(JSONArray jsonObjects) {
        ArrayList<Label> labels = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                labels.add(new Label(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return labels;
    }
}
