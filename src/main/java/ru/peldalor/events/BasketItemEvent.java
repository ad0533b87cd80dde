package ru.peldalor.events;

import ru.peldalor.models.BasketRenderModel;

/**
 * A tap on a basket row's button: action 1 removes the entry, action 0 adds one more of the same.
 */
public class BasketItemEvent {

    private final BasketRenderModel item;
    private final int action;

    public BasketItemEvent(BasketRenderModel item, int action) {
        this.item = item;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public BasketRenderModel getItem() {
        return item;
    }
}
