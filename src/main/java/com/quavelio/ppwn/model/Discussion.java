/*
 * Reads discussion entries from JSON. The two public factories each pick a source constant and go
 * through the same private loop, so item and account discussions are read from the same keys.
 * Every key is optional: a missing or null key gives 0 or null.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discussion: who wrote it (type 0 a user, otherwise the seller's app), what and when.
 */
public class Discussion {
    private static final String TAG_TYPE = "type";
    private static final String TAG_PHOTO = "photo";
    private static final String TAG_NAME = "name";
    private static final String TAG_COMMENT = "comment";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_VIEW_UID = "view_uid";

    public static final int FROM_ITEM_DISCUSSION = 0;
    public static final int FROM_ACCOUNT_DISCUSSION = 1;

    public int type;
    public String photo;
    public String name;
    public String comment;
    public String creation_date;
    public String view_uid;

    /**
     * A non-integer type throws at the first read, so every later field stays null.
     */
    public Discussion(JSONObject object, int src) {
        try {
            // A missing or null type gives 0, which reads as a user entry.
            type = object.isNull(TAG_TYPE) ? 0 : object.getInt(TAG_TYPE);
            photo = object.isNull(TAG_PHOTO) ? null : object.getString(TAG_PHOTO);
            name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
            comment = object.isNull(TAG_COMMENT) ? null : object.getString(TAG_COMMENT);
            creation_date = object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE);
            view_uid = object.isNull(TAG_VIEW_UID) ? null : object.getString(TAG_VIEW_UID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elements that are not JSON objects are printed and skipped. The rest keep array order, and
     * each receives the src passed in.
     */
    private static ArrayList<Discussion> fromJson(JSONArray jsonObjects, int src) {
        ArrayList<Discussion> discussions = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                discussions.add(new Discussion(jsonObjects.getJSONObject(i), src));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return discussions;
    }

    /**
     * Parses an item's discussion list; an empty array gives an empty list.
     */
    public static ArrayList<Discussion> fromItemDiscussion(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_ITEM_DISCUSSION);
    }

    public static ArrayList<Discussion> fromAccountDiscussion(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_ACCOUNT_DISCUSSION);
    }
}
