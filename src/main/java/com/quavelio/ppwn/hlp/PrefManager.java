/*
 * Reads and writes one private SharedPreferences file, named by PREF_NAME, with one key per value.
 * Each getter returns a fixed default when its key was never written. Each setter writes through
 * an editor with apply, so later reads see the new value at once while the disk write happens in
 * the background. Setters that take several values put them all in one editor, so they are applied
 * together. A new PrefManager over any context of the app reads the same file, so callers can make
 * one per use.
 */
package com.quavelio.ppwn.hlp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Locale;

/**
 * The app's stored preferences: the login tokens, the app's layout settings, account flags and the
 * driver's last position.
 */
public class PrefManager {
    /**
     * All values live in this one file; a different name would start an empty file and leave
     * earlier values unread.
     */
    private static final String PREF_NAME = "ppwn";

    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_BEARER_TOKEN = "bearer_token";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_LAYOUT_COLOR = "layout_color";
    private static final String KEY_LAYOUT_COLOR_FONT = "layout_color_font";
    private static final String KEY_LAYOUT_COLOR_ICON = "layout_color_icon";
    private static final String KEY_LAYOUT_PREMIUM_FLAG = "layout_premium_flag";
    private static final String KEY_HIDE_ACCOUNT_SHOPPING = "hide_account_shopping";
    private static final String KEY_HIDE_ACCOUNT_DISCUSSION = "hide_account_discussion";
    private static final String KEY_SHOW_PARTNER_MESSAGE = "show_partner_message";
    private static final String KEY_DRIVER_NOTIFICATION_URI = "driver_notification_uri";
    private static final String KEY_UPDATE_LOCATION_DURATION = "update_location_duration";
    private static final String KEY_DRIVER_LAT = "driver_lat";
    private static final String KEY_DRIVER_LNG = "driver_lng";
    private static final String KEY_DRIVER_LOCATION_UPDATE_TIME = "driver_location_update_time";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Only the user token decides this; a stored bearer token alone doesn't count as logged
        // in.
        return getUserToken() != null;
    }

    public String getUserToken() {
        return pref.getString(KEY_USER_TOKEN, null);
    }

    public String getBearerToken() {
        return pref.getString(KEY_BEARER_TOKEN, null);
    }

    /**
     * Keeps both tokens after a login.
     */
    public void setLogin(String userToken, String bearerToken) {
        // Both tokens go into one editor, so after apply a reader never sees the new user token
        // next to the old bearer token.
        pref.edit().putString(KEY_USER_TOKEN, userToken).putString(KEY_BEARER_TOKEN, bearerToken).apply();
    }

    public String getLanguage() {
        // With no stored language, the language code of the device's default locale is returned,
        // e.g. "en" on an English device.
        return pref.getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public int getLayoutColor() {
        // Falls back to a fixed colour until setLayout stores one.
        return pref.getInt(KEY_LAYOUT_COLOR, Color.parseColor("#3F51B5"));
    }

    public int getLayoutColorFont() {
        return pref.getInt(KEY_LAYOUT_COLOR_FONT, Color.WHITE);
    }

    public boolean getLayoutColorIcon() {
        // False until setLayout stores the flag; PartnerInfoProductFragment picks its black icon
        // when it is true.
        return pref.getBoolean(KEY_LAYOUT_COLOR_ICON, false);
    }

    public boolean getLayoutPremiumFlag() {
        return pref.getBoolean(KEY_LAYOUT_PREMIUM_FLAG, false);
    }

    /**
     * Keeps the layout settings of the app that was loaded last.
     */
    public void setLayout(int color, int colorFont, boolean colorIcon, boolean premiumFlag) {
        pref.edit().putInt(KEY_LAYOUT_COLOR, color).putInt(KEY_LAYOUT_COLOR_FONT, colorFont)
                .putBoolean(KEY_LAYOUT_COLOR_ICON, colorIcon).putBoolean(KEY_LAYOUT_PREMIUM_FLAG, premiumFlag).apply();
    }

    public int getHideAccountShopping() {
        // The three account flags are ints, 0 when never stored.
        return pref.getInt(KEY_HIDE_ACCOUNT_SHOPPING, 0);
    }

    public int getHideAccountDiscussion() {
        return pref.getInt(KEY_HIDE_ACCOUNT_DISCUSSION, 0);
    }

    public int getShowPartnerMessage() {
        return pref.getInt(KEY_SHOW_PARTNER_MESSAGE, 0);
    }

    /**
     * Keeps the app's account flags.
     */
    public void setAccountFlags(int hideAccountShopping, int hideAccountDiscussion, int showPartnerMessage) {
        pref.edit().putInt(KEY_HIDE_ACCOUNT_SHOPPING, hideAccountShopping).putInt(KEY_HIDE_ACCOUNT_DISCUSSION, hideAccountDiscussion)
                .putInt(KEY_SHOW_PARTNER_MESSAGE, showPartnerMessage).apply();
    }

    public String getDriverNotificationUri() {
        // Null until a uri is stored.
        return pref.getString(KEY_DRIVER_NOTIFICATION_URI, null);
    }

    public void setDriverNotificationUri(String uri) {
        pref.edit().putString(KEY_DRIVER_NOTIFICATION_URI, uri).apply();
    }

    public int getUpdateLocationDuration() {
        // 60 until another value is stored.
        return pref.getInt(KEY_UPDATE_LOCATION_DURATION, 60);
    }

    public void setUpdateLocationDuration(int seconds) {
        pref.edit().putInt(KEY_UPDATE_LOCATION_DURATION, seconds).apply();
    }

    public String getDriverLat() {
        // The position is kept as text; lat and lng are null, and the update time is 0, until
        // setDriverLocation first runs.
        return pref.getString(KEY_DRIVER_LAT, null);
    }

    public String getDriverLng() {
        return pref.getString(KEY_DRIVER_LNG, null);
    }

    public long getDriverLocationUpdateTime() {
        return pref.getLong(KEY_DRIVER_LOCATION_UPDATE_TIME, 0);
    }

    /**
     * Keeps the driver's last position and when it was taken.
     */
    public void setDriverLocation(String lat, String lng, long time) {
        // All three values go into one editor, so the position and its time change together.
        pref.edit().putString(KEY_DRIVER_LAT, lat).putString(KEY_DRIVER_LNG, lng).putLong(KEY_DRIVER_LOCATION_UPDATE_TIME, time).apply();
    }
}
