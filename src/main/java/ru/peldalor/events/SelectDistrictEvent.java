package ru.peldalor.events;

/**
 * The delivery district is needed first: then the item (isItem, by its local row id) or the
 * constructor category chosen is opened.
 */
public class SelectDistrictEvent {

    private boolean isItem;
    private Long item_id;
    private int category_id;

    public boolean isItem() {
        return isItem;
    }

    public void setIsItem(boolean isItem) {
        this.isItem = isItem;
    }

    public Long getItem_id() {
        return item_id;
    }

    public void setItem_id(Long item_id) {
        this.item_id = item_id;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }
}
