/*
 * Turns the server's JSON for an order into an Order with public fields, and a JSON array into a
 * list of them. Only unique_id is read as required; every other key falls back to null or 0 when
 * it is absent or JSON null. A parse failure is logged rather than thrown, so callers always get
 * an object, possibly with fields left at their defaults.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the server describes it. order_status 1 is an order awaiting payment; an order with
 * driver_flag 1 is carried by a driver (driver_name) once one takes it.
 */
public class Order {
    /**
     * Keys of the server's JSON object; each is read once, by the constructor.
     */
    private static final String TAG_ORDER_NO = "order_no";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_SUPPLIER_ICON = "supplier_icon";
    private static final String TAG_CREATION_DATE = "creation_date";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_TOTAL_PRICE = "total_price";
    private static final String TAG_CUSTOMER_NAME = "customer_name";
    /**
     * The status travels under the JSON key "status", not "order_status".
     */
    private static final String TAG_ORDER_STATUS = "status";
    private static final String TAG_CONFIRMATION_CODE = "confirmation_code";
    private static final String TAG_BCA_ACCOUNT_NUMBER = "bca_account_number";
    private static final String TAG_BCA_ACCOUNT_NAME = "bca_account_name";
    private static final String TAG_REJECT_DAY = "reject_day";
    private static final String TAG_REJECT_DATE = "reject_date";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_DRIVER_NAME = "driver_name";
    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";

    /**
     * Values of order_status; a missing status leaves 0, which matches none of them.
     */
    public static final int STATUS_WAITING_PAYMENT = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_SENT = 3;

    public String order_no;
    public String unique_id;
    public String supplier_icon;
    public String creation_date;
    public String currency;
    /**
     * A missing or null total_price reads as 0, the same value as a real zero price.
     */
    public long total_price;
    public String customer_name;
    public int order_status;
    public String confirmation_code;
    public String bca_account_number;
    public String bca_account_name;
    public int reject_day;
    public String reject_date;
    public int driver_flag;
    public String driver_name;
    public String driver_license_plate;

    /**
     * Fields are filled in order; a JSONException stops at the failing key, so every field after
     * it keeps its default while earlier ones stay set.
     */
    public Order(JSONObject object) {
        try {
            // getString throws when unique_id is absent, and because it comes first, such an order
            // keeps every field at null or 0.
            unique_id = object.getString(TAG_UNIQUE_ID);
            // isNull is true both for a missing key and for JSON null, so
            // {"unique_id":"u1","status":2} yields order_status 2, total_price 0 and order_no
            // null.
            order_no = object.isNull(TAG_ORDER_NO) ? null : object.getString(TAG_ORDER_NO);
            supplier_icon = object.isNull(TAG_SUPPLIER_ICON) ? null : object.getString(TAG_SUPPLIER_ICON);
            creation_date = object.isNull(TAG_CREATION_DATE) ? null : object.getString(TAG_CREATION_DATE);
            currency = object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY);
            total_price = object.isNull(TAG_TOTAL_PRICE) ? 0 : object.getLong(TAG_TOTAL_PRICE);
            customer_name = object.isNull(TAG_CUSTOMER_NAME) ? null : object.getString(TAG_CUSTOMER_NAME);
            order_status = object.isNull(TAG_ORDER_STATUS) ? 0 : object.getInt(TAG_ORDER_STATUS);
            confirmation_code = object.isNull(TAG_CONFIRMATION_CODE) ? null : object.getString(TAG_CONFIRMATION_CODE);
            bca_account_number = object.isNull(TAG_BCA_ACCOUNT_NUMBER) ? null : object.getString(TAG_BCA_ACCOUNT_NUMBER);
            bca_account_name = object.isNull(TAG_BCA_ACCOUNT_NAME) ? null : object.getString(TAG_BCA_ACCOUNT_NAME);
            reject_day = object.isNull(TAG_REJECT_DAY) ? 0 : object.getInt(TAG_REJECT_DAY);
            reject_date = object.isNull(TAG_REJECT_DATE) ? null : object.getString(TAG_REJECT_DATE);
            driver_flag = object.isNull(TAG_DRIVER_FLAG) ? 0 : object.getInt(TAG_DRIVER_FLAG);
            driver_name = object.isNull(TAG_DRIVER_NAME) ? null : object.getString(TAG_DRIVER_NAME);
            driver_license_plate = object.isNull(TAG_DRIVER_LICENSE_PLATE) ? null : object.getString(TAG_DRIVER_LICENSE_PLATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the array's order; an element that is not a JSON object makes getJSONObject throw, and
     * it is logged and left out, so the list can be shorter than the array.
     */
    public static ArrayList<Order> fromJson(JSONArray jsonObjects) {
        ArrayList<Order> orders = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                orders.add(new Order(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orders;
    }
}
