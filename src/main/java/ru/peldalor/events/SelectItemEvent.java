package ru.peldalor.events;

import ru.peldalor.models.ItemModel;

/**
 * An item chosen in a list of the client's profile: a constructor's composition (its components,
 * comma-separated part ids, and its constructor category) or a menu item.
 */
public class SelectItemEvent {

    private final ItemModel item;
    private final String components;
    private final int constructor_cat_id;

    public SelectItemEvent(ItemModel item, String components, int constructor_cat_id) {
        this.item = item;
        this.components = components;
        this.constructor_cat_id = constructor_cat_id;
    }

    public ItemModel getItem() {
        return item;
    }

    public String getComponents() {
        return components;
    }

    public int getConstructor_cat_id() {
        return constructor_cat_id;
    }
}
