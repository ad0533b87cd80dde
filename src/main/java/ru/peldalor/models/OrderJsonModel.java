/*
 * Mirrors the order JSON exchanged with the server: invoice, payment and delivery fields plus a
 * flat list of entries, where an entry points to its parent through attach_to. renderEntries turns
 * that list into basket rows, one per entry of type common. It looks up titles and prices in the
 * local item, constructor and option tables and folds each attached entry into its parent's row.
 */
package ru.peldalor.models;

import android.util.Log;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import ru.peldalor.utils.Preference;

/**
 * Модель заказа
 * Структура JSON, по которому происходит обмен с сервером
 */
public class OrderJsonModel {
    public OrderJsonModel() {
    }

    // позиция заказа
    public static class Entry {
        public int entry_id;
        public int item_id;
        public String cat_type;
        /**
         * Holds the entry_id of the entry this one belongs to; renderEntries adds this entry to
         * the row of the common entry whose entry_id matches.
         */
        public int attach_to;
        public double price;
        public double old_price;

        public Entry() { }
    }

    public static class Paydata {
        public String pay_page;
    }

    public int invoice_id;
    public String payment_logic;
    public String added_on;
    public String deliver_on;
    public String delivery_logic;
    public String order_place;
    public String status;
    public Paydata paydata;
    public double to_pay;
    public int rejected;
    public int show_approval_code;
    public String phone;

    public List<Entry> entries;

    public Preference pref;

    /**
     * Scans the whole list once per common entry to find its attachments, so the work grows with
     * the square of the entry count. Entries of other types show up only through attachment, and a
     * null cat_type on a scanned entry throws NullPointerException.
     */
    public static List<BasketRenderModel> renderEntries(List<OrderJsonModel.Entry> entries) {
        ArrayList<BasketRenderModel> res = new ArrayList<>();

        for(OrderJsonModel.Entry entry : entries) {
            if(entry.cat_type.equals("common")) {
                BasketRenderModel model = new BasketRenderModel();

                // An item that is no longer in the local catalog keeps its row, with no title.
                ItemModel item = new Select()
                        .from(ItemModel.class)
                        .where("item_id = ?", entry.item_id)
                        .executeSingle();

                model.title = item != null ? item.title : "";
                model.bentry_id = entry.entry_id;
                // Starts from the entry's own price; the catalog prices of attached constructor
                // items and options are added below, not the prices on the attached entries.
                // Example: 300 plus a 50 constructor item and a 40 option gives 390.
                model.price = entry.price;
                model.old_price = entry.old_price;

                String optionsList = "";

                // собираем прикреплённые к позиции ингредиенты и опции
                for(OrderJsonModel.Entry attach : entries) {
                    if(attach.attach_to == entry.entry_id) {

                        if(attach.cat_type.equals("constructors")) {
                            // Like a missing option below, a missing constructor item adds
                            // neither title nor price.
                            ConstructorItemModel constructorItem = new Select()
                                    .from(ConstructorItemModel.class)
                                    .where("item_id = ?", attach.item_id)
                                    .executeSingle();
                            if (constructorItem == null) continue;

                            optionsList += constructorItem.title + ", ";
                            model.price += constructorItem.price;
                        } else {
                            OptionModel option = new Select()
                                    .from(OptionModel.class)
                                    .where("item_id = ?", attach.item_id)
                                    .executeSingle();

                            if (option != null) {
                                optionsList += option.title + ", ";
                                model.price += option.price;
                            } else {
                                Log.d("----- NULLLL", String.valueOf(attach.item_id));
                            }
                        }
                    }
                }

                // Strips the trailing separator, so "Cheese, Ham, " becomes "Cheese, Ham"; with no
                // attachments the string stays empty.
                model.options = optionsList.replaceAll(", $", "");

                // Each entry becomes its own row with count 1, so equal items are not merged.
                model.count = 1;
                model.isSummary = false;

                res.add(model);
            }
        }

        return res;
    }
}
