/*
 * Stores menu entries in the menu table, one row per element_id, where a save with an existing
 * element_id replaces the older row; each entry carries a title, type, icon and caption.
 */
package ru.peldalor.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "menu")
public class MenuModel extends Model {

    @Column(name = "element_id", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int element_id;

    @Column(name = "element_title")
    public String element_title;

    @Column(name = "type")
    public String type;

    @Column(name = "icon")
    public String icon;

    @Column(name = "caption")
    public String caption;
}
