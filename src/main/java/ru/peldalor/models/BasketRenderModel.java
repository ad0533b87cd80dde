/*
 * Serves as one basket display row: either an item row with its price, options and count or, when
 * isSummary is set, the totals row with sum, discount and bonus state.
 */
package ru.peldalor.models;

/**
 * Модель для отображения корзины (список блюд+список опций+цена)
 */

public class BasketRenderModel {
    public String title;
    public int item_id;
    public double old_price;
    public double price;
    /**
     * Set to 1 when the row is added and raised for each equal entry in renderBasket.
     */
    public int count;
    public String options;
    public String item_ids;
    public int bentry_id;
    public int available;

    public boolean isSummary;
    public double sum;
    public double discount;
    public boolean bonusAvailable;
    public boolean useBonus;
    public int bonusCount;

    /**
     * Compares display fields only, ignoring item_id, item_ids, bentry_id, count and useBonus, so
     * renderBasket merges rows that differ only in those fields; title and options must be
     * non-null on this object.
     */
    @Override
    public boolean equals(Object other) {
        boolean res = false;

        if (other instanceof BasketRenderModel) {
            BasketRenderModel that = (BasketRenderModel) other;
            res = this.title.equals(that.title) &&
                    this.price == that.price &&
                    this.old_price == that.old_price &&
                    this.options.equals(that.options) &&
                    this.available == that.available &&
                    this.isSummary == that.isSummary &&
                    this.sum == that.sum &&
                    this.discount == that.discount &&
                    this.bonusAvailable == that.bonusAvailable &&
                    this.bonusCount == that.bonusCount;
        }

        return res;
    }
}
