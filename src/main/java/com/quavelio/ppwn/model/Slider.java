package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A slide parsed from JSON. Both keys are required, and a failure leaves image or type unset.
 * component_view_uid is optional: the component a tap on the slide opens.
 */
public class Slider {
    public int type;
    public String image;
    public String component_view_uid;

    private static final String TAG_IMAGE = "image";
    private static final String TAG_TYPE = "type";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";

    public Slider (JSONObject slide){
        try {
            this.image = slide.getString(TAG_IMAGE);
            this.type = slide.getInt(TAG_TYPE);
            this.component_view_uid = slide.isNull(TAG_COMPONENT_VIEW_UID) ? null : slide.getString(TAG_COMPONENT_VIEW_UID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-object elements are logged and omitted from the result.
     */
    public static ArrayList<Slider> fromJson(JSONArray jsonObjects){
        ArrayList<Slider> slides = new ArrayList<Slider>();
        for(int i = 0; i < jsonObjects.length(); i++){
            try {
                slides.add(new Slider(jsonObjects.getJSONObject(i)));
            } catch    (JSONException e) {
                e.printStackTrace();
            }
        }
        return slides;
    }
}
