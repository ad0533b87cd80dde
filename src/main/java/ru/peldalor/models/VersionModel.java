/*
 * Groups the application versions and the data versions into one object, and both parts stay null
 * until their setters are called.
 */
package ru.peldalor.models;

/**
 * Модель версий приложения и данных
 */
public class VersionModel {

    private VersionAppModel app;
    private VersionDataModel data;

    public VersionAppModel getApp() {
        return app;
    }

    public void setApp(VersionAppModel app) {
        this.app = app;
    }

    public VersionDataModel getData() {
        return data;
    }

    public void setData(VersionDataModel data) {
        this.data = data;
    }
}
