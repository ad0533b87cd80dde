/*
 * Holds the current and critical application versions reported by the server, with plain getters
 * and setters.
 */
package ru.peldalor.models;

/**
 * Версии приложения
 */
public class VersionAppModel {

    /*
    * Текущая версия
    * */
    private Integer current_version;

    /*
    * Критическая версия
    * */
    private Integer critical_version;


    /**
     * Uses Integer rather than int, so the value is null until it is set.
     */
    public Integer getCurrentVersion() {
        return current_version;
    }

    public void setCurrentVersion(Integer currentVersion) {
        this.current_version = currentVersion;
    }

    public Integer getCriticalVersion() {
        return critical_version;
    }

    public void setCriticalVersion(Integer criticalVersion) {
        this.critical_version = criticalVersion;
    }

}
