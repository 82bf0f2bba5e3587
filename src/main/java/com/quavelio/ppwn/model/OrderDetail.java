/*
 * Holds one line of an order: title, image, unit price and quantity, plus optional trip data such
 * as origin and destination addresses, coordinates and distance, a category code and a service id.
 * The constructor parses its JSON object only when given FROM_DETAIL; any other value leaves every
 * field at its default. fromJsonDetail maps a JSON array to a list of these.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail {

    /**
     * The only parsing mode the constructor accepts.
     */
    public static final int FROM_DETAIL = 0;

    // category
    public static final int CATEGORY_PRODUCT = 0;
    public static final int CATEGORY_SERVICE = 1;
    public static final int CATEGORY_COURRIER = 2;
    public static final int CATEGORY_PLACE = 3;

    /**
     * Category codes run 0 to 3 and then 5; no constant here has the value 4.
     */
    public static final int CATEGORY_COURRIER_SERVICE = 5;

    // big set
    public String title, image, currency;
    /**
     * Read with getLong, so a price beyond the int range still fits.
     */
    public long price;
    public int quantity;


    // big get
    public String origin_address, destination_address, distance_text;
    public int distance;
    /**
     * Each coordinate reads as 0.0 when absent, the same value as a real point at latitude 0,
     * longitude 0.
     */
    public double origin_lat, origin_lng, destination_lat, destination_lng;
    public int category;
    public String service_id;
    public String text_quantity;


    private static final String TAG_TITLE = "title";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_DISTANCE_TEXT = "distance_text";
    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_SERVICE_ID = "service_id";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";


    // constructor untuk get all value
    public OrderDetail(JSONObject orderDetail, int from_detail) throws JSONException {

        // cari order detail
        if (from_detail == FROM_DETAIL){

            // The first five reads are required. A missing key among them throws, and the error is
            // passed on, so fromJsonDetail leaves out a line it can't read whole.
            try {
                this.title = orderDetail.getString(TAG_TITLE);
                this.image = orderDetail.getString(TAG_IMAGE);
                this.currency = orderDetail.getString(TAG_CURRENCY);
                this.price = orderDetail.getLong(TAG_PRICE);
                this.quantity = orderDetail.getInt(TAG_QUANTITY);
                // From here every key is optional: absent or JSON null gives null for strings, 0
                // for distance and 0.0 for coordinates.
                this.origin_address = (!orderDetail.isNull(TAG_ORIGIN_ADDRESS) ? orderDetail.getString(TAG_ORIGIN_ADDRESS) : null);
                this.destination_address = (!orderDetail.isNull(TAG_DESTINATION_ADDRESS) ? orderDetail.getString(TAG_DESTINATION_ADDRESS) : null);
                this.distance_text = (!orderDetail.isNull(TAG_DISTANCE_TEXT) ? orderDetail.getString(TAG_DISTANCE_TEXT) : null);
                this.distance = (!orderDetail.isNull(TAG_DISTANCE) ? orderDetail.getInt(TAG_DISTANCE) : 0);
                this.origin_lat = (!orderDetail.isNull(TAG_ORIGIN_LAT) ? orderDetail.getDouble(TAG_ORIGIN_LAT) : 0.0);
                this.origin_lng = (!orderDetail.isNull(TAG_ORIGIN_LNG) ? orderDetail.getDouble(TAG_ORIGIN_LNG) : 0.0);
                this.destination_lat = (!orderDetail.isNull(TAG_DESTINATION_LAT) ? orderDetail.getDouble(TAG_DESTINATION_LAT) : 0.0);
                this.destination_lng = (!orderDetail.isNull(TAG_DESTINATION_LNG) ? orderDetail.getDouble(TAG_DESTINATION_LNG) : 0.0);
                // A missing category defaults to CATEGORY_PRODUCT.
                this.category = (!orderDetail.isNull(TAG_CATEGORY) ? orderDetail.getInt(TAG_CATEGORY) : CATEGORY_PRODUCT);
                // Kept as a string, and an absent key gives the string "-1", not null; for
                // example, an object with no service_id key leaves service_id equal to "-1".
                this.service_id = (!orderDetail.isNull(TAG_SERVICE_ID) ? orderDetail.getString(TAG_SERVICE_ID) : "-1");
                this.text_quantity = (!orderDetail.isNull(TAG_TEXT_QUANTITY) ? orderDetail.getString(TAG_TEXT_QUANTITY) : null);

            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    // untuk order detail
    public static ArrayList<OrderDetail> fromJsonDetail(JSONArray jsonObjects){

        ArrayList<OrderDetail> orderDetails = new ArrayList<OrderDetail>();

        // An element that fails, such as one without price, is printed and skipped. The rest keep
        // their order, and an empty array gives an empty list.
        for (int i = 0; i < jsonObjects.length(); i++){
            try {
                orderDetails.add(new OrderDetail(jsonObjects.getJSONObject(i), FROM_DETAIL));

            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        return orderDetails;
    }
}
