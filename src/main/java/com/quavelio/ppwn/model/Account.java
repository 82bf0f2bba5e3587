/*
 * Builds an account from one JSON object, reading only the group of keys that matches the given
 * source constant: profile and balance, driver record with its orders, or partner order. Fields
 * outside the chosen group keep Java defaults (null or 0), so callers should read only the group
 * they asked for. Parsing stops at the first key whose value has the wrong type. The exception is
 * printed, and the fields read before it keep their values.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's account. Which fields get filled depends on the source passed to the constructor:
 * the profile with its balance, the driver record, or the partner record.
 */
public class Account {
    private static final String TAG_NAME = "name";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_BALANCE_TOTAL = "balance_total";
    private static final String TAG_DRIVER_MODEL = "driver_model";
    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_DRIVER_TYPE = "driver_type";
    private static final String TAG_ORDERS = "orders";
    private static final String TAG_ORDER = "order";
    private static final String TAG_PARTNER_ORDER = "partner_order";

    public static final int FROM_PROFILE = 0;
    public static final int FROM_DRIVER = 2;
    public static final int FROM_PARTNER = 6;

    public String name;
    public String username;
    public String app_name;
    public String currency;
    public long balance_total;
    public String driver_model;
    public String driver_license_plate;
    public int driver_order;
    public int driver_status;
    public int driver_type;
    /**
     * Filled only from the driver source, by Order.fromJson on the "orders" array. It is null when
     * that key is absent or null, or when any other source was given.
     */
    public ArrayList<Order> orders;
    public Order order;
    public int partner_order;

    /**
     * Leaves every field at its default; the fields are public and are set by the caller.
     */
    public Account() {
    }

    /**
     * A src other than FROM_PROFILE, FROM_DRIVER or FROM_PARTNER matches no branch and fills
     * nothing. Each key is tested with isNull first, so an absent or JSON-null key gives null or 0
     * instead of throwing.
     */
    public Account(JSONObject object, int src) {
        try {
            if (src == FROM_PROFILE) {
                name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
                username = object.isNull(TAG_USERNAME) ? null : object.getString(TAG_USERNAME);
                app_name = object.isNull(TAG_APP_NAME) ? null : object.getString(TAG_APP_NAME);
                currency = object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY);
                balance_total = object.isNull(TAG_BALANCE_TOTAL) ? 0 : object.getLong(TAG_BALANCE_TOTAL);
            } else if (src == FROM_DRIVER) {
                driver_model = object.isNull(TAG_DRIVER_MODEL) ? null : object.getString(TAG_DRIVER_MODEL);
                driver_license_plate = object.isNull(TAG_DRIVER_LICENSE_PLATE) ? null : object.getString(TAG_DRIVER_LICENSE_PLATE);
                driver_order = object.isNull(TAG_DRIVER_ORDER) ? 0 : object.getInt(TAG_DRIVER_ORDER);
                driver_status = object.isNull(TAG_DRIVER_STATUS) ? 0 : object.getInt(TAG_DRIVER_STATUS);
                driver_type = object.isNull(TAG_DRIVER_TYPE) ? 0 : object.getInt(TAG_DRIVER_TYPE);
                orders = object.isNull(TAG_ORDERS) ? null : Order.fromJson(object.getJSONArray(TAG_ORDERS));
                order = object.isNull(TAG_ORDER) ? null : new Order(object.getJSONObject(TAG_ORDER));
            } else if (src == FROM_PARTNER) {
                partner_order = object.isNull(TAG_PARTNER_ORDER) ? 0 : object.getInt(TAG_PARTNER_ORDER);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
