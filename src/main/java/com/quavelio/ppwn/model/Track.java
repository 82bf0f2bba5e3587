/*
 * Parses tracking events from JSON into Track objects with description, date and time kept as
 * strings. fromJsonOrderSellView builds one per array element, passing FROM_ORDER_SELL_VIEW as the
 * source.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shipment tracking event of a sold order: what happened, and its date and time as the courier
 * gives them.
 */
public class Track {

    /**
     * Only this source value makes the constructor read the JSON; any other leaves all three
     * fields null.
     */
    public static final int FROM_ORDER_SELL_VIEW = 0;

    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_DATE = "date";
    private static final String TAG_TIME = "time";

    public String description, date, time;

    /**
     * All three keys are required; a missing one stops parsing there, keeping earlier fields and
     * leaving later ones null.
     */
    public Track(JSONObject track, int source) {
        if (source == FROM_ORDER_SELL_VIEW) {
            try {
                this.description = track.getString(TAG_DESCRIPTION);
                this.date = track.getString(TAG_DATE);
                this.time = track.getString(TAG_TIME);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<Track> fromJsonOrderSellView(JSONArray jsonObjects) {
        ArrayList<Track> tracks = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                // Non-object elements throw here and are skipped, so the list can be shorter than
                // the array.
                tracks.add(new Track(jsonObjects.getJSONObject(i), FROM_ORDER_SELL_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tracks;
    }
}
