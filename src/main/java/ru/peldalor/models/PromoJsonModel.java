/*
 * A promo card whose private fields Gson fills by reflection, matching JSON keys to field names.
 * Keys absent from the JSON leave their fields null.
 */
package ru.peldalor.models;

/**
 * A promo card, parsed with Gson.
 */
public class PromoJsonModel {

    private String title;
    private String preview;
    private String img;
    private String caption;
    private String type;

    public String getTitle() {
        return title;
    }

    public String getPreview() {
        return preview;
    }

    public String getImg() {
        return img;
    }

    public String getCaption() {
        return caption;
    }

    public String getType() {
        return type;
    }
}
