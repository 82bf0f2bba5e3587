package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A slide parsed from JSON. Both keys are required, and a failure leaves image or type unset.
 */
public class Slide {
    public int type;
    public String image;

    private static final String TAG_IMAGE = "image";
    private static final String TAG_TYPE = "type";

    public Slide (JSONObject slide){
        try {
            this.image = slide.getString(TAG_IMAGE);
            this.type = slide.getInt(TAG_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-object elements are logged and omitted from the result.
     */
    public static ArrayList<Slide> fromJson(JSONArray jsonObjects){
        ArrayList<Slide> slides = new ArrayList<Slide>();
        for(int i = 0; i < jsonObjects.length(); i++){
            try {
                slides.add(new Slide(jsonObjects.getJSONObject(i)));
            } catch    (JSONException e) {
                e.printStackTrace();
            }
        }
        return slides;
    }
}
