package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Arrays;
import java.util.List;

/**
 * Модель конструктора
 */
@Table(name = "constructor_items")
public class ConstructorItemModel extends Model {

    public int count = 0;

    @Column(name = "title")
    public String title;

    @Column(name = "price")
    public double price;

    @Column(name = "weight")
    public double weight;

    @Column(name = "position")
    public double position;

    /**
     * Unique with REPLACE: saving a row whose item_id already exists replaces the old row instead
     * of failing.
     */
    @Column(name = "item_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int item_id;

    @Column(name = "category_id")
    public int category_id;

    @Column(name = "image_thumb")
    public String image_thumb;

    @Column(name = "is_sectors")
    public boolean is_sectors;

    @Column(name = "is_required")
    public boolean is_required;

    /*
    * максимальная кратность выбора
    * */
    @Column(name = "max_count")
    public int max_count;

    @Column(name = "bigx1")
    public String bigx1;

    @Column(name = "bigx2")
    public String bigx2;

    @Column(name = "bigx3")
    public String bigx3;

    @Column(name = "bigx4")
    public String bigx4;

    @Column(name = "bigx5")
    public String bigx5;

    @Column(name = "bigx6")
    public String bigx6;

    @Column(name = "def")
    public boolean def;

    /*
    * по умолчанию ингредиент выбран
    * */
    public static List<ConstructorItemModel> setDefaults(List<ConstructorItemModel> items) {
        // Changes the given items in place and returns the same list.
        for (ConstructorItemModel item : items) {
            item.count = item.def ? 1 : 0;
        }
        return items;
    }

    /**
     * selected is a comma-separated list of item_id values, spaces allowed. Each occurrence adds
     * 1, so "5, 7, 5" gives item 5 count 2 and item 7 count 1. Ids with no matching item are
     * ignored, and so is an empty entry. A non-numeric entry throws NumberFormatException.
     */
    public static List<ConstructorItemModel> setSelected(List<ConstructorItemModel> items, String selected) {
        //по умолчанию все ингредиенты невыбраны
        for (ConstructorItemModel item : items) {
            item.count = 0;
        }
        //этот массив нужен для того, чтобы запомнить, какой ингредиент выбран
        List<String> items_selected = Arrays.asList(selected.split("\\s*,\\s*"));
        //здесь устанавливаем задается кратность ингредиента(если 2 белка - то count = 2)
        for (String sel : items_selected) {
            // An empty selection ("") names no ingredient.
            if (sel.isEmpty()) continue;
            for (ConstructorItemModel item : items) {
                // The Integer is unboxed because item_id is a primitive int, so this compares
                // values, not references.
                if (Integer.valueOf(sel) == item.item_id) {
                    item.count++;
                    // Only the first item with this id is counted.
                    break;
                }
            }
        }
        return items;
    }

}
