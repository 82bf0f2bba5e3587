/*
 * Turns JSON objects from the server into Item instances, a flat holder of public fields for
 * products, services, courrier offers, places and other list entries. The constructor takes a
 * source code (one of the FROM_ constants) and reads only the keys that source's payload carries,
 * leaving every other field at its initializer. The static fromJson helpers loop over a JSONArray
 * and call that constructor with a fixed source, either building a new list or appending to the
 * one passed in. Category and sub-category ids are turned into positions in
 * Utility.ItemCategoryEnum by two private lookups, and place items call back into the list helpers
 * to build their children.
 */
package com.quavelio.ppwn.model;

import android.net.Uri;

import com.quavelio.ppwn.hlp.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All data sits in public mutable fields that callers read and write directly; there are no
 * getters. An Item built with the no-argument constructor holds the same values as one built from
 * JSON with an unmatched source code: five null image slots, seven null schedule slots, -1 for
 * category, sub-category and location ids, and zero, false or null elsewhere.
 */
public class Item {
    // View uid
    private static final String TAG_VIEW_UID = "view_uid";
    // item
    private static final String TAG_TITLE = "title";
    // item image
    private static final String TAG_IMAGE = "image";
    /**
     * Key for each image slot, in slot order: index 0 reuses TAG_IMAGE, so images[MAIN_IMAGE] and
     * images[0] read the same key. Loops index this array with the same i as images, so its length
     * has to stay equal to N_IMAGES for those loops to stay in range.
     */
    private static final String[] TAG_IMAGES = new String[]{TAG_IMAGE, "image2", "image3", "image4", "image5"};
    // item price
    private static final String TAG_PRICE = "price";
    // item currency
    private static final String TAG_CURRENCY = "currency";
    // item purchasable
    private static final String TAG_PURCHASABLE = "purchasable";
    // item content
    private static final String TAG_CONTENT = "content";
    // item category
    private static final String TAG_CATEGORY = "category_id";
    // item sub category
    private static final String TAG_SUB_CATEGORY = "sub_category_id";
    // item quantity
    private static final String TAG_QUANTITY = "quantity";
    // item weight
    private static final String TAG_WEIGHT = "weight";
    // item location
    private static final String TAG_PROVINCE = "province";
    /**
     * Province, city and district ids are read as ints; a null or absent key gives 0, not the -1
     * the fields start with.
     */
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    //item locaion name
    private static final String TAG_PROVINCE_NAME = "province_name";
    /**
     * Display names that travel with the ids; a null value becomes a Java null.
     */
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_DISTRICT_NAME = "district_name";
    // item use quantity
    private static final String TAG_USE_QUANTITY = "use_quantity";
    // item use expedition
    private static final String TAG_USE_EXPEDITION = "use_expedition";
    // item use variatan
    private static final String TAG_USE_VARIANT = "use_variant";
    // item type
    private static final String TAG_TYPE = "type";
    // item expedition
    private static final String TAG_EXPEDITION = "expedition";
    // item app name
    private static final String TAG_APP_NAME = "app_name";
    // item app icon
    private static final String TAG_APP_ICON = "app_icon";
    // item sold
    private static final String TAG_SOLD = "sold";
    // item seen
    private static final String TAG_SEEN = "seen";
    // item like
    private static final String TAG_LIKE = "num_like";
    // item flag like
    private static final String TAG_FLAG_LIKE = "flag_like";
    // item review rating
    private static final String TAG_REVIEW_RATING = "review_rating";
    // item review count
    private static final String TAG_REVIEW_COUNT = "review_count";
    // item seller rating rating
    private static final String TAG_SELLER_RATING = "seller_rating";
    // item seller discussion rate
    private static final String TAG_SELLER_DISCUSSION_RATE = "seller_discussion_rate";
    //seller message rate
    private static final String TAG_SELLER_MESSAGE_RATE = "seller_message_rate";
    //app view uid
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    // discussion count
    private static final String TAG_DISCUSSION_COUNT = "discussion_count";
    // item share
    private static final String TAG_SHARE = "share";
    // user name
    private static final String TAG_USER_NAME = "user_name";
    private static final String TAG_USER_PHONE = "user_phone";
    // item reviews
    private static final String TAG_REVIEWS = "reviews";

    // working hour day
    private static final String[] TAG_DAYS = new String[]{"day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"};
    // working hour starttime
    private static final String[] TAG_START_HOURS = new String[]{"day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour", "day5_start_hour", "day6_start_hour", "day7_start_hour"};
    // working minutestarttime
    private static final String[] TAG_START_MINUTES = new String[]{"day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute", "day5_start_minute", "day6_start_minute", "day7_start_minute"};
    // working hour endtime
    private static final String[] TAG_END_HOURS = new String[]{"day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour", "day5_end_hour", "day6_end_hour", "day7_end_hour"};
    // working minute endtime
    private static final String[] TAG_END_MINUTES = new String[]{"day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute", "day5_end_minute", "day6_end_minute", "day7_end_minute"};
    // item oprating hour
    private static final String TAG_WORKING_HOUR = "working_hour";
    // item by appointment
    private static final String TAG_BY_APPOINTMENT = "by_appointment";
    // item min price
    private static final String TAG_MIN_PRICE = "min_price";
    // item lokasi awal / lokasi user
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    // latitude
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    /**
     * Origin and destination coordinates are read as doubles and fall back to 0 when the key is
     * null or absent.
     */
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    // origin address
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    // set lokasi penginpiman
    private static final String TAG_SET_EXPEDITION_FLAG = "set_expedition_flag";
    // item lokasi tujuan
    private static final String TAG_SET_DESTINATION_FLAG = "set_destination_flag";
    // latitude
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    // longitude
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    // destination address
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    // premium flag
    private static final String TAG_PREMIUM_FLAG = "premium_flag";
    // courrier warning
    private static final String TAG_COURRIER_SHOW_WARNING = "courrier_show_warning";
    // driver flag
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    // item list hide info like
    private static final String TAG_HIDE_INFO_LIKE = "hide_info_like";
    // item list hide info
    private static final String TAG_HIDE_INFO = "hide_info";
    // item list hide info seller
    private static final String TAG_HIDE_INFO_SELLER = "hide_info_seller";
    // item list hide info product
    private static final String TAG_HIDE_INFO_PRODUCT = "hide_info_product";
    // item list hide info rating
    private static final String TAG_HIDE_INFO_RATING = "hide_info_rating";
    // item list hide info message
    private static final String TAG_HIDE_INFO_MESSAGE = "hide_info_message";
    // item list hide info menu
    private static final String TAG_HIDE_INFO_MENU = "hide_info_menu";
    // courrier type
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    // item price custom
    private static final String TAG_PRICE_CUSTOM = "price_custom";
    // item add service
    private static final String TAG_ADD_SERVICE = "add_service";
    // item max distance
    private static final String TAG_MAX_DISTANCE = "max_distance";
    // item component name
    private static final String TAG_COMPONENT_NAME = "component_name";
    // item component view uid
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    // item parent view uid
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    // item parent name
    private static final String TAG_PARENT_NAME = "parent_name";
    // id cart
    private static final String TAG_CART_UNIQUE_ID = "cart_unique_id";
    // qty
    private static final String TAG_QTY = "qty";
    // max qty
    private static final String TAG_MAX_QTY = "max_qty";
    //list view uid
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    // column display
    private static final String TAG_COL_NUM = "col_num";
    // style
    private static final String TAG_STYLE = "style";
    // list product variant
    private static final String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";
    // variant id
    private static final String TAG_VARIANT_VIEW_UID = "variant_view_uid";
    // harga sebelum diskon
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    // text beli
    private static final String TAG_TEXT_BUY = "text_buy";
    // unique id
    private static final String TAG_UNIQUE_ID = "unique_id";
    // discount flag
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    // partner view uid
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    // is Open
    private static final String TAG_IS_OPEN = "is_open";
    // close status
    private static final String TAG_CLOSE_STATUS = "close_status";
    // copywriting
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    // item hide image
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag";
    // item header
    private static final String TAG_HEADER = "header";
    // item checked
    private static final String TAG_CHECKED = "checked";
    //label search
    private static final String TAG_LABEL_SEARCH = "label_search";
    // list product content
    private static final String TAG_LIST_CHILDREN = "list_children";
    // Items list courrier price
    private static final String TAG_LIST_COURRIER_PRICE  = "list_courrier_price";
    /**
     * Read only when type is TYPE_COURRIER; the item-view branch checks isNull first while the
     * update branch calls getJSONArray directly, so there the key has to be present for the later
     * fields to be read.
     */
    private static final String TAG_LIST_COURRIER_SERVICE = "list_courrier_service";
    /**
     * Paging keys use camel case, unlike the rest, and are read only for TYPE_PLACE items.
     */
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_NUM_PAGE = "numPage";
    /**
     * A null or absent status is read as 1.
     */
    private static final String TAG_STATUS = "status";
    // Courrier service
    public static int COURRIER_TYPE_MOTOR = 0;
    /**
     * Numbering for courrier_type; the constructor copies that field straight from JSON,
     * defaulting to 0, which equals COURRIER_TYPE_MOTOR.
     */
    public static int COURRIER_TYPE_CAR = 1;
    public static int COURRIER_TYPE_MINI_TRUCK = 2;
    public static int COURRIER_TYPE_TRUCK = 3;
    public static int COURRIER_TYPE_MINI_BUS = 4;
    public static int COURRIER_TYPE_BUS = 5;
    public static int COURRIER_TYPE_TRICYCLE = 6;
    public static int COURRIER_TYPE_SERVICE = 7;
    public static int COURRIER_TYPE_OTHER = 8;

    /**
     * N_IMAGES sizes images, imagesUri and TAG_IMAGES. N_WORKING_HOURS sizes workingHours and the
     * per-day key arrays.
     */
    public static final int MAIN_IMAGE = 0;
    public static final int N_IMAGES = 5;
    public static final int N_WORKING_HOURS = 7;

    // VALUE
    public static final int UPDATE = 1;
    public static final int CREATE = 0;
    // item type
    public static final int TYPE_PRODUCT = 0;
    /**
     * Values of the type field. The constructor checks TYPE_PRODUCT, TYPE_COURRIER and TYPE_PLACE
     * to decide which nested lists to parse; branches that read type with an isNull guard default
     * it to 0, which is TYPE_PRODUCT.
     */
    public static final int TYPE_SERVICE = 1;
    public static final int TYPE_BLOG = 2;
    public static final int TYPE_COURRIER = 3;
    public static final int TYPE_PLACE = 4;
    public static final int TYPE_PPOB = 5;
    public static final int TYPE_LINK = 6;
    public static final int TYPE_WIDGET = 7;
    public static final int TYPE_CTA = 8;
    // item use expedition
    public static final int USE_EXPEDITION_YES = 1;
    // App use quantity
    public static int APP_USE_QUANTITY_YES = 1;
    /**
     * Possible values of app_use_quantity; a null use_quantity key gives 0, matching
     * APP_USE_QUANTITY_NO.
     */
    public static int APP_USE_QUANTITY_NO = 0;
    // Source code
    public static final int FROM_HOME = 0;
    public static final int FROM_VIEW_MY_COMPONENT_LIST = 1;
    public static final int FROM_UPDATE_MY_LIST = 2;
    public static final int FROM_FEED_PRODUCT_POPULAR = 3;
    public static final int FROM_FEED_PRODUCT_RECOMMENDATION = 4;
    public static final int FROM_FEED_PRODUCT_OTHER = 5;
    // Item View
    public static final int FROM_ITEM_VIEW = 6;
    // Cart View
    public static final int FROM_CART_VIEW = 7;
    public static final int FROM_CATEGORY_PRODUCT = 8;
    public static final int FROM_VIEW_MY_APP_LAYOUT = 9;
    public static final int FROM_SEARCH_PRODUCT = 10;
    public static final int FROM_CART_HEADER = 11;
    public static final int FROM_APP_VIEW = 12;
    public static final int FROM_APP_LIST_VIEW = 13;
    public static final int FROM_MY_LIST_SUBMENU = 14;
    public static final int FROM_CART_PPOB_VIEW = 15;
    public static final int FROM_PARTNER_PRODUCT_VIEW = 16;

    /**
     * component_name and parent_name are filled only by the FROM_UPDATE_MY_LIST branch;
     * component_view_uid is also read for FROM_PARTNER_PRODUCT_VIEW and parent_view_uid for
     * FROM_ITEM_VIEW.
     */
    public String component_view_uid;
    public String component_name;
    public String parent_view_uid;
    public String parent_name;
    /**
     * view_uid normally comes from the view_uid key, but the cart branches fill it from
     * list_view_uid instead.
     */
    public String view_uid;
    public String title;

    /**
     * Fixed-size slots; most branches fill only images[MAIN_IMAGE], while the update and item-view
     * branches fill all five.
     */
    public String[] images = new String[N_IMAGES];
    /**
     * Not filled by any code in this class; each slot starts null.
     */
    public Uri[] imagesUri = new Uri[N_IMAGES];
    public boolean[] uploadFlag;
    /**
     * Price is a long, and a null or absent price becomes 0 in every branch that reads it.
     */
    public long price;
    public String currency;
    public boolean purchasable;
    public String content;
    /**
     * Holds a position in Utility.ItemCategoryEnum.values(), not the server's id: getCategory maps
     * the id and gives -1 if no constant matches, while a null key gives 0.
     */
    public int category = -1;
    /**
     * Position inside the chosen category's sub-category array, found by getSubCategory; -1 means
     * no match or no valid category position.
     */
    public int sub_category = -1;
    public int quantity;
    public int weight;
    public int province = -1;
    public int city = -1;
    public int district = -1;
    public String province_name;
    public String city_name;
    public String district_name;
    public int app_use_quantity = 0;
    public int app_use_expedition = 0;
    public int type;
    public String expedition;
    public String app_name;
    public String app_icon;
    public String component_unique_id;
    public int sold;
    public int seen;
    public int like;
    public boolean flag_like;
    public int review_rating;
    public int review_count;
    public int seller_rating;
    public int seller_discussion_rate;
    public int seller_message_rate;
    /**
     * Filled from app_view_uid by the app view, app list and item-view branches, null when the key
     * is null.
     */
    public String app_view_uid;
    public int discussion_count;
    public String share;
    public String user_name;
    public String user_phone;
    /**
     * Slots stay null unless the FROM_UPDATE_MY_LIST or FROM_ITEM_VIEW branch runs, which create
     * one Schedule per day in day order; reading workingHours[i] on other items yields null.
     */
    public Schedule[] workingHours = new Schedule[N_WORKING_HOURS];

    public boolean working_hour;
    public boolean by_appoinment;
    public long min_price;
    public boolean set_origin_flag;
    public double origin_lat;
    public double origin_lng;
    public String origin_address;
    public boolean set_expedition_flag;
    public boolean set_destination_flag;
    public double destination_lat;
    public double destination_lng;
    public String destination_address;
    public boolean premium_flag;
    public boolean courrier_show_warning;
    public int courrier_type;
    public boolean price_custom;
    public boolean add_service;
    public boolean use_variant;
    /**
     * Falls back to 10000 when the JSON value is null or absent.
     */
    public int max_distance;
    public int style;
    /**
     * These three lists stay null unless type and source call for them: variants for TYPE_PRODUCT
     * on update or when use_variant is set on item view, courrier prices and services for
     * TYPE_COURRIER.
     */
    public ArrayList<ListProductVariant> listProductVariants;
    public ArrayList<ListCourrierPrice> listCourrierPrices;
    public ArrayList<ListCourrierService> listCourrierServices;
    /**
     * For TYPE_PLACE items these come from JSON with 0 on null; the update branch sets both to 1
     * for other types.
     */
    public int currentPage;
    public int numPage;
    public int status;

    /**
     * Child entries of a TYPE_PLACE item, parsed as component-list items on update and as app-list
     * items on item view. For non-place items the update branch stores an empty list, but the
     * item-view branch leaves it null.
     */
    public ArrayList<Item> listChildren;
    // Untuk list discovery
    public int hide_info_like;
    public int hide_info;
    public int hide_info_seller;
    public int hide_info_product;
    public int hide_info_rating;
    public int hide_info_message;
    public int hide_info_menu;
    public int driver_flag;
    /**
     * Only the item-view branch fills this, and there the reviews key has to hold an array.
     */
    public ArrayList<Review> reviews;
    /**
     * Defaults to 3 when null or absent.
     */
    public int col_num;
    public int header;
    public String variant_view_uid;
    public String parent_unique_id;
    public String partner_view_uid;
    public int discount_flag;
    /**
     * Defaults to 1 when null or absent; close_status beside it is a string or null.
     */
    public int is_open;
    public String close_status;
    public String text_buy;
    /**
     * Read with getInt, whereas price is read as a long.
     */
    public int price_before_discount;
    public String text_quantity;
    public String label_search;
    /**
     * Set only by the cart branches, where its key is read without a null guard.
     */
    public String cart_unique_id;
    public String unique_id;
    /**
     * qty and max_qty come from cart and app payloads; quantity is a separate field read from the
     * quantity key on update and item view.
     */
    public int qty;
    public int max_qty;
    /**
     * Holds only the image values that are non-null, in slot order, so its size can be below
     * N_IMAGES while images keeps all five slots.
     */
    public ArrayList<String> imagesView;
    /**
     * Set only for FROM_CART_HEADER; a null or absent checked key counts as checked.
     */
    public boolean checked;
    public boolean change_menu;
    public boolean change_parent;
    /**
     * Read with getInt and no guard in the update and item-view branches, true only for 1.
     */
    public boolean hide_image_flag;

    /**
     * Leaves every field at its initializer, for callers that fill an Item by hand.
     */
    public Item() {
    }

    /**
     * Fills fields from one JSON object according to src. Each branch wraps its reads in one try,
     * so a JSONException from a required key (getString, getInt or getJSONArray on an absent key)
     * stops that branch at the failing read: fields set before it keep their values, later ones
     * keep their initial values, and the error is only printed. The constructor therefore never
     * throws JSONException, and callers get a partly filled Item rather than none.
     */
    public Item(JSONObject object, int src) {
        // FROM_HOME and the five branches after it (recommendation, popular, other, category,
        // search) read the same five keys, enough for a product card: view uid, title, main image,
        // currency and price.
        if(src == FROM_HOME) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                // isNull is true for both an absent key and a JSON null, so a missing price also
                // becomes 0.
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_FEED_PRODUCT_RECOMMENDATION) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_FEED_PRODUCT_POPULAR) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_FEED_PRODUCT_OTHER) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_CATEGORY_PRODUCT) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_SEARCH_PRODUCT) {
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_VIEW_MY_COMPONENT_LIST) {
            // Adds purchasable, type and content to the card fields. purchasable uses getInt with
            // no null check, so an absent purchasable key ends the branch before type and content
            // are read; any value other than 1 means false.
            try {
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                currency = object.getString(TAG_CURRENCY);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                type = object.isNull(TAG_TYPE) ? 0 : object.getInt(TAG_TYPE);
                content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_UPDATE_MY_LIST) {
            try {
                // Full editable record for the owner's list. Optional keys are guarded with
                // isNull; title, purchasable, type, the five image keys, working_hour,
                // by_appointment, the origin, expedition and destination flags, price_custom,
                // add_service, use_variant and hide_image_flag are read without a guard, so the
                // payload has to carry them or the fields after the missing one are skipped.
                component_view_uid = object.isNull(TAG_COMPONENT_VIEW_UID) ? null : object.getString(TAG_COMPONENT_VIEW_UID);
                component_name = object.isNull(TAG_COMPONENT_NAME) ? null : object.getString(TAG_COMPONENT_NAME);
                parent_view_uid = object.isNull(TAG_PARENT_VIEW_UID) ? null : object.getString(TAG_PARENT_VIEW_UID);
                parent_name = object.isNull(TAG_PARENT_NAME) ? null : object.getString(TAG_PARENT_NAME);
                title = object.getString(TAG_TITLE);
                content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
                // The server category id is converted to a position by getCategory; for example,
                // if the id matches the constant at index 2 of ItemCategoryEnum.values(), category
                // becomes 2, and an id with no match gives -1.
                category = object.isNull(TAG_CATEGORY) ? 0 : getCategory(object.getInt(TAG_CATEGORY));
                // Has to run after category is set, because getSubCategory searches the
                // sub-categories of that category position; when category is -1 it returns -1
                // without searching.
                sub_category = object.isNull(TAG_SUB_CATEGORY) ? 0 : getSubCategory(category, object.getInt(TAG_SUB_CATEGORY));
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                currency = object.isNull(TAG_CURRENCY) ? null : object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                quantity = object.isNull(TAG_QUANTITY) ? 0 : object.getInt(TAG_QUANTITY);
                weight = object.isNull(TAG_WEIGHT) ? 0 : object.getInt(TAG_WEIGHT);
                province = object.isNull(TAG_PROVINCE) ? 0 : object.getInt(TAG_PROVINCE);
                city = object.isNull(TAG_CITY) ? 0 : object.getInt(TAG_CITY);
                district = object.isNull(TAG_DISTRICT) ? 0 : object.getInt(TAG_DISTRICT);
                province_name = object.isNull(TAG_PROVINCE_NAME) ? null : object.getString(TAG_PROVINCE_NAME);
                city_name = object.isNull(TAG_CITY_NAME) ? null : object.getString(TAG_CITY_NAME);
                district_name = object.isNull(TAG_DISTRICT_NAME) ? null : object.getString(TAG_DISTRICT_NAME);
                app_use_quantity = object.isNull(TAG_USE_QUANTITY) ? 0 : object.getInt(TAG_USE_QUANTITY);
                type = object.getInt(TAG_TYPE);
                // Reads image, image2 through image5 into slots 0 to 4 in order.
                for (int i = 0; i < N_IMAGES; i++)
                    images[i] = object.getString(TAG_IMAGES[i]);
                working_hour = object.getInt(TAG_WORKING_HOUR) == 1;
                by_appoinment = object.getInt(TAG_BY_APPOINTMENT) == 1;
                // Builds a fresh Schedule for each of the seven days; index i pairs TAG_DAYS[i]
                // with the matching start and end keys.
                for (int i = 0; i < N_WORKING_HOURS; i++) {
                    workingHours[i] = new Schedule();
                    // A day counts as checked only when its value is exactly 1; null or absent
                    // gives false without calling getInt.
                    workingHours[i].dayCheck = !object.isNull(TAG_DAYS[i]) && object.getInt(TAG_DAYS[i]) == 1;
                    // Null start or end parts default to an 8:00 to 17:00 span; for example, with
                    // only day3_start_hour = 9 present, workingHours[2] runs 9:00 to 17:00.
                    workingHours[i].startTimeHour = object.isNull(TAG_START_HOURS[i]) ? 8 : object.getInt(TAG_START_HOURS[i]);
                    workingHours[i].startTimeMinute = object.isNull(TAG_START_MINUTES[i]) ? 0 : object.getInt(TAG_START_MINUTES[i]);
                    workingHours[i].endTimeHour = object.isNull(TAG_END_HOURS[i]) ? 17 : object.getInt(TAG_END_HOURS[i]);
                    workingHours[i].endTimeMinute = object.isNull(TAG_END_MINUTES[i]) ? 0 : object.getInt(TAG_END_MINUTES[i]);
                }
                min_price = object.isNull(TAG_MIN_PRICE) ? 0 : object.getLong(TAG_MIN_PRICE);
                set_origin_flag = object.getInt(TAG_SET_ORIGIN_FLAG) == 1;
                origin_lat = object.isNull(TAG_ORIGIN_LAT) ? 0 : object.getDouble(TAG_ORIGIN_LAT);
                origin_lng = object.isNull(TAG_ORIGIN_LNG) ? 0 : object.getDouble(TAG_ORIGIN_LNG);
                origin_address = object.isNull(TAG_ORIGIN_ADDRESS) ? null : object.getString(TAG_ORIGIN_ADDRESS);
                set_expedition_flag = object.getInt(TAG_SET_EXPEDITION_FLAG) == 1;
                set_destination_flag = object.getInt(TAG_SET_DESTINATION_FLAG) == 1;
                destination_lat = object.isNull(TAG_DESTINATION_LAT) ? 0 : object.getDouble(TAG_DESTINATION_LAT);
                destination_lng = object.isNull(TAG_DESTINATION_LNG) ? 0 : object.getDouble(TAG_DESTINATION_LNG);
                destination_address = object.isNull(TAG_DESTINATION_ADDRESS) ? null : object.getString(TAG_DESTINATION_ADDRESS);
                // The short-circuit form makes a null or absent premium_flag yield false instead
                // of an exception.
                premium_flag = !object.isNull(TAG_PREMIUM_FLAG) && object.getInt(TAG_PREMIUM_FLAG) == 1;

                courrier_show_warning = !object.isNull(TAG_COURRIER_SHOW_WARNING) && object.getInt(TAG_COURRIER_SHOW_WARNING) == 1;
                courrier_type = object.isNull(TAG_COURRIER_TYPE) ? 0 : object.getInt(TAG_COURRIER_TYPE);
                price_custom = object.getInt(TAG_PRICE_CUSTOM) == 1;
                add_service = object.getInt(TAG_ADD_SERVICE) == 1;
                use_variant = object.getInt(TAG_USE_VARIANT) == 1;
                max_distance = object.isNull(TAG_MAX_DISTANCE) ? 10000 : object.getInt(TAG_MAX_DISTANCE);
                style = object.isNull(TAG_STYLE) ? 0 : object.getInt(TAG_STYLE);
                // Nested lists are parsed by the ListProductVariant, ListCourrierPrice and
                // ListCourrierService helpers chosen by type; getJSONArray has no null check here,
                // so a product or courrier payload lacking its list key stops the branch before
                // the place handling, status, hide_image_flag and label_search.
                if(type == TYPE_PRODUCT)
                    listProductVariants =  ListProductVariant.fromJsonMyListUpdate(object.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
                if(type == TYPE_COURRIER)
                    listCourrierPrices =   ListCourrierPrice.fromJsonMyListUpdate(object.getJSONArray(TAG_LIST_COURRIER_PRICE));
                if(type == TYPE_COURRIER)
                    listCourrierServices =   ListCourrierService.fromJsonMyListUpdate(object.getJSONArray(TAG_LIST_COURRIER_SERVICE));
                // Place items carry their children inline; they are parsed with
                // fromJsonMyComponentList into a new list, so each child is read with the
                // FROM_VIEW_MY_COMPONENT_LIST shape.
                if(type == TYPE_PLACE) {
                    numPage = object.isNull(TAG_NUM_PAGE) ? 0 : object.getInt(TAG_NUM_PAGE);
                    currentPage = object.isNull(TAG_CURRENT_PAGE) ? 0 : object.getInt(TAG_CURRENT_PAGE);
                    listChildren = fromJsonMyComponentList(object.getJSONArray(TAG_LIST_CHILDREN), new ArrayList<Item>());
                } else {
                    listChildren = new ArrayList<>();
                    numPage = 1;
                    currentPage = 1;
                }
                status = object.isNull(TAG_STATUS) ? 1 : object.getInt(TAG_STATUS);
                hide_image_flag = object.getInt(TAG_HIDE_IMAGE_FLAG) == 1;
                label_search = object.isNull(TAG_LABEL_SEARCH) ? null : object.getString(TAG_LABEL_SEARCH);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_APP_VIEW) {
            try {
                // App view shape: card fields plus purchasable, type, content, max_qty,
                // use_quantity, app and partner ids, use_variant, style, search label, buy text
                // and pre-discount price. After the card fields, purchasable is the only key read
                // without a guard.
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                currency = object.getString(TAG_CURRENCY);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                type = object.isNull(TAG_TYPE) ? 0 : object.getInt(TAG_TYPE);
                content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
                max_qty = object.isNull(TAG_MAX_QTY) ? 0 : object.getInt(TAG_MAX_QTY);
                app_use_quantity = object.isNull(TAG_USE_QUANTITY) ? 0 : object.getInt(TAG_USE_QUANTITY);
                app_view_uid = object.isNull(TAG_APP_VIEW_UID) ? null : object.getString(TAG_APP_VIEW_UID);
                // Guarded here, so an absent use_variant gives false.
                use_variant = !object.isNull(TAG_USE_VARIANT) && object.getInt(TAG_USE_VARIANT) == 1;
                partner_view_uid = object.isNull(TAG_PARTNER_VIEW_UID) ? null : object.getString(TAG_PARTNER_VIEW_UID);
                style = object.isNull(TAG_STYLE)  ? 0 : object.getInt(TAG_STYLE);
                label_search = object.isNull(TAG_LABEL_SEARCH) ? null : object.getString(TAG_LABEL_SEARCH);
                text_buy = object.isNull(TAG_TEXT_BUY) ? null : object.getString(TAG_TEXT_BUY);
                price_before_discount = object.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : object.getInt(TAG_PRICE_BEFORE_DISCOUNT);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_APP_LIST_VIEW) {
            try {
                // Same reads as FROM_APP_VIEW except that use_variant is not read, so it stays
                // false; fromJsonListChildren builds place children with this shape too.
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                currency = object.getString(TAG_CURRENCY);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                type = object.isNull(TAG_TYPE) ? 0 : object.getInt(TAG_TYPE);
                content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
                max_qty = object.isNull(TAG_MAX_QTY) ? 0 : object.getInt(TAG_MAX_QTY);
                app_use_quantity = object.isNull(TAG_USE_QUANTITY) ? 0 : object.getInt(TAG_USE_QUANTITY);
                app_view_uid = object.isNull(TAG_APP_VIEW_UID) ? null : object.getString(TAG_APP_VIEW_UID);
                partner_view_uid = object.isNull(TAG_PARTNER_VIEW_UID) ? null : object.getString(TAG_PARTNER_VIEW_UID);
                style = object.isNull(TAG_STYLE)  ? 0 : object.getInt(TAG_STYLE);
                label_search = object.isNull(TAG_LABEL_SEARCH) ? null : object.getString(TAG_LABEL_SEARCH);
                text_buy = object.isNull(TAG_TEXT_BUY) ? null : object.getString(TAG_TEXT_BUY);
                price_before_discount = object.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : object.getInt(TAG_PRICE_BEFORE_DISCOUNT);
            } catch (JSONException e) {
                    e.printStackTrace();
            }
        }
        else if(src == FROM_ITEM_VIEW) {
            try {
                // Detail shape with the most fields. Unlike the list branches, content is read
                // with getString and no null check, and type, purchasable, flag_like,
                // working_hour, by_appointment, the origin and destination flags, reviews,
                // price_custom, add_service and hide_image_flag are required as well, so a payload
                // missing any of them leaves all later fields unset.
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                content = object.getString(TAG_CONTENT);
                currency = object.getString(TAG_CURRENCY);
                // Same id-to-position lookups as the update branch, in the same order for the same
                // reason.
                category = object.isNull(TAG_CATEGORY) ? 0 : getCategory(object.getInt(TAG_CATEGORY));
                sub_category = object.isNull(TAG_SUB_CATEGORY) ? 0 : getSubCategory(category, object.getInt(TAG_SUB_CATEGORY));
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                quantity = object.isNull(TAG_QUANTITY) ? 0 : object.getInt(TAG_QUANTITY);
                weight = object.isNull(TAG_WEIGHT) ? 0 : object.getInt(TAG_WEIGHT);
                province = object.isNull(TAG_PROVINCE) ? 0 : object.getInt(TAG_PROVINCE);
                city = object.isNull(TAG_CITY) ? 0 : object.getInt(TAG_CITY);
                district = object.isNull(TAG_DISTRICT) ? 0 : object.getInt(TAG_DISTRICT);
                province_name = object.isNull(TAG_PROVINCE_NAME) ? null : object.getString(TAG_PROVINCE_NAME);
                city_name = object.isNull(TAG_CITY_NAME) ? null : object.getString(TAG_CITY_NAME);
                district_name = object.isNull(TAG_DISTRICT_NAME) ? null : object.getString(TAG_DISTRICT_NAME);
                app_use_quantity = object.isNull(TAG_USE_QUANTITY) ? 0 : object.getInt(TAG_USE_QUANTITY);
                app_use_expedition = object.isNull(TAG_USE_EXPEDITION) ? 0 : object.getInt(TAG_USE_EXPEDITION);
                type = object.getInt(TAG_TYPE);
                expedition = object.isNull(TAG_EXPEDITION) ? null : object.getString(TAG_EXPEDITION);
                app_name = object.isNull(TAG_APP_NAME) ? null : object.getString(TAG_APP_NAME);
                app_icon = object.isNull(TAG_APP_ICON) ? null : object.getString(TAG_APP_ICON);
                sold = object.isNull(TAG_SOLD) ? 0 : object.getInt(TAG_SOLD);
                seen = object.isNull(TAG_SEEN) ? 0 : object.getInt(TAG_SEEN);
                like = object.isNull(TAG_LIKE) ? 0 : object.getInt(TAG_LIKE);
                // Any positive value counts as liked, not only 1.
                flag_like = object.getInt(TAG_FLAG_LIKE) > 0;
                review_rating = object.isNull(TAG_REVIEW_RATING) ? 0 : object.getInt(TAG_REVIEW_RATING);
                review_count = object.isNull(TAG_REVIEW_COUNT) ? 0 : object.getInt(TAG_REVIEW_COUNT);
                seller_rating = object.isNull(TAG_SELLER_RATING) ? 0 : object.getInt(TAG_SELLER_RATING);
                seller_discussion_rate = object.isNull(TAG_SELLER_DISCUSSION_RATE) ? 0 : object.getInt(TAG_SELLER_DISCUSSION_RATE);
                seller_message_rate = object.isNull(TAG_SELLER_MESSAGE_RATE) ? 0 : object.getInt(TAG_SELLER_MESSAGE_RATE);
                app_view_uid = object.isNull(TAG_APP_VIEW_UID) ? null : object.getString(TAG_APP_VIEW_UID);
                discussion_count = object.isNull(TAG_DISCUSSION_COUNT) ? 0 : object.getInt(TAG_DISCUSSION_COUNT);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
                share = object.isNull(TAG_SHARE) ? null : object.getString(TAG_SHARE);
                // imagesView collects only non-null image values, while images[i] still receives
                // every slot through getString.
                imagesView = new ArrayList<>();
                for (int i = 0; i < N_IMAGES; i++) {
                    if ((!object.isNull(TAG_IMAGES[i])))
                        imagesView.add(object.getString(TAG_IMAGES[i]));
                    images[i] = object.getString(TAG_IMAGES[i]);
                }
                working_hour = object.getInt(TAG_WORKING_HOUR) == 1;
                by_appoinment = object.getInt(TAG_BY_APPOINTMENT) == 1;
                for (int i = 0; i < N_WORKING_HOURS; i++) {
                    workingHours[i] = new Schedule();
                    // position records the day index; the update branch does not set it.
                    workingHours[i].position = i;
                    workingHours[i].dayCheck = !object.isNull(TAG_DAYS[i]) && object.getInt(TAG_DAYS[i]) == 1;
                    workingHours[i].startTimeHour = object.isNull(TAG_START_HOURS[i]) ? 8 : object.getInt(TAG_START_HOURS[i]);
                    workingHours[i].startTimeMinute = object.isNull(TAG_START_MINUTES[i]) ? 0 : object.getInt(TAG_START_MINUTES[i]);
                    workingHours[i].endTimeHour = object.isNull(TAG_END_HOURS[i]) ? 17 : object.getInt(TAG_END_HOURS[i]);
                    workingHours[i].endTimeMinute = object.isNull(TAG_END_MINUTES[i]) ? 0 : object.getInt(TAG_END_MINUTES[i]);
                }
                min_price = object.isNull(TAG_MIN_PRICE) ? 0 : object.getLong(TAG_MIN_PRICE);
                user_name = object.isNull(TAG_USER_NAME) ? null : object.getString(TAG_USER_NAME);
                user_phone = object.isNull(TAG_USER_PHONE) ? null : object.getString(TAG_USER_PHONE);
                set_origin_flag = object.getInt(TAG_SET_ORIGIN_FLAG) == 1;
                origin_lat = object.isNull(TAG_ORIGIN_LAT) ? 0 : object.getDouble(TAG_ORIGIN_LAT);
                origin_lng = object.isNull(TAG_ORIGIN_LNG) ? 0 : object.getDouble(TAG_ORIGIN_LNG);
                origin_address = object.isNull(TAG_ORIGIN_ADDRESS) ? null : object.getString(TAG_ORIGIN_ADDRESS);
                set_destination_flag = object.getInt(TAG_SET_DESTINATION_FLAG) == 1;
                destination_lat = object.isNull(TAG_DESTINATION_LAT) ? 0 : object.getDouble(TAG_DESTINATION_LAT);
                destination_lng = object.isNull(TAG_DESTINATION_LNG) ? 0 : object.getDouble(TAG_DESTINATION_LNG);
                destination_address = object.isNull(TAG_DESTINATION_ADDRESS) ? null : object.getString(TAG_DESTINATION_ADDRESS);
                // Review.fromItemView parses the array; an absent reviews key throws here and
                // skips the rest of the branch.
                reviews = Review.fromItemView(object.getJSONArray(TAG_REVIEWS));
                premium_flag = !object.isNull(TAG_PREMIUM_FLAG) && object.getInt(TAG_PREMIUM_FLAG) == 1;
                hide_info_like = object.isNull(TAG_HIDE_INFO_LIKE)  ? 0 : object.getInt(TAG_HIDE_INFO_LIKE);
                hide_info = object.isNull(TAG_HIDE_INFO) ? 0 : object.getInt(TAG_HIDE_INFO);
                hide_info_seller = object.isNull(TAG_HIDE_INFO_SELLER) ? 0 : object.getInt(TAG_HIDE_INFO_SELLER);
                hide_info_product = object.isNull(TAG_HIDE_INFO_PRODUCT) ? 0 : object.getInt(TAG_HIDE_INFO_PRODUCT);
                hide_info_rating = object.isNull(TAG_HIDE_INFO_RATING) ? 0 : object.getInt(TAG_HIDE_INFO_RATING);
                hide_info_message = object.isNull(TAG_HIDE_INFO_MESSAGE) ? 0 : object.getInt(TAG_HIDE_INFO_MESSAGE);
                hide_info_menu = object.isNull(TAG_HIDE_INFO_MENU) ? 0 : object.getInt(TAG_HIDE_INFO_MENU);
                driver_flag = object.isNull(TAG_DRIVER_FLAG) ? 0 : object.getInt(TAG_DRIVER_FLAG);
                courrier_type = object.isNull(TAG_COURRIER_TYPE) ? 0 : object.getInt(TAG_COURRIER_TYPE);
                price_custom = object.getInt(TAG_PRICE_CUSTOM) == 1;
                add_service = object.getInt(TAG_ADD_SERVICE) == 1;
                max_distance = object.isNull(TAG_MAX_DISTANCE) ? 10000 : object.getInt(TAG_MAX_DISTANCE);
                style = object.isNull(TAG_STYLE) ? 0 : object.getInt(TAG_STYLE);
                col_num = object.isNull(TAG_COL_NUM) ? 3 : object.getInt(TAG_COL_NUM);
                header = object.isNull(TAG_HEADER) ? 0 : object.getInt(TAG_HEADER);

                // Courrier lists are parsed only when their key is present and not null, so a
                // courrier item without them keeps null lists instead of ending the branch.
                if(type == TYPE_COURRIER && !object.isNull(TAG_LIST_COURRIER_PRICE))
                    listCourrierPrices =   ListCourrierPrice.fromJsonItemView(object.getJSONArray(TAG_LIST_COURRIER_PRICE));
                if(type == TYPE_COURRIER && !object.isNull(TAG_LIST_COURRIER_SERVICE))
                    listCourrierServices =   ListCourrierService.fromJsonItemView(object.getJSONArray(TAG_LIST_COURRIER_SERVICE));
                // Children are built with fromJsonListChildren, which uses the FROM_APP_LIST_VIEW
                // shape; for other types listChildren stays null and numPage and currentPage stay
                // 0.
                if(type == TYPE_PLACE) {
                    numPage = object.isNull(TAG_NUM_PAGE) ? 0 : object.getInt(TAG_NUM_PAGE);
                    currentPage = object.isNull(TAG_CURRENT_PAGE) ? 0 : object.getInt(TAG_CURRENT_PAGE);
                    listChildren = fromJsonListChildren(object.getJSONArray(TAG_LIST_CHILDREN), new ArrayList<Item>());
                }
                parent_view_uid = object.isNull(TAG_PARENT_VIEW_UID) ? null : object.getString(TAG_PARENT_VIEW_UID);
                // use_variant has to be read before the variant list, because the list is parsed
                // only when it is true; a true flag with no list key throws and skips the
                // remaining fields.
                use_variant = !object.isNull(TAG_USE_VARIANT) && object.getInt(TAG_USE_VARIANT) == 1;
                if(use_variant) {
                    listProductVariants = ListProductVariant.fromJsonItemView(object.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
                }
                partner_view_uid = object.isNull(TAG_PARTNER_VIEW_UID) ? null : object.getString(TAG_PARTNER_VIEW_UID);
                hide_image_flag = object.getInt(TAG_HIDE_IMAGE_FLAG) == 1;
                discount_flag = object.isNull(TAG_DISCOUNT_FLAG) ? 0 : object.getInt(TAG_DISCOUNT_FLAG);
                label_search = object.isNull(TAG_LABEL_SEARCH) ? null : object.getString(TAG_LABEL_SEARCH);
                // A null or absent is_open reads as 1.
                is_open = object.isNull(TAG_IS_OPEN) ? 1 : object.getInt(TAG_IS_OPEN);
                close_status = object.isNull(TAG_CLOSE_STATUS) ? null : object.getString(TAG_CLOSE_STATUS);
                text_buy = object.isNull(TAG_TEXT_BUY) ? null : object.getString(TAG_TEXT_BUY);
                price_before_discount = object.isNull(TAG_PRICE_BEFORE_DISCOUNT) ? 0 : object.getInt(TAG_PRICE_BEFORE_DISCOUNT);
                text_quantity = object.isNull(TAG_TEXT_QUANTITY) ? null : object.getString(TAG_TEXT_QUANTITY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else if (src == FROM_CART_VIEW || src == FROM_CART_HEADER) {
            try {
                // Shared cart branch. type is read first with a 0 default; cart_unique_id, title,
                // image and currency are required.
                type = object.isNull(TAG_TYPE) ? 0 : object.getInt(TAG_TYPE);
                cart_unique_id = object.getString(TAG_CART_UNIQUE_ID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                qty = object.isNull(TAG_QTY) ? 0 : object.getInt(TAG_QTY);
                max_qty = object.isNull(TAG_MAX_QTY) ? 0 : object.getInt(TAG_MAX_QTY);
                weight = object.isNull(TAG_WEIGHT) ? 0 : object.getInt(TAG_WEIGHT);
                // The item's view_uid is taken from the list_view_uid key, and is null when that
                // key is null or absent.
                view_uid = object.isNull(TAG_LIST_VIEW_UID) ? null : object.getString(TAG_LIST_VIEW_UID);
                // Only cart lines carry use_quantity and variant_view_uid; header entries skip
                // them.
                if(src == FROM_CART_VIEW) {
                    app_use_quantity = object.isNull(TAG_USE_QUANTITY) ? 0 : object.getInt(TAG_USE_QUANTITY);
                    variant_view_uid = object.isNull(TAG_VARIANT_VIEW_UID) ? null : object.getString(TAG_VARIANT_VIEW_UID);
                }
                // Header entries default to checked: true when the key is null or absent,
                // otherwise only when it equals 1.
                if(src == FROM_CART_HEADER)
                    checked = object.isNull(TAG_CHECKED) || object.getInt(TAG_CHECKED) == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else if(src == FROM_CART_PPOB_VIEW) {
            try {
                // PPOB cart entries carry no view uid; content may be null.
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price =  object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_PARTNER_PRODUCT_VIEW) {
            try {
                // Partner product shape: view uid, optional component view uid, the card fields
                // and optional content.
                view_uid = object.getString(TAG_VIEW_UID);
                component_view_uid = object.isNull(TAG_COMPONENT_VIEW_UID) ? null : object.getString(TAG_COMPONENT_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price =  object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                content = object.isNull(TAG_CONTENT) ? null : object.getString(TAG_CONTENT);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else if(src == FROM_MY_LIST_SUBMENU) {
            try {
                // Submenu entries carry only their view uid and title.
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(src == FROM_VIEW_MY_APP_LAYOUT) {
            try {
                // Layout entries add a required unique_id, read first, to the card fields plus
                // purchasable.
                unique_id = object.getString(TAG_UNIQUE_ID);
                view_uid = object.getString(TAG_VIEW_UID);
                title = object.getString(TAG_TITLE);
                images[MAIN_IMAGE] = object.getString(TAG_IMAGE);
                currency = object.getString(TAG_CURRENCY);
                price = object.isNull(TAG_PRICE) ? 0 : object.getLong(TAG_PRICE);
                currency = object.getString(TAG_CURRENCY);
                purchasable = object.getInt(TAG_PURCHASABLE) == 1;
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new list of FROM_HOME items, one per array element in array order. The catch covers
     * only getJSONObject: an element that is not an object is skipped, while an object with bad
     * fields is still added because the constructor absorbs its own errors. The other helpers
     * below follow the same rule.
     */
    public static ArrayList<Item> fromJsonHome(JSONArray jsonObjects) {
        ArrayList<Item> products = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_HOME);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }


    /**
     * Returns a new list of FROM_VIEW_MY_COMPONENT_LIST items.
     */
    public static ArrayList<Item> fromJsonMyComponentList(JSONArray jsonObjects) {
        ArrayList<Item> products = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_VIEW_MY_COMPONENT_LIST);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Appends FROM_VIEW_MY_COMPONENT_LIST items to the given list and returns that same list, so
     * results can be gathered into one collection; the update branch of the constructor calls it
     * with a fresh list for place children.
     */
    public static ArrayList<Item> fromJsonMyComponentList(JSONArray jsonObjects, ArrayList<Item> products ) {


        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_VIEW_MY_COMPONENT_LIST);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Returns a new list of FROM_VIEW_MY_APP_LAYOUT entries.
     */
    public static ArrayList<Item> fromJsonMyAppLayout(JSONArray jsonObjects) {
        ArrayList<Item> products = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_VIEW_MY_APP_LAYOUT);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Returns a new list of FROM_APP_VIEW items.
     */
    public static ArrayList<Item> fromJsonAppView(JSONArray jsonObjects) {
        ArrayList<Item> products = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_APP_VIEW);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Returns a new list of FROM_FEED_PRODUCT_POPULAR items.
     */
    public static ArrayList<Item> fromJsonFeedProductPopular(JSONArray jsonObjects) {
        ArrayList<Item> products = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_FEED_PRODUCT_POPULAR);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Returns a new list of FROM_FEED_PRODUCT_RECOMMENDATION items.
     */
    public static ArrayList<Item> fromJsonFeedProductRecommendation(JSONArray jsonObjects) {
        ArrayList<Item> products = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_FEED_PRODUCT_RECOMMENDATION);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Appends FROM_FEED_PRODUCT_OTHER items to products and returns it; here the list argument
     * comes before the array, unlike fromJsonMyComponentList.
     */
    public static ArrayList<Item> fromJsonFeedProductOther(ArrayList<Item> products, JSONArray jsonObjects) {

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_FEED_PRODUCT_OTHER);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Appends FROM_CATEGORY_PRODUCT items to products and returns the same list.
     */
    public static ArrayList<Item> fromJsonCategoryProduct(ArrayList <Item> products, JSONArray jsonObjects) {

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_CATEGORY_PRODUCT);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Appends FROM_SEARCH_PRODUCT items to products and returns the same list.
     */
    public static ArrayList<Item> fromJsonSearchProduct(ArrayList <Item> products, JSONArray jsonObjects) {

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_SEARCH_PRODUCT);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Returns a new list of cart lines parsed with FROM_CART_VIEW.
     */
    public static ArrayList<Item> fromJsonCartView(JSONArray jsonObjects) {
        ArrayList<Item> products = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item cartItem;
            try {
                cartItem = new Item(jsonObjects.getJSONObject(i), FROM_CART_VIEW);
                products.add(cartItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return products;
    }

    /**
     * Returns a new list of cart header entries parsed with FROM_CART_HEADER, whose checked flag
     * defaults to true.
     */
    public static ArrayList<Item> fromJsonCartHeader(JSONArray jsonObjects) {
        ArrayList<Item> cart = new ArrayList<>();

        for (int i = 0; i < jsonObjects.length(); i++) {
            Item cartHeader;
            try {
                cartHeader = new Item(jsonObjects.getJSONObject(i), FROM_CART_HEADER);
                cart.add(cartHeader);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return cart;
    }


    /**
     * Appends FROM_APP_LIST_VIEW items to products and returns the same list.
     */
    public static ArrayList<Item> fromJsonAppListView(ArrayList<Item> products, JSONArray jsonObjects) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_APP_LIST_VIEW);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return products;
    }


    /**
     * Appends FROM_PARTNER_PRODUCT_VIEW items to products and returns the same list.
     */
    public static ArrayList<Item> fromJsonPartnerProductView(ArrayList<Item> products, JSONArray jsonObjects) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_PARTNER_PRODUCT_VIEW);
                products.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return products;
    }

    // cari posisi kategori
    private int getCategory(int categoryId) {
        // Linear search over ItemCategoryEnum.values() for the constant whose getCategoryId equals
        // categoryId; returns its index, or -1 when none matches. If ids repeat, the first match
        // wins.
        int cat_position = -1;
        for (int i = 0; i < Utility.ItemCategoryEnum.values().length; i++) {
            if (Utility.ItemCategoryEnum.values()[i].getCategoryId() == categoryId) {
                cat_position = i;
                break;
            }
        }

        return cat_position;
    }

    // cari posisi sub kategori
    private int getSubCategory(int category, int categoryId) {
        // Starts at -1 so that both an invalid category position and an unmatched sub-category id
        // return -1.
        int sub_cat_position = -1;
        // category comes from getCategory and can be -1, which would be out of range for values();
        // this check skips the search in that case.
        if (category >= 0) {
            // Searches the sub-category array of the constant at position category for the entry
            // whose getSubCategoryId equals categoryId; for example, if that constant's third
            // sub-category has the id, the result is 2.
            for (int i = 0; i < Utility.ItemCategoryEnum.values()[category].getItemSubCategory().length; i++) {
                if (Utility.ItemCategoryEnum.values()[category].getItemSubCategory()[i].getSubCategoryId() == categoryId) {
                    sub_cat_position = i;
                    break;
                }
            }
        }

        return sub_cat_position;
    }


    /**
     * Appends FROM_APP_LIST_VIEW items to listChilen and returns it; the FROM_ITEM_VIEW branch
     * uses it to build a place's children.
     */
    public static ArrayList<Item> fromJsonListChildren(JSONArray jsonObjects, ArrayList<Item> listChilen) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_APP_LIST_VIEW);
                listChilen.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return listChilen;
    }

    /**
     * Appends FROM_MY_LIST_SUBMENU items, each holding only view uid and title, to listSubmenu and
     * returns it.
     */
    public static ArrayList<Item> fromJsonMylistSubmenu(JSONArray jsonObjects, ArrayList<Item> listSubmenu) {
        for (int i = 0; i < jsonObjects.length(); i++) {
            Item item;
            try {
                item = new Item(jsonObjects.getJSONObject(i), FROM_MY_LIST_SUBMENU);
                listSubmenu.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return listSubmenu;
    }
}
