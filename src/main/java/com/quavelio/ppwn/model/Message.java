/*
 * Reads messages from JSON in two shapes. Conversation rows carry only the shown end and the text,
 * while header rows also carry the conversation's from and to ends. The public factories choose
 * the shape and share one private loop. Optional keys fall back to 0 or null; the four header keys
 * are required.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message: the end it shows (type 0 a partner, 1 an app, 2 a user; its name and photo), the text
 * and when. In a conversation that end is the writer; in a header row it is the other end, the
 * text is the last message, and from/to are the conversation's two ends.
 */
public class Message {
    private static final String TAG_TYPE = "type";
    private static final String TAG_NAME = "name";
    private static final String TAG_PHOTO = "photo";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";

    public static final int FROM_CONVERSATION = 0;
    public static final int FROM_HEADER = 1;

    public int type;
    public String name;
    public String photo;
    public String message;
    public String creation_date;
    public int from_type;
    public String from_view_uid;
    public int to_type;
    /**
     * In conversation rows, from_type and to_type stay 0 and the two view_uid fields stay null.
     */
    public String to_view_uid;

    public Message(JSONObject object, int src) {
        try {
            type = object.isNull(TAG_TYPE) ? 0 : object.getInt(TAG_TYPE);
            name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
            photo = object.isNull(TAG_PHOTO) ? null : object.getString(TAG_PHOTO);
            message = object.isNull(TAG_MESSAGE) ? null : object.getString(TAG_MESSAGE);
            creation_date = object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE);
            // Header keys are read with plain getters, so a missing one throws. The fields read
            // above are kept, and the header fields from that point on stay 0 or null. Example: a
            // header row without to_type keeps from_type and from_view_uid but leaves to_type 0
            // and to_view_uid null.
            if (src == FROM_HEADER) {
                from_type = object.getInt(TAG_FROM_TYPE);
                from_view_uid = object.getString(TAG_FROM_VIEW_UID);
                to_type = object.getInt(TAG_TO_TYPE);
                to_view_uid = object.getString(TAG_TO_VIEW_UID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an element that is not a JSON object is skipped. Every object adds a message, complete
     * or not, in array order.
     */
    private static ArrayList<Message> fromJson(JSONArray jsonObjects, int src) {
        ArrayList<Message> messages = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                messages.add(new Message(jsonObjects.getJSONObject(i), src));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    public static ArrayList<Message> fromConversation(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_CONVERSATION);
    }

    public static ArrayList<Message> fromHeader(JSONArray jsonObjects) {
        return fromJson(jsonObjects, FROM_HEADER);
    }
}
