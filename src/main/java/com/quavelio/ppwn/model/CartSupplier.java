/*
 * Holds one seller's section of a shopping cart, parsed from a JSON object in one of three modes
 * chosen by the from_cart constant. The full cart view reads the shipping address and items, the
 * header reads the seller name, icon and items, and the app summary reads the item count and total
 * price. Each mode fills its own subset of the public fields and leaves the rest at null or 0.
 * fromJsonCartHeader builds a list in header mode, and updateAddress later overwrites only the
 * address fields of an existing object.
 */
package com.quavelio.ppwn.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartSupplier {


    // data for toCart
    public static final int FROM_CART_VIEW = 0;
    public static final int FROM_CART_HEADER = 1;
    public static final int FROM_CART_VIEW_APP = 2;

    // general
    public int discount_flag;
    public String partner_view_uid;
    /**
     * Filled by Item.fromJsonCartView in view mode and by Item.fromJsonCartHeader in header mode;
     * it stays null in app mode and after the no-argument constructor.
     */
    public ArrayList<Item> items;
    public String supplier_view_uid;

    // big set
    public String name, address, phone_number;
    public String province_name, city_name, district_name;
    /**
     * Numeric region ids; a key that is absent or holds JSON null becomes 0 in every method that
     * reads it.
     */
    public int province, city, district;
    public String currency;
    /**
     * Read as ints from their own keys; an absent key gives 0.
     */
    public int use_expedition, use_dropship;

    // big get
    public Expedition expType;

    // small set
    public int total_item;
    /**
     * Read with getLong in app mode, so a total beyond the int range still fits.
     */
    public long total_price;

    // small get
    public String expedition;
    public String expedition_type;
    public int payment_type_id;
    public String payment_type_title;
    public String supplier_name;
    public String supplier_icon;
    public String parent_view_uid;
    public String origin_name;
    public int weight, origin;



    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_ITEMS = "items";
    private static final String TAG_SUPPLIER_VIEW_UID = "supplier_view_uid";
    /**
     * The name field is read from the full_name key, not from a key called name.
     */
    private static final String TAG_NAME = "full_name";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_CITY = "city";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_USE_EXPEDITION = "use_expedition";
    private static final String TAG_USE_DROPSHIP = "use_dropship";
    private static final String TAG_SUPPLIER_NAME = "supplier_name";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_SUPPLIER_ICON = "supplier_icon";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TOTAL_ITEM = "total_item";
    private static final String TAG_TOTAL_PRICE = "total_price";


    // constructor untuk set all value in cart view
    public CartSupplier() {
    }

    // constructor untuk get all value in cart view / get data by state
    public CartSupplier(JSONObject cartSupplier, int from_cart) throws JSONException {

        // cari cart view
        if (from_cart == FROM_CART_VIEW){

            // Every field but items is null-guarded, so an absent key gives null or 0, but a
            // missing items array throws, and the error is passed on to the caller.
            try {
                // isNull is true both for a missing key and for one holding JSON null, so either
                // case yields null here; only a present value reaches getString.
                this.name = (!cartSupplier.isNull(TAG_NAME) ? cartSupplier.getString(TAG_NAME) : null);
                this.address = (!cartSupplier.isNull(TAG_ADDRESS) ? cartSupplier.getString(TAG_ADDRESS) : null);
                this.phone_number = (!cartSupplier.isNull(TAG_PHONE_NUMBER) ? cartSupplier.getString(TAG_PHONE_NUMBER) : null);
                this.province_name = (!cartSupplier.isNull(TAG_PROVINCE_NAME) ? cartSupplier.getString(TAG_PROVINCE_NAME) : null);
                this.city_name = (!cartSupplier.isNull(TAG_CITY_NAME) ? cartSupplier.getString(TAG_CITY_NAME) : null);
                this.district_name = (!cartSupplier.isNull(TAG_DISTRICT_NAME) ? cartSupplier.getString(TAG_DISTRICT_NAME) : null);
                this.province = (!cartSupplier.isNull(TAG_PROVINCE) ? cartSupplier.getInt(TAG_PROVINCE) : 0);
                this.city = (!cartSupplier.isNull(TAG_CITY) ? cartSupplier.getInt(TAG_CITY) : 0);
                this.district = (!cartSupplier.isNull(TAG_DISTRICT) ? cartSupplier.getInt(TAG_DISTRICT) : 0);
                this.items = Item.fromJsonCartView(cartSupplier.getJSONArray(TAG_ITEMS));
                this.currency = (!cartSupplier.isNull(TAG_CURRENCY) ? cartSupplier.getString(TAG_CURRENCY) : null);
                this.use_expedition = (!cartSupplier.isNull(TAG_USE_EXPEDITION) ? cartSupplier.getInt(TAG_USE_EXPEDITION) : 0);
                this.use_dropship = (!cartSupplier.isNull(TAG_USE_DROPSHIP) ? cartSupplier.getInt(TAG_USE_DROPSHIP) : 0);
                this.supplier_view_uid = (!cartSupplier.isNull(TAG_SUPPLIER_VIEW_UID) ? cartSupplier.getString(TAG_SUPPLIER_VIEW_UID) : null);
                this.discount_flag = (!cartSupplier.isNull(TAG_DISCOUNT_FLAG) ? cartSupplier.getInt(TAG_DISCOUNT_FLAG) : 0);

            } catch (JSONException e) {
                // The exception is passed on, so the caller gets an error rather than a partly
                // filled object.
                e.printStackTrace();
                throw e;
            }
        }

        // cari cart header
        else if (from_cart == FROM_CART_HEADER) {

            // Header mode fills supplier_name and supplier_icon instead of the address fields. Its
            // unguarded items read sits mid-block; a failure is passed on, so fromJsonCartHeader
            // leaves that seller out.
            try {
                this.supplier_name = (!cartSupplier.isNull(TAG_SUPPLIER_NAME) ? cartSupplier.getString(TAG_SUPPLIER_NAME) : null);
                this.province_name = (!cartSupplier.isNull(TAG_PROVINCE_NAME) ? cartSupplier.getString(TAG_PROVINCE_NAME) : null);
                this.city_name = (!cartSupplier.isNull(TAG_CITY_NAME) ? cartSupplier.getString(TAG_CITY_NAME) : null);
                this.district_name = (!cartSupplier.isNull(TAG_DISTRICT_NAME) ? cartSupplier.getString(TAG_DISTRICT_NAME) : null);
                this.province = (!cartSupplier.isNull(TAG_PROVINCE) ? cartSupplier.getInt(TAG_PROVINCE) : 0);
                this.city = (!cartSupplier.isNull(TAG_CITY) ? cartSupplier.getInt(TAG_CITY) : 0);
                this.district = (!cartSupplier.isNull(TAG_DISTRICT) ? cartSupplier.getInt(TAG_DISTRICT) : 0);

                this.supplier_icon = (!cartSupplier.isNull(TAG_SUPPLIER_ICON) ? cartSupplier.getString(TAG_SUPPLIER_ICON) : null);
                this.supplier_view_uid = (!cartSupplier.isNull(TAG_SUPPLIER_VIEW_UID) ? cartSupplier.getString(TAG_SUPPLIER_VIEW_UID) : null);
                this.items = Item.fromJsonCartHeader(cartSupplier.getJSONArray(TAG_ITEMS));

                // parent_view_uid is set only in header mode; partner_view_uid is set here and in
                // app mode.
                this.parent_view_uid = (!cartSupplier.isNull(TAG_PARENT_VIEW_UID) ? cartSupplier.getString(TAG_PARENT_VIEW_UID) : null);
                this.partner_view_uid = (!cartSupplier.isNull(TAG_PARTNER_VIEW_UID) ? cartSupplier.getString(TAG_PARTNER_VIEW_UID) : null);


            } catch (JSONException e) {
                e.printStackTrace();
                throw e;
            }
        }

        // cari cart view app
        else if (from_cart == FROM_CART_VIEW_APP) {

            // App mode reads only these four summary fields. Here a read error is printed and not
            // passed on, so the constructor still returns, with fields after the failing one left
            // at 0. A from_cart value outside 0 to 2 matches no branch and returns an object with
            // every field at its default.
            try {
                this.discount_flag = (!cartSupplier.isNull(TAG_DISCOUNT_FLAG) ? cartSupplier.getInt(TAG_DISCOUNT_FLAG) : 0);
                this.total_item = (!cartSupplier.isNull(TAG_TOTAL_ITEM) ? cartSupplier.getInt(TAG_TOTAL_ITEM) : 0);
                // Example: {"total_item":3,"total_price":5000000000} gives total_item 3 and
                // total_price 5000000000, above Integer.MAX_VALUE, which getLong keeps intact.
                this.total_price = (!cartSupplier.isNull(TAG_TOTAL_PRICE) ? cartSupplier.getLong(TAG_TOTAL_PRICE) : 0);
                this.partner_view_uid = (!cartSupplier.isNull(TAG_PARTNER_VIEW_UID) ? cartSupplier.getString(TAG_PARTNER_VIEW_UID) : null);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    // untuk cartHeader
    public static ArrayList<CartSupplier> fromJsonCartHeader(JSONArray jsonObjects){

        // A new list on each call; an empty array gives an empty list.
        ArrayList<CartSupplier> cartSuppliers = new ArrayList<CartSupplier>();

        for (int i = 0; i < jsonObjects.length(); i++){
            try {
                // An element that fails, in getJSONObject or in the constructor, is printed and
                // skipped. With three elements where the second lacks items, the list holds two
                // entries in their original order.
                cartSuppliers.add(new CartSupplier(jsonObjects.getJSONObject(i), FROM_CART_HEADER));

            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        return cartSuppliers;
    }

    /**
     * Overwrites only the nine address fields, reading the same keys as view mode; items, totals
     * and ids are untouched. A read error is printed and ends the update, so fields assigned
     * before it hold new values and the rest keep their old ones.
     */
    public void updateAddress(JSONObject cartSupplier){

        try {
            this.name = (!cartSupplier.isNull(TAG_NAME) ? cartSupplier.getString(TAG_NAME) : null);
            this.address = (!cartSupplier.isNull(TAG_ADDRESS) ? cartSupplier.getString(TAG_ADDRESS) : null);
            this.phone_number = (!cartSupplier.isNull(TAG_PHONE_NUMBER) ? cartSupplier.getString(TAG_PHONE_NUMBER) : null);
            this.province_name = (!cartSupplier.isNull(TAG_PROVINCE_NAME) ? cartSupplier.getString(TAG_PROVINCE_NAME) : null);
            this.city_name = (!cartSupplier.isNull(TAG_CITY_NAME) ? cartSupplier.getString(TAG_CITY_NAME) : null);
            this.district_name = (!cartSupplier.isNull(TAG_DISTRICT_NAME) ? cartSupplier.getString(TAG_DISTRICT_NAME) : null);
            this.province = (!cartSupplier.isNull(TAG_PROVINCE) ? cartSupplier.getInt(TAG_PROVINCE) : 0);
            this.city = (!cartSupplier.isNull(TAG_CITY) ? cartSupplier.getInt(TAG_CITY) : 0);
            this.district = (!cartSupplier.isNull(TAG_DISTRICT) ? cartSupplier.getInt(TAG_DISTRICT) : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
