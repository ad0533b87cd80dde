/*
 * Carries a version number for each server data set: categories, items, deliveries, payments and
 * parameters. The values are plain fields with getters and setters, and no logic ties them
 * together.
 */
package ru.peldalor.models;

/**
 * Модель, показывающая версии данных сервера
 */
public class VersionDataModel {
    /**
     * Each starts at 0 rather than null, so a getter returns 0 until it is set, though a setter
     * can still store null.
     */
    private Integer categories = 0;
    private Integer items = 0;
    private Integer deliveries = 0;
    private Integer payments = 0;
    private Integer parameters = 0;

    public Integer getCategories() {
        return categories;
    }

    public void setCategories(Integer categories) {
        this.categories = categories;
    }

    public Integer getItems() {
        return items;
    }

    public void setItems(Integer items) {
        this.items = items;
    }

    public Integer getDeliveries() {
        return deliveries;
    }

    public void setDeliveries(Integer deliveries) {
        this.deliveries = deliveries;
    }

    public Integer getPayments() {
        return payments;
    }

    public void setPayments(Integer payments) {
        this.payments = payments;
    }

    public Integer getParameters() {
        return parameters;
    }

    public void setParameters(Integer parameters) {
        this.parameters = parameters;
    }
}
