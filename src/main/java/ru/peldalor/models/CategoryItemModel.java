/*
 * Maps the categories_item table through ActiveAndroid; category_id is unique with REPLACE, so
 * saving a row with an existing category_id replaces the old row.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Таблица категорий
 */

@Table(name = "categories_item")
public class CategoryItemModel extends Model {
    @Column(name = "category_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true, index = true)
    public int category_id;

    @Column(name = "title")
    public String title;
    /**
     * Null or none means the category has no filter; any other value selects FilterModel rows by
     * their category column.
     */
    @Column(name = "filter_caption")
    public String filter_caption;


    /**
     * Kept for ActiveAndroid, which builds rows through the no-argument constructor.
     */
    public CategoryItemModel() {}

    public CategoryItemModel(int category_id, String title, String filter_caption) {
        this.category_id = category_id;
        this.title = title;
        this.filter_caption = filter_caption;
    }


}
