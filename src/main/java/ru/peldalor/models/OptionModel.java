/*
 * Persists extra options for items in the options table, one row per item_id, and a save with a
 * repeated item_id replaces the stored row. Each option belongs to a CategoryOptionModel and has a
 * weight, price and picture.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Дополнительные опции
 */
@Table(name = "options")
public class OptionModel extends Model {

    @Column(name = "item_id", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int item_id;

    @Column(name = "category")
    public CategoryOptionModel category;

    @Column(name = "title")
    public String title;

    @Column(name = "weight")
    public int weight;

    @Column(name = "price")
    public double price;

    @Column(name = "pict")
    public String pict;

    /**
     * Not stored, so the selection lives only on this instance and starts false.
     */
    public boolean is_selected; // флаг, показывающий, выбрана ли опция

    public OptionModel() {
        super();
    }

    public OptionModel(int item_id, CategoryOptionModel category, String title, int weight, double price, String pict) {
        super();
        this.item_id = item_id;
        this.category = category;
        this.title = title;
        this.weight = weight;
        this.price = price;
        this.pict = pict;
    }
}
