/*
 * Persists the app's user flags, order form fields, server data-version counters and client
 * identifiers in one private SharedPreferences file, with a getter and setter pair per key. Each
 * setter opens an editor, stores one value and calls apply(), so the in-memory value changes at
 * once while the disk write happens in the background. Getters read back with a fixed default when
 * the key is absent. Preference objects share state only through that file, so several instances
 * built from any Context see the same values.
 */
package ru.peldalor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    /**
     * Handle to the preference file opened in the constructor; every accessor reads or writes
     * through it.
     */
    private SharedPreferences mSettings;

    public static final int APP_VERSION = 5;

    /**
     * Name of the preference file; a different name would open an empty file, and every getter
     * would return its default.
     */
    private static final String APP_PREFERENCES = "fabrika";
    private static final String APP_PREFERENCES_CHANNEL_ID = "channel_id";
    private static final String APP_PREFERENCES_LOCATION_ID = "location_id";
    /**
     * The key strings are the stored identity of each value. If a key like this one is changed to
     * a new string, the old value stays behind under the old name and the getter falls back to its
     * default, as on a fresh install.
     */
    private static final String APP_FIRST_START = "first_start_1";
    private static final String APP_NEW_DATA = "new_data_9";
    private static final String APP_SHOW_HELP = "show_help";
    private static final String APP_LIKE = "like";
    private static final String APP_DATA_VERSION = "data_version";
    private static final String APP_DATA_VERSION_CATEGORIES = "data_version_categories";
    private static final String APP_DATA_VERSION_ITEMS = "data_version_items";
    private static final String APP_DATA_VERSION_DELIVERIES = "data_version_deliveries";
    private static final String APP_DATA_VERSION_PAYMENTS = "data_version_payments";
    private static final String APP_DATA_VERSION_PARAMETERS = "data_version_parameters";
    private static final String APP_OPEN_DRAWER = "open_drawer";
    private static final String APP_START_APP_CNT = "start_app_cnt";
    private static final String ORDER_ID = "order_id";
    private static final String ORDER_SHOW_CODE = "order_show_code";
    private static final String BASKET_ID = "basket_id";
    private static final String APP_ORDER_ADDRESS = "order_address";
    private static final String APP_ORDER_ADDRESS_APART = "order_address_apart";
    private static final String APP_ORDER_ADDRESS_ENTR = "order_address_entr";
    private static final String APP_ORDER_ADDRESS_FLOOR = "order_address_floor";
    private static final String APP_ORDER_PHONE = "order_phone";
    private static final String APP_ORDER_NAME = "order_name";
    private static final String APP_ORDER_PAYMENT_ID = "order_payment_id";
    private static final String APP_DELIVERY_ID = "delivery_id";
    private static final String APP_DISTRICT_ID = "district_id";
    private static final String ORDER_SEND_TIME = "order_send_time";
    private static final String FCM_TOKEN_ID = "fcm_token_id";
    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_TOKEN = "client_token";

    /**
     * MODE_PRIVATE limits the file to this app; the context is only used to open the file and is
     * not kept.
     */
    public Preference(Context context) {
        mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored count (0 if absent), adds one and writes it back, so the first call stores
     * 1 and after three calls getStartAppCount returns 3.
     */
    public void incStartAppCount() {
        int cnt = mSettings.getInt(APP_START_APP_CNT, 0);

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_START_APP_CNT, ++cnt);
        editor.apply();
    }

    public int getStartAppCount() {
        return mSettings.getInt(APP_START_APP_CNT, 0);
    }

    public void setOpenDrawer(boolean stat) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_OPEN_DRAWER, stat);
        editor.apply();
    }

    /**
     * Defaults to true, so the drawer counts as open until setOpenDrawer(false) is called.
     */
    public boolean isDrawerOpen() {
        return mSettings.getBoolean(APP_OPEN_DRAWER, true);
    }

    public void setOrderId(int orderId) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(ORDER_ID, orderId);
        editor.apply();
    }

    /**
     * Returns 0 when no order id has been stored yet.
     */
    public int getOrderId() {
        return mSettings.getInt(ORDER_ID, 0);
    }

    public void setOrderShowCode(boolean showCode) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(ORDER_SHOW_CODE, showCode);
        editor.apply();
    }

    /**
     * False until setOrderShowCode(true) has been stored.
     */
    public boolean isShowCode() {
        return mSettings.getBoolean(ORDER_SHOW_CODE, false);
    }

    /**
     * Stored as a long; getOrderTime returns 0 until this is first called.
     */
    public void setOrderTime(long timeOrder) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putLong(ORDER_SEND_TIME, timeOrder);
        editor.apply();
    }

    public long getOrderTime() {
        return mSettings.getLong(ORDER_SEND_TIME, 0);
    }

    public void setBasketId(int basket_id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(BASKET_ID, basket_id);
        editor.apply();
    }

    public int getBasketId() {
        return mSettings.getInt(BASKET_ID, 0);
    }

    /**
     * Takes no argument and always stores false, so after one call isLike returns false; no method
     * in this class sets the key back to true.
     */
    public void setLiked() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_LIKE, false);
        editor.apply();
    }

    /**
     * True by default, so it stays true only while setLiked has never run.
     */
    public boolean isLike() {
        return mSettings.getBoolean(APP_LIKE, true);
    }

    public void setShowHelp(boolean show) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_SHOW_HELP, show);
        editor.apply();
    }

    /**
     * Defaults to false, so this returns true only after setShowHelp(true).
     */
    public boolean showHelp() {
        return mSettings.getBoolean(APP_SHOW_HELP, false);
    }

    /**
     * Always stores true, which makes this a one-way flag; no method here clears it.
     */
    public void setNewDataDb() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_NEW_DATA, true);
        editor.apply();
    }

    /**
     * Returns false until setNewDataDb has run and true afterwards.
     */
    public boolean isNoNewData() {
        return mSettings.getBoolean(APP_NEW_DATA, false);
    }

    /**
     * One-way flag: stores false, so isFirstStart, which defaults to true, reports true only
     * before the first call.
     */
    public void setNotFirstStart() {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_FIRST_START, false);
        editor.apply();
    }

    public boolean isFirstStart() {
        return mSettings.getBoolean(APP_FIRST_START, true);
    }

    /**
     * The general data version and each per-table version below are separate int keys that read as
     * 0 until set, so 0 means nothing has been stored for that key.
     */
    public void setDataVersion(int version) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DATA_VERSION, version);
        editor.apply();
    }

    public int getDataVersion() {
        return mSettings.getInt(APP_DATA_VERSION, 0);
    }

    public void setDataVersionCategories(int version) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DATA_VERSION_CATEGORIES, version);
        editor.apply();
    }

    public int getDataVersionCategories() {
        return mSettings.getInt(APP_DATA_VERSION_CATEGORIES, 0);
    }

    public void setDataVersionItems(int version) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DATA_VERSION_ITEMS, version);
        editor.apply();
    }

    public int getDataVersionItems() {
        return mSettings.getInt(APP_DATA_VERSION_ITEMS, 0);
    }

    public void setDataVersionDeliveries(int version) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DATA_VERSION_DELIVERIES, version);
        editor.apply();
    }

    public int getDataVersionDeliveries() {
        return mSettings.getInt(APP_DATA_VERSION_DELIVERIES, 0);
    }

    public void setDataVersionPayments(int version) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DATA_VERSION_PAYMENTS, version);
        editor.apply();
    }

    public int getDataVersionPayments() {
        return mSettings.getInt(APP_DATA_VERSION_PAYMENTS, 0);
    }

    public int getDataVersionParameters() {
        return mSettings.getInt(APP_DATA_VERSION_PARAMETERS, 0);
    }

    public void setDataVersionParameters(int version) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DATA_VERSION_PARAMETERS, version);
        editor.apply();
    }

    /**
     * The address is split across four string keys, this one plus the Apart, Entr and Floor keys.
     * Each is written and read on its own, so saving one leaves the others unchanged.
     */
    public void setOrderAddress(String address) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_ORDER_ADDRESS, address);
        editor.apply();
    }

    /**
     * Returns "" when the key is absent. Passing null to the setter removes the key in
     * SharedPreferences, so this also yields "" afterwards.
     */
    public String getOrderAddress() {
        return mSettings.getString(APP_ORDER_ADDRESS, "");
    }

    public void setOrderAddressApart(String address) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_ORDER_ADDRESS_APART, address);
        editor.apply();
    }

    public String getOrderAddressApart() {
        return mSettings.getString(APP_ORDER_ADDRESS_APART, "");
    }

    public void setOrderAddressEntr(String address) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_ORDER_ADDRESS_ENTR, address);
        editor.apply();
    }

    public String getOrderAddressEntr() {
        return mSettings.getString(APP_ORDER_ADDRESS_ENTR, "");
    }

    public void setOrderAddressFloor(String address) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_ORDER_ADDRESS_FLOOR, address);
        editor.apply();
    }

    public String getOrderAddressFloor() {
        return mSettings.getString(APP_ORDER_ADDRESS_FLOOR, "");
    }

    public void setOrderPhone(String phone) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_ORDER_PHONE, phone);
        editor.apply();
    }

    public String getOrderPhone() {
        return mSettings.getString(APP_ORDER_PHONE, "");
    }

    public void setOrderName(String name) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_ORDER_NAME, name);
        editor.apply();
    }

    public String getOrderName() {
        return mSettings.getString(APP_ORDER_NAME, "");
    }

    /**
     * Payment, delivery and district ids are plain ints that read as 0 when unset.
     */
    public void setPaymentID(int id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_ORDER_PAYMENT_ID, id);
        editor.apply();
    }

    public int getPaymentID() {
        return mSettings.getInt(APP_ORDER_PAYMENT_ID, 0);
    }

    public void setDeliveryID(int id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DELIVERY_ID, id);
        editor.apply();
    }

    public int getDeliveryID() {
        return mSettings.getInt(APP_DELIVERY_ID, 0);
    }

    public void setDistrictID(int id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_DISTRICT_ID, id);
        editor.apply();
    }

    public int getDistrictID() {
        return mSettings.getInt(APP_DISTRICT_ID, 0);
    }

    /**
     * Channel and location ids follow the same pattern: int keys with 0 as the unset value.
     */
    public void setChannelID(int id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_CHANNEL_ID, id);
        editor.apply();
    }

    public int getChannelID() {
        return mSettings.getInt(APP_PREFERENCES_CHANNEL_ID, 0);
    }

    public void setLocationID(int id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(APP_PREFERENCES_LOCATION_ID, id);
        editor.apply();
    }

    public int getLocationID() {
        return mSettings.getInt(APP_PREFERENCES_LOCATION_ID, 0);
    }

    /**
     * Defaults to "", so callers get a non-null string before any token has been saved.
     */
    public void setFcmTokenId(String token_id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(FCM_TOKEN_ID, token_id);
        editor.apply();
    }

    public String getFcmTokenId() {
        return mSettings.getString(FCM_TOKEN_ID, "");
    }

    /**
     * The client id and client token are independent keys; writing one does not touch the other,
     * so both must be set to keep them in step.
     */
    public void setClientId(int client_id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(CLIENT_ID, client_id);
        editor.apply();
    }

    public int getClientId() {
        return mSettings.getInt(CLIENT_ID, 0);
    }

    public void setClientToken(String token_id) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(CLIENT_TOKEN, token_id);
        editor.apply();
    }

    public String getClientToken() {
        return mSettings.getString(CLIENT_TOKEN, "");
    }
}
