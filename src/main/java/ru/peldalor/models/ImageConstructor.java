package ru.peldalor.models;

/**
 * Изображения для конструктора
 */
public class ImageConstructor {

    /**
     * id картинки
     */
    private long id;

    /**
     * какое количество изображений надо показать (например половина 2 вишен)
     */
    private int count;

    /**
     * true, если ингредиент можно разделить (/,\,|)
     */
    private boolean is_sectors;

    private String url;

    /**
     * Argument order is id, url, count, is_sectors, which differs from the field order.
     */
    public ImageConstructor(long id, String url, int count, boolean is_sectors) {
        this.id = id;
        this.count = count;
        this.is_sectors = is_sectors;
        this.url = url;
    }


    public long getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public boolean isSectors() {
        return is_sectors;
    }

    public String getUrl() {
        return url;
    }

    /**
     * url is the only field that can change after construction.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
