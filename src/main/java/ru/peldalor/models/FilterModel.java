/*
 * Describes one filter option in the filters table by its title, category and key, each column
 * indexed for lookups.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "filters")
public class FilterModel extends Model {

    @Column(name = "title", index = true)
    public String title;

    @Column(name = "category", index = true)
    public String category;

    @Column(name = "key", index = true)
    public String key;

    /**
     * This is not a column, so the selection lives only in memory and starts false on every loaded
     * row.
     */
    public boolean selected;

    public FilterModel() {
        super();
    }

    public FilterModel(String category, String key, String title) {
        super();
        this.category = category;
        this.key = key;
        this.title = title;
    }
}
