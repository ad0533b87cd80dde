/*
 * Maps a catalog item to the items table. item_id is the only unique column, and a save with an
 * existing item_id replaces that row, so several rows may share a title. Besides description,
 * price and nutrition fields, items share an item_group_id, and priceFrom reads a group's rows
 * sorted by price to find its lowest price.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "items")
public class ItemModel extends Model {

    /**
     * Идентификатор элемента
     * Только это поле выстулает в качестве уникального,
     * значит могут быть еще поля с таким же title
     */
    @Column(name = "item_id", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int item_id;

    /**
     * Stored as a reference to a CategoryItemModel row.
     */
    @Column(name = "category")
    public CategoryItemModel category;

    @Column(name = "title")
    public String title;

    @Column(name = "short_title")
    public String short_title;

    @Column(name = "desc")
    public String desc;

    @Column(name = "image_url")
    public String image_url;

    @Column(name = "price")
    public double price;

    @Column(name = "options")
    public String options;

    @Column(name = "item_group_id")
    public int item_group_id;

    @Column(name = "item_group_title")
    public String item_group_title;

    @Column(name = "item_group_description")
    public String item_group_description;

    @Column(name = "weight")
    public int weight;

    @Column(name = "position")
    public double position;

    @Column(name = "carbs")
    public double carbs;

    @Column(name = "proteins")
    public double proteins;

    @Column(name = "fats")
    public double fats;

    @Column(name = "calories")
    public double calories;

    @Column(name = "joules")
    public double joules;

    @Column(name = "hasDetails")
    public boolean hasDetails;

    @Column(name = "select_pict")
    public String select_pict;

    /**
     * Defaults to an empty string, so an item built in code has a non-null flag until one is set.
     */
    @Column(name = "flag")
    public String flag = "";

    @Column(name = "old_price")
    public double old_price;

    /**
     * Returns the lowest price in the group, taken from the first row of an ascending sort, but
     * only when the group has at least two items; a group of one item or none gives 0. Example:
     * prices 300 and 250 give 250, while a lone item at 300 gives 0.
     */
    public static double priceFrom(int item_group_id){
        List<ItemModel> res = new Select()
                .from(ItemModel.class).where("item_group_id = ?", item_group_id).orderBy("price").execute();
        double price = 0;
        if (res.size() > 1){
            ItemModel item = res.get(0);
            price = item.price;
        }
        return price;
    }

    @Column(name = "nationality")
    public String nationality = "";

    @Column(name = "constructor_flag")
    public String constructor_flag;

    @Column(name = "to_constructor")
    public String to_constructor;
}
