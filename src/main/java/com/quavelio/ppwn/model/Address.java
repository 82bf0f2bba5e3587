/*
 * Reads a delivery address from a JSON object. Any region id that is absent or null keeps -1, and
 * absent text gives null. Keys are read in field order inside one try, so a bad value stops the
 * reading at that key.
 */
package com.quavelio.ppwn.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's delivery address. A province, city or district of -1 is not chosen yet.
 */
public class Address {
    public static final int FROM_USER_ADDRESS = 0;

    private static final String TAG_NAME = "full_name";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_DISTRICT_NAME = "district_name";

    public String name, address, phone_number;
    /**
     * -1 is kept both by this initializer and by the isNull checks below, so it survives a missing
     * key and an early parse failure.
     */
    public int province = -1, city = -1, district = -1;
    public String province_name, city_name, district_name;

    /**
     * Example: if "district" holds a non-numeric string, getInt throws and the exception is
     * printed. district stays -1 and the three name fields stay null, while name, address,
     * phone_number, province and city are kept.
     */
    public Address(JSONObject object, int source) {
        try {
            name = object.isNull(TAG_NAME) ? null : object.getString(TAG_NAME);
            address = object.isNull(TAG_ADDRESS) ? null : object.getString(TAG_ADDRESS);
            phone_number = object.isNull(TAG_PHONE_NUMBER) ? null : object.getString(TAG_PHONE_NUMBER);
            province = object.isNull(TAG_PROVINCE) ? -1 : object.getInt(TAG_PROVINCE);
            city = object.isNull(TAG_CITY) ? -1 : object.getInt(TAG_CITY);
            district = object.isNull(TAG_DISTRICT) ? -1 : object.getInt(TAG_DISTRICT);
            province_name = object.isNull(TAG_PROVINCE_NAME) ? null : object.getString(TAG_PROVINCE_NAME);
            city_name = object.isNull(TAG_CITY_NAME) ? null : object.getString(TAG_CITY_NAME);
            district_name = object.isNull(TAG_DISTRICT_NAME) ? null : object.getString(TAG_DISTRICT_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
