/*
 * Links an item to a filter key in the filter_items table, with a flag saying whether the item is
 * available under that filter. The item column stores a reference to an ItemModel row.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Модель для связи фильтров и товаров
 */
@Table(name = "filter_items")
public class FilterItemModel extends Model {

    @Column(name = "item")
    public ItemModel item;

    @Column(name = "filter")
    public String filter;

    @Column(name = "available")
    public boolean available;

    public FilterItemModel() {
        super();
    }

    public FilterItemModel(ItemModel item, String filter, boolean available) {
        super();
        this.item = item;
        this.filter = filter;
        this.available = available;
    }
}
