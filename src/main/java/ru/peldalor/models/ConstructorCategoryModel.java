/*
 * Maps the constructor_categories table through ActiveAndroid, keeping one row per category_id
 * because a conflicting save replaces the stored row.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Таблица категорий конструктора
 */

@Table(name = "constructor_categories")
public class ConstructorCategoryModel extends Model {
    /**
     * Unlike the keys of the other category tables, this one is not marked index = true, but
     * uniqueness with REPLACE still keeps a single row per category_id.
     */
    @Column(name = "category_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public int category_id;

    @Column(name = "weight")
    public double weight;
    @Column(name = "cat_title")
    public String cat_title;
    @Column(name = "max_weight")
    public double max_weight;
    @Column(name = "min_price")
    public double min_price;
    @Column(name = "base_pict")
    public String base_pict;
    @Column(name = "ico")
    public String ico;
    @Column(name = "position")
    public int position;
    @Column(name = "min")
    public int min;
    @Column(name = "max")
    public int max;
    @Column(name = "parent")
    public int parent;
    @Column(name = "constructor_flag")
    public String constructor_flag;
    @Column(name = "item_id")
    public int item_id;

}
