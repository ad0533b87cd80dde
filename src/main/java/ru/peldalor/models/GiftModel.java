package ru.peldalor.models;

/**
 * Модель подарка
 */
public class GiftModel {

    /*
    * id promo
    * */
    public int promo_id;

    /*
    * Id элемента
    * */
    public int item_id;

    /**
     * Not a Model subclass, so gifts are never written to the local database.
     */
    public String title;

    /**
     * Название изображения подарка
     */
    public String optionDrawable;

    public String options;

    public String url;

    public int optionItem_id;
}
