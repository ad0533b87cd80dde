/*
 * Holds a client response as public fields read through Gson: profile info, saved addresses, items
 * and bonus history.
 */
package ru.peldalor.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClientJsonModel {
    public boolean success;
    public Info info;
    public List<Address> addresses;
    public List<Item> items;
    public List<Bonus> bonuses;

    /**
     * Declared as an inner class, so each instance is tied to an enclosing ClientJsonModel, unlike
     * the static nested classes below.
     */
    public class Item {
        public int constructor_cat_id;
        public String img;
        public String components;
        public String description;
        public String title;
        public int item_id;
        public int like_id;
        public int count;
    }

    public static class Bonus {
        public String date;
        public String reason;
        public int value;
        public String type;
        public String channel;
        public String opens_on;
    }

    public static class Info {
        public String phone;
        public String name;
        public String sex;
        public String birthday;
        public int banned;
        public int sum;
        public int bonuses;
        public String bonus_rate;
        public int client_id;
    }

    public static class Address {
        public int id;
        public int location_id;
        public String location_name;
        public String address_entr;
        public String address_floor;
        public String address_apart;
        public String street_name;
        public String house_name;
        /**
         * The JSON key is default, a reserved word in Java, so it is mapped onto the field def.
         */
        @SerializedName("default")
        public int def;
    }
}
