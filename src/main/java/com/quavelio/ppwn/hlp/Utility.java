/*
 * Holds the string and int constants shared across the app, along with static helpers that keep no
 * state of their own. The server addresses are built once from Params' base addresses. The helpers
 * that colour views read the stored layout colour through a fresh PrefManager on each call, so
 * they follow the colour saved last. CTAOnClick sends a button's numeric type to an activity or a
 * balance dialog, and fetches the account first when none is given. The other helpers check input,
 * format server times and ratings, ask for storage access and save images.
 */
package com.quavelio.ppwn.hlp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quavelio.ppwn.R;
import com.quavelio.ppwn.act.act.AcAct;
import com.quavelio.ppwn.act.aut.LgnAct;
import com.quavelio.ppwn.act.crt.chact;
import com.quavelio.ppwn.act.driver.DriverInfoActivity;
import com.quavelio.ppwn.act.main.SearchActivity;
import com.quavelio.ppwn.act.main.SearchLabelActivity;
import com.quavelio.ppwn.act.msg.msgcvnac;
import com.quavelio.ppwn.act.partner.PartnerInfoActivity;
import com.quavelio.ppwn.frg.driver.DriverInfoDashboardFragment;
import com.quavelio.ppwn.frg.driver.DriverInfoHistoryFragment;
import com.quavelio.ppwn.frg.driver.DriverInfoWaitingFragment;
import com.quavelio.ppwn.frg.main.SearchProductFragment;
import com.quavelio.ppwn.model.Account;
import com.quavelio.ppwn.model.CTAButton;
import com.quavelio.ppwn.wdg.dialog.BalanceTopupDialog;
import com.quavelio.ppwn.wdg.dialog.BalanceWithdrawDialog;

import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared constants (server addresses, intent extras, request codes, JSON keys) and helpers.
 */
public class Utility {
    // server addresses
    public static final String URL_ITEM_IMAGE                       = Params.URL_SERVER + "images/item/";
    /**
     * Image folders, each a path under Params.URL_SERVER.
     */
    public static final String URL_APP_ICON                         = Params.URL_SERVER + "images/app/";
    public static final String URL_USER_PHOTO                       = Params.URL_SERVER + "images/user/";
    public static final String URL_COMP_ICON                        = Params.URL_SERVER + "images/component/";
    public static final String URL_APP_SLIDER                       = Params.URL_SERVER + "images/slider/";

    /**
     * Each endpoint is a full address. The partner fragments post the token, language and app id
     * to the partner ones, and loadBalanceDialog posts the same to URL_ACCOUNT_BALANCE_VIEW.
     */
    public static final String URL_APP_VIEW                         = Params.URL_SERVER + "api/app/view";
    public static final String URL_SEARCH                           = Params.URL_SERVER + "api/search";
    public static final String URL_COMPONENT_VIEW                   = Params.URL_SERVER + "api/component/view";
    public static final String URL_LOGIN                            = Params.URL_SERVER + "api/login";
    public static final String URL_ITEM_VIEW                        = Params.URL_SERVER + "api/item/view";
    public static final String URL_ITEM_LIKE                        = Params.URL_SERVER + "api/item/like";
    public static final String URL_ITEM_ADD_CART                    = Params.URL_SERVER + "api/item/add_cart";
    public static final String URL_ITEM_ADD_CART_VARIANT            = Params.URL_SERVER + "api/item/add_cart_variant";
    public static final String URL_ITEM_ADD_BULK_CART               = Params.URL_SERVER + "api/item/add_bulk_cart";
    public static final String URL_ITEM_DISCUSSION                  = Params.URL_SERVER + "api/item/discussion";
    public static final String URL_ITEM_DISCUSSION_ADD              = Params.URL_SERVER + "api/item/discussion_add";
    public static final String URL_ITEM_DISCUSSION_VIEW             = Params.URL_SERVER + "api/item/discussion_view";
    public static final String URL_ITEM_DISCUSSION_ANSWER           = Params.URL_SERVER + "api/item/discussion_answer";
    public static final String URL_ITEM_REVIEW                      = Params.URL_SERVER + "api/item/review";
    public static final String URL_MESSAGE_VIEW                     = Params.URL_SERVER + "api/message/conversation";
    public static final String URL_MESSAGE_SEND                     = Params.URL_SERVER + "api/message/send";
    public static final String URL_MESSAGE_HEADER                   = Params.URL_SERVER + "api/message/header";
    public static final String URL_CART_HEADER                      = Params.URL_SERVER + "api/cart/header";
    public static final String URL_CART_VIEW                        = Params.URL_SERVER + "api/cart/view";
    public static final String URL_CART_VIEW_ADDRESS                = Params.URL_SERVER + "api/cart/view_address";
    public static final String URL_CART_CHECK_DISCOUNT              = Params.URL_SERVER + "api/cart/check_discount";
    public static final String URL_CART_PAYMENT_TYPE                = Params.URL_SERVER + "api/cart/payment_type";
    public static final String URL_CART_CHECKOUT                    = Params.URL_SERVER + "api/cart/checkout";
    public static final String URL_CART_DELETE                      = Params.URL_SERVER + "api/cart/delete";
    public static final String URL_ORDER_VIEW                       = Params.URL_SERVER + "api/order/view";
    public static final String URL_ORDER_CHECKOUT                   = Params.URL_SERVER + "api/order/checkout";
    public static final String URL_ORDER_CHECKOUT_TOPUP             = Params.URL_SERVER + "api/order/checkout_topup";
    public static final String URL_ORDER_CHECKOUT_WITHDRAW          = Params.URL_SERVER + "api/order/checkout_withdraw";
    public static final String URL_ORDER_SELL_VIEW                  = Params.URL_SERVER + "api/order/sell_view";
    public static final String URL_VIEW_EXPEDITION_COURRIER         = Params.URL_SERVER + "api/expedition/courier";
    public static final String URL_VIEW_EXPEDITION_TYPE             = Params.URL_SERVER + "api/expedition/type";
    public static final String URL_MY_USER_ADDRESS_VIEW             = Params.URL_SERVER + "api/my/address_view";
    public static final String URL_MY_USER_ADDRESS_UPDATE           = Params.URL_SERVER + "api/my/address_update";
    public static final String URL_PLACE_VIEW                       = Params.URL_SERVER + "api/place/view";
    public static final String URL_ACCOUNT_VIEW                     = Params.URL_SERVER + "api/account/view";
    public static final String URL_ACCOUNT_ORDER_VIEW               = Params.URL_SERVER + "api/account/orders";
    public static final String URL_ACCOUNT_BALANCE_VIEW             = Params.URL_SERVER + "api/account/balance";
    public static final String URL_ACCOUNT_DISCUSSION_VIEW          = Params.URL_SERVER + "api/account/discussion";
    public static final String URL_ACCOUNT_DRIVER_VIEW              = Params.URL_SERVER + "api/account/driver_view";
    public static final String URL_ACCOUNT_DRIVER_UPDATE            = Params.URL_SERVER + "api/account/driver_update";
    public static final String URL_ACCOUNT_DRIVER_UPDATE_ORDER      = Params.URL_SERVER + "api/account/driver_update_order";
    public static final String URL_ACCOUNT_DRIVER_UPDATE_LOCATION   = Params.URL_SERVER + "api/account/driver_update_location";
    public static final String URL_ACCOUNT_DRIVER_ORDER_WAITING     = Params.URL_SERVER + "api/account/driver_order_waiting";
    public static final String URL_ACCOUNT_DRIVER_ORDER_HISTORY     = Params.URL_SERVER + "api/account/driver_order_history";
    public static final String URL_FORM_VIEW                        = Params.URL_SERVER + "api/form/view";
    public static final String URL_FORM_SAVE                        = Params.URL_SERVER + "api/form/save";
    public static final String URL_ACCOUNT_PARTNER_VIEW             = Params.URL_SERVER + "api/account/partner_view";
    public static final String URL_ACCOUNT_PARTNER_UPDATE_ORDER     = Params.URL_SERVER + "api/account/partner_update_order";
    /**
     * PartnerInfoProductFragment tells its responses apart by comparing the url to
     * URL_PARTNER_VIEW_PRODUCT with equals, so these two must stay different strings.
     */
    public static final String URL_PARTNER_VIEW_COMPONENT_PRODUCT   = Params.URL_SERVER + "api/partner/component_product";
    public static final String URL_PARTNER_VIEW_PRODUCT             = Params.URL_SERVER + "api/partner/product";
    public static final String URL_PARTNER_VIEW_SALES               = Params.URL_SERVER + "api/partner/sales";
    public static final String URL_MY_LIST_VIEW                     = Params.URL_SERVER + "api/my/list_view";
    public static final String URL_MY_LIST_CREATE                   = Params.URL_SERVER + "api/my/list_create";
    public static final String URL_MY_LIST_UPDATE                   = Params.URL_SERVER + "api/my/list_update";
    public static final String URL_MY_LIST_SUBMENU                  = Params.URL_SERVER + "api/my/list_submenu";
    public static final String URL_MY_LIST_PRODUCT_VARIANT_UPDATE   = Params.URL_SERVER + "api/my/list_product_variant_update";
    public static final String URL_FIREBASE_REFRESH_TOKEN           = Params.URL_SERVER + "api/firebase/refresh_token";
    /**
     * These two sit under Params.URL_SERVER_APP, not under URL_SERVER like the rest.
     */
    public static final String URL_APP_PARTNER_DISCOUNT             = Params.URL_SERVER_APP + "api/partner/discounts";
    public static final String URL_APP_PARTNER_DISCOUNT_VIEW        = Params.URL_SERVER_APP + "api/partner/discount";
    public static final String URL_ORDER_DRIVER_TAKE                = Params.URL_SERVER + "api/order/driver_take";
    public static final String URL_ORDER_DRIVER_DELIVER             = Params.URL_SERVER + "api/order/driver_deliver";
    public static final String URL_ORDER_CONFIRM_PAYMENT            = Params.URL_SERVER + "api/order/confirm_payment";

    // links inside web pages
    public static final String PATTERN_LINK_VIEW                    = Params.URL_SERVER + "link/item/";
    public static final String PATTERN_COMPONENT_VIEW               = Params.URL_SERVER + "link/component/";
    public static final String PATTERN_FORM_VIEW                    = Params.URL_SERVER + "link/form/";
    /**
     * Each action link is this prefix plus a name; all nine action patterns below are built from
     * it.
     */
    public static final String PATTERN_ACTION_VIEW                  = Params.URL_SERVER + "action/";
    public static final String PATTERN_ACTION_ADMIN                 = PATTERN_ACTION_VIEW + "admin";
    public static final String PATTERN_ACTION_TOPUP                 = PATTERN_ACTION_VIEW + "topup";
    public static final String PATTERN_ACTION_WITHDRAW              = PATTERN_ACTION_VIEW + "withdraw";
    public static final String PATTERN_ACTION_NEARME                = PATTERN_ACTION_VIEW + "nearme";
    public static final String PATTERN_ACTION_CART                  = PATTERN_ACTION_VIEW + "cart";
    public static final String PATTERN_ACTION_ACCOUNT               = PATTERN_ACTION_VIEW + "account";
    public static final String PATTERN_ACTION_SEARCH                = PATTERN_ACTION_VIEW + "search";
    public static final String PATTERN_ACTION_REGISTER_DRIVER       = PATTERN_ACTION_VIEW + "register_driver";
    public static final String PATTERN_ACTION_REGISTER_PARTNER      = PATTERN_ACTION_VIEW + "register_partner";

    // intent extras
    public static final String EXTRA_DRIVER_FLAG                            = "driver_flag";
    /**
     * A sender and its receiver must use the same key constant for an extra to arrive.
     */
    public static final String EXTRA_SELECTED_APP_USE_QUANTITY              = "selected_app_use_quantity";
    public static final String EXTRA_SELECTED_APP_VIEW_ID                   = "selected_app_view_id";
    public static final String EXTRA_SELECTED_COMPONENT_ID                  = "selected_component_id";
    public static final String EXTRA_SELECTED_COMPONENT_NAME                = "selected_component_name";
    public static final String EXTRA_SELECTED_DISCOUNT_ID                   = "selected_discount_id";
    public static final String EXTRA_SELECTED_DISCSUSSION_VIEW_ID           = "selected_discussion_view_id";
    public static final String EXTRA_SELECTED_DRIVER_DURATION               = "selected_driver_duration";
    public static final String EXTRA_SELECTED_FORM_ID                       = "selected_form_id";
    public static final String EXTRA_SELECTED_LINK_VIEW_OPEN                = "selected_link_view_open";
    public static final String EXTRA_SELECTED_LIST_COURRIER_FLAG            = "selected_list_courrier_flag";
    public static final String EXTRA_SELECTED_LIST_ID                       = "selected_list_id";
    public static final String EXTRA_SELECTED_LIST_ORIGIN_PROVINCE          = "selected_list_origin_province";
    public static final String EXTRA_SELECTED_LIST_ORIGIN_CITY              = "selected_list_origin_city";
    public static final String EXTRA_SELECTED_LIST_ORIGIN_DISTRICT          = "selected_list_origin_district";
    public static final String EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT     = "selected_list_origin_name_district";
    public static final String EXTRA_SELECTED_LIST_PARENT_ID                = "selected_list_parent_id";
    public static final String EXTRA_SELECTED_LIST_PARTNER_ID               = "selected_list_partner_id";
    public static final String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID       = "selected_list_product_variant_id";
    public static final String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME     = "selected_list_product_variant_name";
    public static final String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE    = "selected_list_product_variant_price";
    public static final String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY = "selected_list_product_variant_quantity";
    public static final String EXTRA_SELECTED_LIST_VIEW_ID                  = "selected_list_view_id";
    /**
     * CTAOnClick's type 10 sends 1 under this key to msgcvnac.
     */
    public static final String EXTRA_SELECTED_MESSAGE_ADMIN_FLAG            = "selected_message_admin_flag";
    public static final String EXTRA_SELECTED_MESSAGE_CONTENT               = "selected_message_content";
    public static final String EXTRA_SELECTED_MESSAGE_FROM_TYPE             = "selected_message_from_type";
    public static final String EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID          = "selected_message_from_view_id";
    public static final String EXTRA_SELECTED_MESSAGE_TO_TYPE               = "selected_message_to_type";
    public static final String EXTRA_SELECTED_MESSAGE_TO_VIEW_ID            = "selected_message_to_view_id";
    public static final String EXTRA_SELECTED_NOTIFICATION_ID               = "selected_notification_id";
    public static final String EXTRA_SELECTED_NOTIFICATION_START            = "selected_notification_start";
    public static final String EXTRA_SELECTED_ORDER_DRIVER_FIND             = "selected_order_driver_find";
    public static final String EXTRA_SELECTED_ORDER_ID                      = "selected_order_id";
    /**
     * CTAOnClick puts a button's value under this key for SearchActivity.
     */
    public static final String EXTRA_SELECTED_SEARCH_VALUE                  = "selected_search_value";
    /**
     * CTAOnClick puts the button's label under this key for both SearchLabelActivity and
     * SearchActivity.
     */
    public static final String EXTRA_SELECTED_SEARCH_LABEL                  = "selected_search_label";

    // request codes (16 bits at most, as fragments require)
    public static final int REQUEST_LOGIN                                   = 100;
    public static final int REQUEST_ITEM_VIEW                               = 101;
    public static final int REQUEST_ITEM_DISCUSSION_ADD                     = 102;
    public static final int REQUEST_CART_GET_COURRIER                       = 103;
    public static final int REQUEST_CART_UPDATE_ADDRESS                     = 104;
    public static final int REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING             = 105;
    public static final int REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION           = 106;
    public static final int REQUEST_DRIVER_REGISTER_DETAIL                  = 107;
    public static final int REQUEST_MY_DISCOUNT_CREATE                      = 108;
    public static final int REQUEST_MY_DISCOUNT_UPDATE                      = 109;
    public static final int REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE          = 110;
    /**
     * PartnerInfoSalesFragment reloads when a request with this code returns, whatever the result.
     */
    public static final int REQUEST_PARTNER_VIEW_ORDER_SALES                = 111;
    /**
     * PartnerInfoProductFragment reloads when either of these two codes returns with RESULT_OK.
     */
    public static final int REQUEST_PARTNER_VIEW_PRODUCT_CREATE             = 112;
    public static final int REQUEST_PARTNER_VIEW_PRODUCT_UPDATE             = 113;
    /**
     * Permission request codes. isStoragePermissionGranted asks with the storage one, so the
     * activity receives that answer under 116.
     */
    public static final int REQUEST_PERMISSION_FOREGROUND_SERVICE           = 114;
    public static final int REQUEST_PERMISSION_LOCATION_ONMAPREADY          = 115;
    public static final int REQUEST_PERMISSION_STORAGE                      = 116;

    // result extras and broadcasts
    public static final String RESULT_MENU_VIEW_UID                 = "result_menu_view_uid";
    public static final String BROADCAST_FILTER_MESSAGE             = "com.quavelio.ppwn.BROADCAST_MESSAGE";
    public static final String BROADCAST_FILTER_ORDER_SELL          = "com.quavelio.ppwn.BROADCAST_ORDER_SELL";
    public static final String BROADCAST_FILTER_ORDER               = "com.quavelio.ppwn.BROADCAST_ORDER";
    public static final String BROADCAST_FILTER_DRIVER_FIND         = "com.quavelio.ppwn.BROADCAST_DRIVER_FIND";

    // request and response keys
    public static final String TAG_TOKEN                            = "token";
    public static final String TAG_HL                               = "hl";
    public static final String TAG_APPUID                           = "app_uid";
    /**
     * Response keys: a true error flag comes with a readable text under error_message.
     */
    public static final String TAG_ERROR                            = "error";
    public static final String TAG_ERROR_MESSAGE                    = "error_message";
    public static final String TAG_SUCCESS                          = "success";
    public static final String TAG_DATA                             = "data";
    public static final String TAG_MESSAGE                          = "message";
    /**
     * Has the same text as TAG_ERROR but is used only to label log lines, never to read JSON.
     */
    public static final String TAG_LOG_ERROR                        = "error";
    public static final String TAG_LOG_RESPONSE                     = "response";
    public static final String TAG_FIREBASE_TOPIC                   = "all";

    /**
     * Product categories and their sub categories, by the ids the server uses.
     */
    public enum ItemCategoryEnum {
        /**
         * A single category, id 0, holding the single sub category GENERAL.
         */
        GENERAL(0, new ItemSubCategoryEnum[]{ItemSubCategoryEnum.GENERAL});

        private final int categoryId;
        private final ItemSubCategoryEnum[] itemSubCategory;

        ItemCategoryEnum(int categoryId, ItemSubCategoryEnum[] itemSubCategory) {
            this.categoryId = categoryId;
            this.itemSubCategory = itemSubCategory;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public ItemSubCategoryEnum[] getItemSubCategory() {
            // Returns the enum's own array, not a copy, so writing into it changes it for every
            // caller.
            return itemSubCategory;
        }
    }

    public enum ItemSubCategoryEnum {
        /**
         * A single sub category, id 0.
         */
        GENERAL(0);

        private final int subCategoryId;

        ItemSubCategoryEnum(int subCategoryId) {
            this.subCategoryId = subCategoryId;
        }

        public int getSubCategoryId() {
            return subCategoryId;
        }
    }

    /**
     * The driver's tabs, in their order: title and a new page.
     */
    public enum DriverInfoTabEnum {
        DASHBOARD(R.string.driver_tab_dashboard), WAITING(R.string.driver_tab_waiting), HISTORY(R.string.driver_tab_history);

        private final int titleId;

        DriverInfoTabEnum(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return titleId;
        }

        /**
         * Each call builds a new fragment. DASHBOARD, as the default branch, goes through
         * newInstance, while the other two are made with their constructors.
         */
        public Fragment getFragment() {
            switch (this) {
                case WAITING:
                    return new DriverInfoWaitingFragment();
                case HISTORY:
                    return new DriverInfoHistoryFragment();
                default:
                    return DriverInfoDashboardFragment.newInstance();
            }
        }
    }

    /**
     * The search screen's tabs, in order: the tab's title and its page.
     */
    public enum SearchTabEnum {
        /**
         * A single tab, the product search.
         */
        PRODUCT(R.string.lists_search_product);

        private final int titleId;

        SearchTabEnum(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return titleId;
        }

        public Fragment getFragment() {
            // A new fragment on each call.
            return new SearchProductFragment();
        }
    }

    /**
     * Runs a call-to-action by its type.
     */
    public static void CTAOnClick(Context context, CTAButton button, PrefManager prefManager, StringRequest strReq, Account act) {
        // Types not listed, such as 11, do nothing.
        switch (button.type) {
            case 8:
            case 9:
                // Top-up is 8 and withdraw is 9; when an account is given, the dialog opens at
                // once.
                if (act != null) {
                    showBalanceDialog(context, button.type, prefManager, strReq, act);
                } else if (prefManager.isLoggedIn()) {
                    // A web page's action link brings no account: the dialog waits for the one
                    // the balance view answers.
                    loadBalanceDialog(context, button.type, prefManager, strReq);
                } else {
                    // With no account given and no user token stored, only a toast shows.
                    Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case 10:
                // Type 10 opens msgcvnac with the admin flag set to 1.
                context.startActivity(new Intent(context, msgcvnac.class).putExtra(EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1));
                break;
            case 12:
                // Type 12 passes only the button's label; type 15 below passes both value and
                // label.
                Intent nearMe = new Intent(context, SearchLabelActivity.class);
                nearMe.putExtra(EXTRA_SELECTED_SEARCH_LABEL, button.label);
                context.startActivity(nearMe);
                break;
            case 13:
                // Types 13 and 14 open their screens with no extras, and 16 opens
                // DriverInfoActivity the same way.
                context.startActivity(new Intent(context, chact.class));
                break;
            case 14:
                context.startActivity(new Intent(context, AcAct.class));
                break;
            case 15:
                Intent search = new Intent(context, SearchActivity.class);
                search.putExtra(EXTRA_SELECTED_SEARCH_VALUE, button.value);
                search.putExtra(EXTRA_SELECTED_SEARCH_LABEL, button.label);
                context.startActivity(search);
                break;
            case 16:
                context.startActivity(new Intent(context, DriverInfoActivity.class));
                break;
            case 17:
                // Type 17 opens PartnerInfoActivity when a user token is stored, and LgnAct
                // otherwise.
                context.startActivity(new Intent(context, prefManager.isLoggedIn() ? PartnerInfoActivity.class : LgnAct.class));
                break;
            default:
                break;
        }
    }

    /**
     * Shows the top-up (type 8) or withdraw (type 9) dialog over the context's activity.
     */
    private static void showBalanceDialog(Context context, int type, PrefManager prefManager, StringRequest strReq, Account act) {
        // The context must be an AppCompatActivity, since the dialog is shown through its support
        // fragment manager; any other context throws ClassCastException here.
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        // Any type other than 8 gets the withdraw dialog; CTAOnClick only passes 8 or 9.
        if (type == 8) {
            BalanceTopupDialog dialog = new BalanceTopupDialog();
            // The dialog gets its account, request, preferences and context through setters, all
            // before show.
            dialog.setAccount(act);
            dialog.setStrReq(strReq);
            dialog.setPrefManager(prefManager);
            dialog.setContext(context);
            dialog.show(fm, "balance_topup");
        } else {
            BalanceWithdrawDialog dialog = new BalanceWithdrawDialog();
            dialog.setAccount(act);
            dialog.setStrReq(strReq);
            dialog.setPrefManager(prefManager);
            dialog.setContext(context);
            dialog.show(fm, "balance_withdraw");
        }
    }

    private static void loadBalanceDialog(final Context context, final int type, final PrefManager prefManager, final StringRequest strReq) {
        // A new request fetches the balance view. The strReq passed in is not sent; it is handed
        // on to the dialog unchanged.
        StringRequest request = new StringRequest(Request.Method.POST, URL_ACCOUNT_BALANCE_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(TAG_ERROR)) {
                        // The response's profile object becomes the Account, read with
                        // Account.FROM_PROFILE, and the dialog then opens as if the account had
                        // been given.
                        showBalanceDialog(context, type, prefManager, strReq, new Account(jObj.getJSONObject("profile"), Account.FROM_PROFILE));
                    } else {
                        // A server error shows its message, and no dialog opens.
                        Toast.makeText(context, jObj.getString(TAG_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed answer only prints a stack trace, so no dialog and no toast
                    // appear.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error is only logged, again with no dialog.
                Log.e("Utility", String.format("[%s][%s] %s", "view_account_balance", TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Posts the same token, language and app id as the fragments' requests.
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };
        // Queued under the tag "view_account_balance", without the online check the fragments
        // make.
        AppController.getInstance().addToRequestQueue(request, "view_account_balance");
    }

    /**
     * An order's status as text: 0 new, 1 waiting for payment, 2 accepted, 3 sent, 4 done,
     * 5 cancelled.
     */
    public static String getOrderStatus(int status, Context context) {
        String[] texts = context.getResources().getStringArray(R.array.account_order_status);
        // A status outside the array, e.g. -1, comes back as its number in text, "-1".
        return status >= 0 && status < texts.length ? texts[status] : String.valueOf(status);
    }

    public static boolean isInteger(String text) {
        // Null gives false; "12" and "-3" give true, while "1.5" and "3000000000" give false, the
        // last being past the int range.
        if (text == null) return false;
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isOnline(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidUrl(String url) {
        // Null gives false; otherwise the whole text must match Patterns.WEB_URL.
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    public static void HideSoftKeyboard(Activity activity) {
        // With no focused view, the keyboard is left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The app's colour, kept in the preferences when the app loads.
     */
    public static int getColorByPref(Context context) {
        // A new PrefManager on each call reads the value stored last, so a colour saved by
        // setLayout shows on the next call.
        return new PrefManager(context).getLayoutColor();
    }

    public static int getColorFontByPref(Context context) {
        return new PrefManager(context).getLayoutColorFont();
    }

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only the HSV value is scaled, by 0.8, and the alpha is kept: a colour at value 1.0 comes
        // back at value 0.8 with the same hue and saturation.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static void changeBackgroundColor(Context context, View view) {
        view.setBackgroundColor(getColorByPref(context));
    }

    public static void changeBackgroundTintColor(Context context, FloatingActionButton button) {
        button.setBackgroundTintList(ColorStateList.valueOf(getColorByPref(context)));
    }

    public static void changeButtonTintColor(Context context, CompoundButton button) {
        // CompoundButtonCompat applies the tint on older platforms too, where the button has no
        // tint setter of its own.
        CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(getColorByPref(context)));
    }

    public static void changeTextColor(Context context, TextView view) {
        view.setTextColor(getColorByPref(context));
    }

    public static void changeTextColorFont(Context context, TextView view) {
        view.setTextColor(getColorFontByPref(context));
    }

    /**
     * Draws the rating as five stars, the first rating of them filled.
     */
    public static void setRating(Context context, LinearLayout layout, int rating) {
        // Old stars are removed first, so a second call redraws the stars instead of adding five
        // more.
        layout.removeAllViews();
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(context);
            // Rating 3 gives stars 0 to 2 filled and stars 3 and 4 empty; 5 or more fills all
            // five, and 0 or less fills none.
            star.setImageResource(i < rating ? android.R.drawable.star_on : android.R.drawable.star_off);
            layout.addView(star);
        }
    }

    public static RequestOptions defaultRequestOptions() {
        // Fresh options on each call, so one caller's changes don't reach another. fitCenter
        // scales the image to fit inside its view; centerCrop below fills the view and crops what
        // sticks out.
        return new RequestOptions().fitCenter();
    }

    public static RequestOptions centerCropRequestOptions() {
        return new RequestOptions().centerCrop();
    }

    /**
     * Paints the dialog's buttons in the app's colour once it shows.
     */
    public static DialogInterface.OnShowListener getDefaultOnShowListener(final Context context, final AlertDialog dialog) {
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The buttons exist only once the dialog shows, so the colour is set here rather
                // than when the dialog is built; the listener must be set on the dialog before
                // show.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColorByPref(context));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColorByPref(context));
            }
        };
    }

    /**
     * A server time (UTC, "yyyy-MM-dd HH:mm:ss") in the device's time zone; the text itself when it
     * doesn't parse.
     */
    public static String getDateInTimezoneString(String date) {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The parser reads the text as UTC, and the output format uses the device's default zone,
        // which converts the time: in a UTC+2 zone, 22:30 becomes 00:30 of the next day.
        server.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = server.parse(date);
            // Month names come out in the device's language.
            return new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault()).format(parsed);
        } catch (ParseException | NullPointerException e) {
            // Text that doesn't parse comes back unchanged, and null comes back as null through
            // the caught NullPointerException.
            return date;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the full class name among the running services the platform lists.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for the storage permission where the platform needs it; true when it is already held.
     */
    public static boolean isStoragePermissionGranted(Context context) {
        // Below M the permission needs no runtime request, and from Q on the pictures collection
        // can be written without it, so both cases return true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Only an activity can ask; any other context just gets false. The answer arrives in the
        // activity's onRequestPermissionsResult under REQUEST_PERMISSION_STORAGE, so the caller
        // has to try again after a grant.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        }
        return false;
    }

    /**
     * Saves the bitmap to the pictures collection under the given name.
     */
    public static void saveImage(Context context, Bitmap bitmap, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The MediaStore entry is made first; a null uri means no entry was made, so nothing is
        // written.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return;
        // Try-with-resources closes the stream. The bitmap is written as JPEG at quality 90, and
        // any failure only prints a stack trace.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
