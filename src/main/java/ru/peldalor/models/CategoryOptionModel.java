/*
 * Maps the categories_option table through ActiveAndroid, keyed by a unique, indexed category_id
 * whose conflicts replace the stored row.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Таблица категорий товаров (опции)
 */

@Table(name = "categories_option")
public class CategoryOptionModel extends Model {
    @Column(name = "category_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true, index = true)
    public int category_id;

    @Column(name = "title")
    public String title;
    @Column(name = "max_available")
    public int max_available;


    /**
     * The no-argument constructor lets ActiveAndroid create instances when loading rows; the other
     * constructor sets all three columns.
     */
    public CategoryOptionModel() {}

    public CategoryOptionModel(int category_id, String title, int max_available) {
        this.category_id = category_id;
        this.title = title;
        this.max_available = max_available;
    }


}
