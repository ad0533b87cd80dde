/*
 * Holds a basket response as public fields, with nested classes for sums, the basket header,
 * entries, errors, gifts, the time window and bonuses. Static helpers read these fields: the error
 * checks each look for one field and caption pair, and getBasketCountItems counts main entries.
 * renderBasket and getGiftsList join entries and gifts with local tables through ActiveAndroid
 * queries to build display rows. renderBasket needs sum, basket and bonus to be present, since it
 * reads them for the summary row.
 */
package ru.peldalor.models;

import android.util.Log;

import com.activeandroid.query.Select;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class BasketJsonModel {

    public boolean success;
    public String fatal_error;
    public Sum sum;
    public Basket basket;
    public List<Entry> entries;
    public List<Error> errors;
    public List<Gift> gifts;
    public Time time;
    public Bonus bonus;


    /**
     * Выбрана ли зона доставки: false, если зону не удалось определить автоматически
     */

    public static boolean isDeliverySelected(List<Error> errors) {
        // Returns true unless an error on district_id with caption
        // district_id_cannot_be_set_automatically is present; a null list counts as selected.
        boolean res = true;

        if (errors != null)
            for (Error item : errors)
                if (item.field.equals("district_id") && item.caption.equals("district_id_cannot_be_set_automatically")) {
                    res = false;
                    break;
                }

        return res;
    }


    /**
     * Ошибка об адресе доставки
     */

    public static boolean isAddressHouseError(List<Error> errors) {
        // Unlike isDeliverySelected, this check and the next two iterate errors directly, so the
        // list must not be null.
        boolean res = false;

        for (Error item : errors)
            if (item.field.equals("address_house") && item.caption.equals("address_isnt_found")) {
                res = true;
                break;
            }

        return res;
    }


    /**
     * Промыкод не активен
     */

    public static boolean isPromoCouponError(List<Error> errors) {
        // True only for a coupon_code error whose caption is coupon_code_is_inactive.
        boolean res = false;

        for (Error item : errors)
            if (item.field.equals("coupon_code") && item.caption.equals("coupon_code_is_inactive")) {
                res = true;
                break;
            }

        return res;
    }


    /**
     * Ошибка добавления в корчину
     */

    public static boolean isAddBasketError(List<Error> errors) {
        // True only when the entries field reports some_items_are_not_available.
        boolean res = false;

        for (Error item : errors)
            if (item.field.equals("entries") && item.caption.equals("some_items_are_not_available")) {
                res = true;
                break;
            }

        return res;
    }


    /**
     * Сбор всех ошибок в одну строку
     */

    public static String getAllErrors(List<Error> errors) {
        // Concatenates the text of crucial errors only, each followed by a carriage return, and
        // returns an empty string when none is crucial; crucial texts a and b give a, return, b,
        // return.
        String res = "";

        for (Error item : errors)
            if (item.crucial)
                res += item.text + "\r";

        return res;
    }


    /**
     * Сколько товаров лежит в корзине
     */

    public static int getBasketCountItems(BasketJsonModel basket) {
        // Counts only entries of type common, one per entry, so attached parts and options are not
        // counted; a null basket or entry list gives 0.
        int count = 0;

        if (basket !=null && basket.entries != null)
            for (Entry item : basket.entries)
                if (item.cat_type.equals("common"))
                    count += 1;

        return count;
    }


    /**
     * Преобразую корзину в массив для отображения
     */

    public static List<BasketRenderModel> renderBasket(BasketJsonModel basket) {
        List<BasketRenderModel> res = new ArrayList<>();
        // Records whether the current row merged into an existing one, so it is reset after each
        // main entry.
        boolean equalsFlag = false;
        // Only common entries become rows; every other entry is folded into the row whose
        // bentry_id it is attached to.
        for (Entry entry: basket.entries)
            if (entry.cat_type.equals("common")) {
                BasketRenderModel model = new BasketRenderModel();
                // An item that is no longer in the local items table keeps its row, with no title.
                ItemModel item = new Select().from(ItemModel.class).where("item_id = ?", entry.item_id).executeSingle();

                model.title = item != null ? item.title : "";
                model.item_id = entry.item_id;
                model.bentry_id = entry.bentry_id;
                model.price = entry.price;
                model.old_price = entry.old_price;
                model.available = entry.available;

                // Строковый список опций для отображения и список их id для обработки логики
                String optionsList = "";
                String optionsIds = "";
                // All entries are scanned for each main entry, so attached entries are matched by
                // attach_to, not by their order in the list.
                for (Entry attach: basket.entries)
                    if (attach.attach_to == entry.bentry_id) {
                        // Entries of type constructors are looked up as ConstructorItemModel; any
                        // other attached type is treated as an option.
                        if (attach.cat_type.equals("constructors")) {
                            ConstructorItemModel constructorItem = new Select().from(ConstructorItemModel.class).where("item_id = ?", attach.item_id).executeSingle();
                            // A part no longer in the local table adds neither title nor price.
                            if (constructorItem == null) continue;
                            optionsList += constructorItem.title + ", ";
                            optionsIds += constructorItem.item_id + ", ";
                            // Example: a main price of 300 with one part priced 50 and one option
                            // priced 30 gives a row price of 380.
                            model.price += constructorItem.price;
                            // Like the options below, parts raise old_price only when it is
                            // already above 0, so a zero old price stays zero.
                            if (model.old_price > 0)
                                model.old_price += constructorItem.price;
                        } else {
                            OptionModel option = new Select().from(OptionModel.class).where("item_id = ?", attach.item_id).executeSingle();
                            // An unknown option is only logged and adds nothing to the row.
                            if (option != null) {
                                optionsList += option.title + ", ";
                                optionsIds += option.item_id + ", ";
                                model.price += option.price;
                                if (model.old_price > 0)
                                    model.old_price += option.price;
                            } else
                                Log.d("----- NULLLL",String.valueOf(attach.item_id));
                        }
                    }

                // Strips the trailing separator, so Cheese, Ham, with its last comma and space
                // becomes Cheese, Ham.
                model.options = optionsList.replaceAll(", $", "");
                model.item_ids = optionsIds.replaceAll(", $", "");
                // Rows equal under BasketRenderModel.equals are merged by raising count, and a row
                // is added only when none matches, so at most one existing row can match. Two
                // identical entries with the same options give one row with count 2 that keeps the
                // first entry's bentry_id.
                for (BasketRenderModel brm: res)
                    if (brm.equals(model)) {
                        brm.count++;
                        equalsFlag = true;
                    }
                if (!equalsFlag) {
                    model.isSummary = false;
                    model.count = 1;
                    res.add(model);
                }
                equalsFlag = false;
            }

        // The summary row is always appended last and reads sum, basket and bonus, none of which
        // may be null.
        BasketRenderModel summary = new BasketRenderModel();
        summary.isSummary = true;
        summary.sum = basket.sum.total_sum;
        summary.discount = basket.sum.total_discount;
        // Bonus use is on only when the basket's bonus flag is exactly 1.
        summary.useBonus = basket.basket.bonus == 1;
        summary.bonusAvailable = basket.bonus.count > 0;
        summary.bonusCount = basket.bonus.count;
        res.add(summary);

        return  res;
    }



    /**
     * Сбор полученных от сервера бесплатных подарков
     */

    public static List<GiftModel> getGiftsList(BasketJsonModel basket) {
        // Each gift's item_id must exist in the local items table, because the item's fields are
        // read without a null check.
        List<GiftModel> res = new ArrayList<>();

        for (Gift gift: basket.gifts) {
            ItemModel item = new Select().from(ItemModel.class).where("item_id = ?", gift.item_id).executeSingle();
            GiftModel model = new GiftModel();
            Logger.d("itemid_gift -- " + gift.item_id);
            Logger.d("itemid -- " + item.item_id);
            model.item_id = item.item_id;
            model.title = item.title;
            model.url = item.image_url;
            model.promo_id = gift.promo_id;
            model.options = item.options;
            // Gifts whose item has a non-empty options value get option id 0 and the drawable name
            // free_sauce; the others leave both fields at their defaults.
            if (item.options != null && !item.options.isEmpty()) {
                model.optionItem_id = 0;
                model.optionDrawable = "free_sauce";
            }
            res.add(model);
        }

        return res;
    }


    public static class Sum {
        public double total_discount;
        public double total_sum;
        public double polygon_price;
        public double item_discount;
    }

    public static class Basket {
        public int basket_id;
        public int delivery_id;
        public int client_id;
        public int payment_id;
        public int desired_time_s;
        public int order_id;
        /**
         * renderBasket treats the value 1 as bonus use switched on.
         */
        public int bonus;

        public String customer_name;
        public String address_house;
        public String address_entr;
        public String address_floor;
        public String address_apart;
        public String phone;
        public String comment;
        public String coupon_code;

        public int delivery_district;
        public int cash;
    }

    /**
     * One basket line: cat_type common marks a main item, constructors marks a constructor part,
     * and any other value is read as an option, with attach_to pointing attached lines at their
     * main line's bentry_id.
     */
    public static class Entry {
        public int bentry_id;
        public String cat_type;
        public int item_id;
        public double price;
        public double old_price;
        public int attach_to;
        public int available;
    }

    /**
     * The error checks match on field and caption, and crucial decides whether text is included by
     * getAllErrors.
     */
    public static class Error {
        public String caption;
        public String level;
        public boolean crucial;
        public String text;
        public String field;
    }

    public static class Gift {
        public int promo_id;
        public int item_id;
    }

    public static class Time {
        public String min_desired_time;
        public long max_desired_time_s;
        public long min_desired_time_s;
        public long offset;
    }

    public static class Bonus {
        /**
         * A count above 0 marks bonuses as available in the summary row.
         */
        public int count;
        public int use;
        public int balance;
    }
}
