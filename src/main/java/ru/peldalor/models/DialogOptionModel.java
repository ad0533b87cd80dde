/*
 * An immutable option row. Every field is set once in the constructor and read through getters.
 */
package ru.peldalor.models;

/**
 * A row of the option picker dialog.
 */
public class DialogOptionModel {

    /**
     * The option's identifier, kept as a long.
     */
    private final long id;
    private final String title;
    private final String desc;
    private final double price;
    private final String pict;

    public DialogOptionModel(long id, String title, String desc, double price, String pict) {
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.price = price;
        this.pict = pict;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public double getPrice() {
        return price;
    }

    public String getPict() {
        return pict;
    }
}
